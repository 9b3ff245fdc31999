/*
 * Keeps app settings in the private "config" preferences file through one static
 * SharedPreferences. init must run first, because every other method reads sp and would throw
 * NullPointerException while it is null.
 */
package cn.melsavel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置存储（SharedPreferences "config"），使用前先{@link #init(Context)}
 */
public class SPUtil {
	private static SharedPreferences sp;

	public static void init(Context ctx) {
		sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * @return 没有该key时返回null
	 */
	public static String getString(String key) {
		return sp.getString(key, null);
	}

	public static void saveString(String key, String value) {
		// commit() writes synchronously on the calling thread and returns whether the write
		// succeeded; that result is ignored here.
		sp.edit().putString(key, value).commit();
	}

	public static void saveBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * 清除所有保存的数据
	 */
	public static void clear() {
		sp.edit().clear().commit();
	}
}
