/*
 * Shows success and error toasts with a custom icon and text layout, and can be called from any
 * thread. init must run first: it stores the Context used to inflate and build each toast, and a
 * main-looper Handler. Each call builds a fresh Toast, so toasts are never reused.
 */
package com.belvitec.teachinginhome.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsavel.util.InflateUtil;

import com.belvitec.teachinginhome.R;

/**
 * 自定义Toast，可在任意线程调用
 */
public class MyToast {

	private static Context context;
	private static Handler handler;

	public static void init(Context ctx) {
		context = ctx;
		handler = new Handler(Looper.getMainLooper());
	}

	/** 成功提示 */
	public static void showOk(String msg) {
		show(msg, R.mipmap.toast_ok);
	}

	/** 错误提示 */
	public static void showError(String msg) {
		show(msg, R.mipmap.toast_error);
	}

	private static void show(final String msg, final int imageResId) {
		// On the main thread the toast is built and shown at once. From any other thread it is
		// posted to the main looper, so the Toast is always built on the main thread. If init has
		// not run, handler is null and the post throws.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			makeToast(msg, imageResId).show();
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					makeToast(msg, imageResId).show();
				}
			});
		}
	}

	private static Toast makeToast(String msg, int imageResId) {
		View view = InflateUtil.inflater(context, R.layout.toast_dialog);
		((ImageView) view.findViewById(R.id.iv_toastImage)).setImageResource(imageResId);
		((TextView) view.findViewById(R.id.toastText)).setText(msg);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		return toast;
	}
}
