// Stand-in for the Umeng auto-update SDK (2.x API): asks the replacement server for the newest
// version (GET http://tutors.example/update/version, answering
// {"versionCode":N,"versionName":"…","updateLog":"…"}) and compares it with the app's own
// versionCode. The APK download is not possible here.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UmengUpdateAgent {

	private static final String VERSION_URL = "http://tutors.example/update/version";
	private static final int TIMEOUT = 5000;

	private static final int STATUS_YES = 0;
	private static final int STATUS_NO = 1;
	private static final int STATUS_NO_WIFI = 2;
	private static final int STATUS_TIMEOUT = 3;

	private static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;

	private UmengUpdateAgent() {
	}

	/** Whether the SDK checks its own configuration first; nothing to check here. */
	public static void setUpdateCheckConfig(boolean check) {
	}

	/** Whether update() shows the update dialog itself when a newer version exists. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/**
	 * Checks for a newer version, only on Wi-Fi. The result reaches the listener on the main
	 * thread.
	 */
	public static void update(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
			deliver(context, STATUS_NO_WIFI, null);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				int status;
				UpdateResponse response = null;
				try {
					JSONObject json = new JSONObject(get(VERSION_URL));
					int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					response = new UpdateResponse();
					response.hasUpdate = json.getInt("versionCode") > versionCode;
					response.version = json.optString("versionName");
					response.updateLog = json.optString("updateLog");
					status = response.hasUpdate ? STATUS_YES : STATUS_NO;
				} catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
					status = STATUS_TIMEOUT;
					response = null;
				}
				deliver(context, status, response);
			}
		}.start();
	}

	/**
	 * Shows "发现新版本" with the update log; the download cannot be had here, so 立即更新 only
	 * closes the dialog.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + response.version)
				.setMessage(response.updateLog)
				.setNegativeButton("以后再说", null)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private static void deliver(final Context context, final int status, final UpdateResponse response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(status, response);
				}
				if (status == STATUS_YES && updateAutoPopup) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
