/*
 * Downloads an image over HttpURLConnection on a new thread and delivers the decoded Bitmap, or
 * null, to the caller's Handler as a Message. The message is handled on the thread of that
 * Handler's looper.
 */
package com.belvitec.teachinginhome.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

	/**
	 * 子线程下载网络图片，完成后发送Message：what为传入值，obj为Bitmap（失败时为null）
	 */
	public static void returnBit(final String url, final int what, final Handler handler) {
		new Thread() {
			public void run() {
				Message message = Message.obtain();
				message.what = what;
				message.obj = returnBitMap(url);
				handler.sendMessage(message);
			};
		}.start();
	}

	private static Bitmap returnBitMap(String url) {
		// Stays null when an IOException occurs, and decodeStream also gives null when the body is
		// not a decodable image.
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
