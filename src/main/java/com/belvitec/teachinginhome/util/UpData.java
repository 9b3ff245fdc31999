/*
 * Uploads Bitmaps and text fields as one multipart/form-data POST. The two public methods only
 * build the part field names and file names, then call post. post runs upload on a new thread and
 * passes a non-null response body to the listener on the main looper. upload writes text parts,
 * then one JPEG part per bitmap, then the closing boundary, and reads the body only for HTTP 200.
 */
package com.belvitec.teachinginhome.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 图片上传：multipart/form-data POST，params为文本字段，图片为JPEG文件字段
 * （postBitmap: "img0","img1"… 文件名"img0.jpg"…；postBitmapName: 字段名为names的值，文件名为name_num.jpg，如"teaimg_2.jpg"）。
 * 成功时在主线程回调onSuccess，失败时不回调。
 */
public class UpData {

	/**
	 * Every part starts with "--" plus this value. The same value goes in the Content-Type header,
	 * and the body closes with "--" before and after it, so the boundary must not occur inside any
	 * part's content.
	 */
	private static final String BOUNDARY = "----TutorsFormBoundary7MA4YWxkTrZu0gW";
	/**
	 * Multipart headers and part ends use CRLF line breaks.
	 */
	private static final String LINE_END = "\r\n";

	public interface UploadListener {
		void onSuccess(String responseBody);
	}

	/**
	 * 上传图片，按顺序命名img0、img1…
	 */
	public static void postBitmap(Context ctx, String url, Map<String, String> params, List<Bitmap> bitmaps, UploadListener listener) {
		String[] fields = new String[bitmaps.size()];
		String[] fileNames = new String[bitmaps.size()];
		// Example: three bitmaps give fields img0, img1 and img2 with files img0.jpg, img1.jpg and
		// img2.jpg.
		for (int i = 0; i < fields.length; i++) {
			fields[i] = "img" + i;
			fileNames[i] = fields[i] + ".jpg";
		}
		post(ctx, url, params, bitmaps, fields, fileNames, listener);
	}

	/**
	 * 上传图片，字段名取names中对应项，num用于文件名
	 */
	public static void postBitmapName(Context ctx, String url, Map<String, String> params, List<Bitmap> bitmaps, List<String> names, List<String> nums, UploadListener listener) {
		String[] fields = new String[bitmaps.size()];
		String[] fileNames = new String[bitmaps.size()];
		// names and nums must have at least as many entries as bitmaps; otherwise get throws
		// IndexOutOfBoundsException on the worker thread.
		for (int i = 0; i < fields.length; i++) {
			fields[i] = names.get(i);
			fileNames[i] = names.get(i) + "_" + nums.get(i) + ".jpg";
		}
		post(ctx, url, params, bitmaps, fields, fileNames, listener);
	}

	private static void post(Context ctx, final String url, final Map<String, String> params, final List<Bitmap> bitmaps,
			final String[] fields, final String[] fileNames, final UploadListener listener) {
		// Bound to the Context's main looper, so onSuccess runs on the UI thread.
		final Handler handler = new Handler(ctx.getMainLooper());
		new Thread() {
			public void run() {
				try {
					final String body = upload(url, params, bitmaps, fields, fileNames);
					// A non-200 status and an IOException both end without any callback, so the
					// listener only ever hears of success.
					if (body != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								listener.onSuccess(body);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * @return 响应内容，HTTP状态不是200时为null
	 */
	private static String upload(String url, Map<String, String> params, List<Bitmap> bitmaps, String[] fields, String[] fileNames) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		// Text parts go first, and each value is written as given in UTF-8. A null value is
		// appended by StringBuilder as the text "null".
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		// 文本字段
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				StringBuilder sb = new StringBuilder();
				sb.append("--").append(BOUNDARY).append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
				sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
				sb.append(LINE_END);
				sb.append(entry.getValue()).append(LINE_END);
				out.write(sb.toString().getBytes("UTF-8"));
			}
		}
		// 图片字段
		for (int i = 0; i < bitmaps.size(); i++) {
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fields[i])
					.append("\"; filename=\"").append(fileNames[i]).append("\"").append(LINE_END);
			sb.append("Content-Type: image/jpeg").append(LINE_END);
			sb.append(LINE_END);
			out.write(sb.toString().getBytes("UTF-8"));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Each bitmap is compressed to JPEG at quality 90 in memory before its bytes are
			// written after the part headers.
			bitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 90, bos);
			out.write(bos.toByteArray());
			out.write(LINE_END.getBytes("UTF-8"));
		}
		// The closing boundary has "--" on both sides and marks the end of the body.
		out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
		out.flush();
		out.close();

		// getResponseCode completes the request and reads the status line, so it must come after
		// the body is written and closed.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return null;
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			result.write(buffer, 0, len);
		}
		is.close();
		conn.disconnect();
		// The whole response is buffered and decoded as UTF-8.
		return result.toString("UTF-8");
	}
}
