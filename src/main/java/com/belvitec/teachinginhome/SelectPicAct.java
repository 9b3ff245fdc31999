/*
 * Lets the user take a photo or pick one from the gallery, then returns it to the calling
 * activity. onClick starts the camera or the picker for a result, and onActivityResult turns the
 * returned image into a file: the fixed camera output file or a cache copy of the picked image.
 * Depending on the "isSelectHead" extra, the result carries either that file's path or a
 * downscaled Bitmap. Any cancel path, including a touch outside the buttons, back, or a non-OK
 * result from the other app, finishes with RESULT_CANCELED.
 */
package com.belvitec.teachinginhome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择图片：拍照或从相册选取。
 * 返回 RESULT_OK 和图片路径 "picPath"；选头像时("isSelectHead" 为 true)返回缩小后的 Bitmap "data"。
 * 取消时返回 RESULT_CANCELED。
 */
public class SelectPicAct extends Activity implements View.OnClickListener {

	/** 拍照 */
	private static final int TAKE_PHOTO = 1;
	/** 相册 */
	private static final int PICK_PHOTO = 2;
	/** 头像最大边长 */
	private static final int HEAD_SIZE = 300;

	/**
	 * Read once in onCreate; it decides whether onActivityResult returns a Bitmap or a path.
	 */
	private boolean isSelectHead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_layout);
		isSelectHead = getIntent().getBooleanExtra("isSelectHead", false);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.ll_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The authority must match a FileProvider declared for this package. getPhotoFile
			// returns the same fixed path here and in onActivityResult, which is how the result
			// step finds the photo. Each capture overwrites the previous one.
			take.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", getPhotoFile()));
			// Lets the camera app write through the content URI, which it could not do with only
			// the URI.
			take.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(take, TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pick, PICK_PHOTO);
			break;
		case R.id.ll_cancel:
			cancel();
			break;
		}
	}

	/** 点击按钮以外的地方取消 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An activity's onTouchEvent only receives touches that no view consumed, so a tap outside
		// the buttons reaches here and cancels.
		cancel();
		return true;
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the camera or picker is backed out of, this activity closes too instead of staying
		// on screen.
		if (resultCode != RESULT_OK) {
			cancel();
			return;
		}
		File file;
		if (requestCode == TAKE_PHOTO) {
			file = getPhotoFile();
		} else {
			// The picker returns the chosen image's URI in data. If copying fails, the file is
			// deleted but its File is still returned.
			file = copyPicked(data.getData());
		}

		Intent result = new Intent();
		if (isSelectHead) {
			// 读不出图片时 "data" 为空，调用方提示"无法获取该图片"
			result.putExtra("data", decodeHead(file.getPath()));
		} else {
			// 文件不存在时调用方提示"获取图片失败"
			result.putExtra("picPath", file.getPath());
		}
		setResult(RESULT_OK, result);
		finish();
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/** 拍照保存的文件，相机应用需能写入，优先放外部缓存目录 */
	private File getPhotoFile() {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		return new File(dir, "take_photo.jpg");
	}

	/** 把相册选中的图片(content:// 或 file://)复制到缓存目录，失败时删去该文件 */
	private File copyPicked(Uri uri) {
		// Fixed name, so each pick overwrites the last copy.
		File file = new File(getCacheDir(), "pick_photo.jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/** 解码图片并缩小到最长边不超过 HEAD_SIZE */
	private Bitmap decodeHead(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The first pass reads only the image size. A size of 0 or less means the file is missing
		// or not a decodable image.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Doubles the sample size while the halved long side stays at least HEAD_SIZE. Example:
		// for 4000×3000, 2000, 1000 and 500 pass, 250 fails, so sampleSize is 8 and the decode
		// gives about 500×375.
		while (Math.max(opts.outWidth, opts.outHeight) / (sampleSize * 2) >= HEAD_SIZE) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Continuing the example, the long side 500 gives a scale of 0.6, which yields 300×225.
		// The sampled decode alone only gets near HEAD_SIZE, so this step caps each side at 300
		// px.
		if (max > HEAD_SIZE) {
			float scale = (float) HEAD_SIZE / max;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}
}
