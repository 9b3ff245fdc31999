/*
 * Lets a teacher view and replace credential photos in five upload slots and submit them to the
 * server. onCreate reads three status extras, then initView shows a loading dialog and has
 * BitmapUtil.returnBit download each image already stored on the Teacher; the results come back to
 * mHandler under the FIRST* codes. Tapping a slot opens SelectPicAct with that slot's request
 * code, and onActivityResult decodes the chosen file and posts it to mHandler under the same code.
 * mHandler shows each bitmap and records it in mlist as a map of bit, name and num. Submit
 * flattens mlist into three parallel lists and uploads them in one request.
 */
package com.belvitec.teachinginhome.ui.me;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.dialog.ClickListener;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.SelectPicAct;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.util.BitmapUtil;
import com.belvitec.teachinginhome.util.UpData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 描述：其他<br>
 */
public class OtherAct extends BaseBackActivity implements View.OnClickListener {

	/**
	 * Only shows the downloaded card image; unlike the other five image views it gets no click
	 * listener, so it cannot be replaced here.
	 */
	private ImageView iv_teacherregister_id;
	private ImageView iv_teacherregister_certificate;
	private ImageView iv_teacherregister_record;
	private ImageView iv_other_one;
	private ImageView iv_other_two;
	private ImageView iv_other_three;

	/**
	 * When teachstatus or edcstatus equals "2", the matching downloaded image is shown but not
	 * queued for upload. equals is called on them, so those extras must be present whenever the
	 * matching server image exists.
	 */
	String teachstatus;
	String edcstatus;
	String otherstatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_teacherother);
		setTitle("完善资料");

		teachstatus = getIntent().getStringExtra("teachstatus");
		edcstatus = getIntent().getStringExtra("edcstatus");
		otherstatus = getIntent().getStringExtra("otherstatus");

		initView();
	}

	@Override
	public void initView() {
		super.initView();
		iv_teacherregister_id = (ImageView) findViewById(R.id.iv_teacherregister_id);
		iv_teacherregister_certificate = (ImageView) findViewById(R.id.iv_teacherregister_certificate);
		iv_teacherregister_record = (ImageView) findViewById(R.id.iv_teacherregister_record);
		iv_other_one = (ImageView) findViewById(R.id.iv_other_one);
		iv_other_two = (ImageView) findViewById(R.id.iv_other_two);
		iv_other_three = (ImageView) findViewById(R.id.iv_other_three);

		// The dialog cannot be cancelled. It closes at once when there is no card image, and
		// otherwise only when the FIRSTCARD message is handled; the other downloads never close
		// it.
		getDialog().showLoading("").setCancelable(false);

		if (!TextUtils.isEmpty(Teacher.cardimg)) {
			// returnBit gets a message code and mHandler; the handler reads the result from
			// msg.obj under that same code.
			BitmapUtil.returnBit(" http://tutors.example" + Teacher.cardimg, FIRSTCARD, mHandler);
		} else {
			getDialog().dismiss();
		}

		if (!TextUtils.isEmpty(Teacher.teachimg)) {
			BitmapUtil.returnBit(" http://tutors.example" + Teacher.teachimg, FIRSTCERTIFICATE, mHandler);
		}

		// The click listeners set here cover the five replaceable slots plus the submit button.
		iv_teacherregister_certificate.setOnClickListener(this);
		((TextView) findView(R.id.tv_teach)).setText("资格证（教师资格证（如有））");
		if (!TextUtils.isEmpty(Teacher.edcimg)) {
			BitmapUtil.returnBit(" http://tutors.example" + Teacher.edcimg, FIRSTRECORD, mHandler);
		}
		iv_teacherregister_record.setOnClickListener(this);
		((TextView) findView(R.id.tv_edc)).setText("学历证（学位或学生证）");

		if (!TextUtils.isEmpty(Teacher.otherimg1)) {
			BitmapUtil.returnBit(" http://tutors.example" + Teacher.otherimg1, FIRSTOTHERONE, mHandler);
		}
		iv_other_one.setOnClickListener(this);
		((TextView) findView(R.id.tv_otherone)).setText("其他一（证书、奖励等材料）");

		iv_other_two.setOnClickListener(this);
		((TextView) findView(R.id.tv_othertwo)).setText("其他二（证书、奖励等材料）");

		iv_other_three.setOnClickListener(this);
		((TextView) findView(R.id.tv_otherthree)).setText("其他三（证书、奖励等材料）");

		if (!TextUtils.isEmpty(Teacher.otherimg2)) {
			BitmapUtil.returnBit(" http://tutors.example" + Teacher.otherimg2, FIRSTOTHERTWO, mHandler);
		}

		if (!TextUtils.isEmpty(Teacher.otherimg3)) {
			BitmapUtil.returnBit(" http://tutors.example" + Teacher.otherimg3, FIRSTOTHERTHREE, mHandler);
		}

		// 提交
		findView(R.id.btn_me_teacherregister_sub).setOnClickListener(this);
	}

	/**
	 * Used as BitmapFactory's inSampleSize, so picked photos decode at a quarter of their width
	 * and height: a 4000x3000 file becomes 1000x750, one sixteenth of the pixels.
	 */
	private int bitmapSize = 4;
	Bitmap bCertificate; // 证件
	Bitmap bRecord; // 学历
	Bitmap bOtherOne; // 其他一
	Bitmap bOtherTwo; // 其他二
	Bitmap bOtherThree; // 其他三

	/**
	 * These request codes are reused as mHandler message codes for user picks, while the FIRST*
	 * codes mark server downloads. All eleven values must stay distinct, or a message would update
	 * the wrong slot.
	 */
	static final int CERTIFICATE = 1;
	static final int RECORD = 2;
	static final int OTHERONE = 3;
	static final int OTHERTWO = 4;
	static final int OTHERTHREE = 5;

	static final int FIRSTCERTIFICATE = 6;
	static final int FIRSTRECORD = 7;
	static final int FIRSTOTHERONE = 8;
	static final int FIRSTOTHERTWO = 9;
	static final int FIRSTOTHERTHREE = 16;

	static final int FIRSTCARD = 17;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_teacherregister_certificate: // 证件
			openActivityForResult(SelectPicAct.class, CERTIFICATE);
			break;
		case R.id.iv_teacherregister_record: // 学历
			openActivityForResult(SelectPicAct.class, RECORD);
			break;
		case R.id.iv_other_one:// 其他一
			openActivityForResult(SelectPicAct.class, OTHERONE);
			break;
		case R.id.iv_other_two:// 其他二
			openActivityForResult(SelectPicAct.class, OTHERTWO);
			break;
		case R.id.iv_other_three:// 其他三
			openActivityForResult(SelectPicAct.class, OTHERTHREE);
			break;
		case R.id.btn_me_teacherregister_sub:// 提交
			// Cleared first so a repeated submit does not pile up entries. Filling all three lists
			// in one pass over mlist keeps bitmaps[i], names[i] and nums[i] describing the same
			// slot.
			bitmaps.clear();
			names.clear();
			nums.clear();
			for (Map<String, Object> m : mlist) {
				bitmaps.add((Bitmap) m.get("bit"));
				names.add((String) m.get("name"));
				nums.add((String) m.get("num"));
			}
			Log.d("===name====", names.toString());
			Log.d("===bitmap====", bitmaps.toString());
			Log.d("===lnum====", nums.toString());
			// If no slot has an image, mlist is empty, so the user gets an error toast and no
			// request is sent.
			if (bitmaps != null && bitmaps.size() != 0) {
				// The signed parameters for the WanSanImg action are extended with the teacher id,
				// worker id and device IMEI before getParams builds the final set.
				Map<String, String> mPar = signParam("WanSanImg");
				mPar.put("teid", Teacher.id);
				mPar.put("workerid", User.id);
				mPar.put("imei", MyDevice.IMEI);
				getDialog().showLoading("").setCancelable(false);
				UpData.postBitmapName(this, " http://tutors.example/index.php/Home/index/index", getParams(mPar), bitmaps, names, nums,
						new UpData.UploadListener() {

					@Override
					public void onSuccess(String response) {
						try {
							// The dialog is dismissed before parsing, so it also closes when the
							// response is not valid JSON.
							getDialog().dismiss();
							JSONObject object = new JSONObject(response);
							// status is read only when isStauts returns false. Status 1 shows the
							// server message in a dialog whose middle button finishes the
							// activity; any other status shows the message as an error toast.
							if (!isStauts(object)) {
								if (object.getInt("status") == 1) {
									getDialog().showCancle(object.getString("msg"))
									.setOnClickView(R.id.btn_mid, new ClickListener() {

										@Override
										public void onClick(View view) {
											finish();
										}
									});
								} else {
									MyToast.showError(object.getString("msg"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			} else {
				MyToast.showError("不可提交审核");
			}
			break;
		}
	}

	/**
	 * Holds one map per filled slot with keys bit, name and num. name is the upload field
	 * ("teaimg", "edcimg", "otherimg_1" to "otherimg_3") and num is the slot number "2" to "6".
	 */
	private List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
	List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	List<String> names = new ArrayList<String>();
	List<String> nums = new ArrayList<String>();

	/** 该栏已有图片（服务器上的或之前选的）时先去掉，只留新选的 */
	private void removeSlot(Map<String, Object> m) {
		// Walks from the end so that removing index i does not shift entries the loop has not
		// reached yet.
		for (int i = mlist.size() - 1; i >= 0; i--) {
			if (m.get("name").equals(mlist.get(i).get("name"))) {
				mlist.remove(i);
			}
		}
	}

	/**
	 * Built as a field of the activity, so handleMessage runs on the thread that created it and
	 * can touch the image views.
	 */
	private Handler mHandler = new Handler() {
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CERTIFICATE:
				bCertificate = (Bitmap) msg.obj;
				iv_teacherregister_certificate.setScaleType(ScaleType.CENTER_CROP);
				iv_teacherregister_certificate.setImageBitmap(bCertificate);
				// removeSlot has already dropped every entry named "teaimg", so the containsAll
				// check finds no match. The new bitmap therefore becomes that slot's only entry,
				// replacing a server image or an earlier pick.
				List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
				Map<String, Object> m = new ArrayMap<>();
				m.put("name", "teaimg");
				m.put("num", "2");
				l.add(m);
				removeSlot(m);
				if (!mlist.containsAll(l)) {
					m.put("bit", bCertificate);
					mlist.add(m);
				}
				break;
			// The RECORD and OTHER* branches repeat the CERTIFICATE pattern with their own field
			// name and number: edcimg/3, otherimg_1/4, otherimg_2/5 and otherimg_3/6.
			case RECORD:
				bRecord = (Bitmap) msg.obj;
				iv_teacherregister_record.setScaleType(ScaleType.CENTER_CROP);
				iv_teacherregister_record.setImageBitmap(bRecord);
				List<Map<String, Object>> l1 = new ArrayList<Map<String, Object>>();
				Map<String, Object> m1 = new ArrayMap<>();
				m1.put("name", "edcimg");
				m1.put("num", "3");
				l1.add(m1);
				removeSlot(m1);
				if (!mlist.containsAll(l1)) {
					m1.put("bit", bRecord);
					mlist.add(m1);
				}
				break;
			case OTHERONE:
				bOtherOne = (Bitmap) msg.obj;
				iv_other_one.setScaleType(ScaleType.CENTER_CROP);
				iv_other_one.setImageBitmap(bOtherOne);

				List<Map<String, Object>> l2 = new ArrayList<Map<String, Object>>();
				Map<String, Object> m2 = new ArrayMap<>();
				m2.put("name", "otherimg_1");
				m2.put("num", "4");
				l2.add(m2);
				removeSlot(m2);
				if (!mlist.containsAll(l2)) {
					m2.put("bit", bOtherOne);
					mlist.add(m2);
				}
				break;
			case OTHERTWO:
				bOtherTwo = (Bitmap) msg.obj;
				iv_other_two.setScaleType(ScaleType.CENTER_CROP);
				iv_other_two.setImageBitmap(bOtherTwo);

				List<Map<String, Object>> l3 = new ArrayList<Map<String, Object>>();
				Map<String, Object> m3 = new ArrayMap<>();
				m3.put("name", "otherimg_2");
				m3.put("num", "5");
				l3.add(m3);
				removeSlot(m3);
				if (!mlist.containsAll(l3)) {
					m3.put("bit", bOtherTwo);
					mlist.add(m3);
				}
				break;
			case OTHERTHREE:
				bOtherThree = (Bitmap) msg.obj;
				iv_other_three.setScaleType(ScaleType.CENTER_CROP);
				iv_other_three.setImageBitmap(bOtherThree);

				List<Map<String, Object>> l4 = new ArrayList<Map<String, Object>>();
				Map<String, Object> m4 = new ArrayMap<>();
				m4.put("name", "otherimg_3");
				m4.put("num", "6");
				l4.add(m4);
				removeSlot(m4);
				if (!mlist.containsAll(l4)) {
					m4.put("bit", bOtherThree);
					mlist.add(m4);
				}
				break;
			case FIRSTCERTIFICATE:
				iv_teacherregister_certificate.setScaleType(ScaleType.CENTER_CROP);
				iv_teacherregister_certificate.setImageBitmap((Bitmap) msg.obj);

				// Queueing the downloaded image means a submit resends it even if the user never
				// touched this slot; with status "2" it is only displayed.
				if (!teachstatus.equals("2")) {
					Map<String, Object> m5 = new ArrayMap<>();
					m5.put("bit", msg.obj);
					m5.put("name", "teaimg");
					m5.put("num", "2");
					mlist.add(m5);
				}
				break;
			case FIRSTRECORD:
				iv_teacherregister_record.setScaleType(ScaleType.CENTER_CROP);
				iv_teacherregister_record.setImageBitmap((Bitmap) msg.obj);

				if (!edcstatus.equals("2")) {
					Map<String, Object> m6 = new ArrayMap<>();
					m6.put("bit", msg.obj);
					m6.put("name", "edcimg");
					m6.put("num", "3");
					mlist.add(m6);
				}
				break;

			// Downloaded "other" images are queued without any status check or removeSlot call. A
			// later pick for the same slot still replaces them, because removeSlot matches on
			// name.
			case FIRSTOTHERONE:
				iv_other_one.setScaleType(ScaleType.CENTER_CROP);
				iv_other_one.setImageBitmap((Bitmap) msg.obj);
				Map<String, Object> m7 = new ArrayMap<>();
				m7.put("bit", msg.obj);
				m7.put("name", "otherimg_1");
				m7.put("num", "4");
				mlist.add(m7);
				break;

			case FIRSTOTHERTWO:
				iv_other_two.setScaleType(ScaleType.CENTER_CROP);
				iv_other_two.setImageBitmap((Bitmap) msg.obj);
				Map<String, Object> m8 = new ArrayMap<>();
				m8.put("bit", msg.obj);
				m8.put("name", "otherimg_2");
				m8.put("num", "5");
				mlist.add(m8);
				break;
			case FIRSTOTHERTHREE:
				iv_other_three.setScaleType(ScaleType.CENTER_CROP);
				iv_other_three.setImageBitmap((Bitmap) msg.obj);
				Map<String, Object> m9 = new ArrayMap<>();
				m9.put("bit", msg.obj);
				m9.put("name", "otherimg_3");
				m9.put("num", "6");
				mlist.add(m9);
				break;
			// The card image is never put in mlist, so it is not uploaded from this screen. After
			// dismissing the loading dialog, execution falls into default, which only breaks.
			case FIRSTCARD:
				iv_teacherregister_id.setScaleType(ScaleType.CENTER_CROP);
				iv_teacherregister_id.setImageBitmap((Bitmap) msg.obj);
				getDialog().dismiss();
			default:
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch needs RESULT_OK, so a cancelled pick changes nothing. The chosen file's path
		// is read from the picPath extra.
		if (requestCode == CERTIFICATE && resultCode == RESULT_OK) {
			String picpath = data.getStringExtra("picPath");
			// If the file is missing, an error toast is shown and no message is posted, so the
			// slot keeps its current image.
			if (!new File(picpath).exists()) {
				MyToast.showError("获取图片失败");
			} else {
				Options opts = new Options();
				// With inJustDecodeBounds false, the decoder returns pixel data rather than just
				// the image dimensions.
				opts.inJustDecodeBounds = false;
				// 自定义压缩比例
				opts.inSampleSize = bitmapSize;
				Bitmap bitmap = BitmapFactory.decodeFile(picpath, opts);
				// The request code becomes the message code, which selects the slot branch in
				// mHandler.
				Message msg = Message.obtain();
				msg.obj = bitmap;
				msg.what = CERTIFICATE;
				mHandler.sendMessage(msg);
			}
		} else if (requestCode == RECORD && resultCode == RESULT_OK) {
			String picpath = data.getStringExtra("picPath");
			if (!new File(picpath).exists()) {
				MyToast.showError("获取图片失败");
			} else {
				Options opts = new Options();
				opts.inJustDecodeBounds = false;
				// 自定义压缩比例
				opts.inSampleSize = bitmapSize;
				Bitmap bitmap = BitmapFactory.decodeFile(picpath, opts);
				Message msg = Message.obtain();
				msg.obj = bitmap;
				msg.what = RECORD;
				mHandler.sendMessage(msg);
			}
		} else if (requestCode == OTHERONE && resultCode == RESULT_OK) {
			String picpath = data.getStringExtra("picPath");
			if (!new File(picpath).exists()) {
				MyToast.showError("获取图片失败");
			} else {
				Options opts = new Options();
				opts.inJustDecodeBounds = false;
				// 自定义压缩比例
				opts.inSampleSize = bitmapSize;
				Bitmap bitmap = BitmapFactory.decodeFile(picpath, opts);
				Message msg = Message.obtain();
				msg.obj = bitmap;
				msg.what = OTHERONE;
				mHandler.sendMessage(msg);
			}
		} else if (requestCode == OTHERTWO && resultCode == RESULT_OK) {
			String picpath = data.getStringExtra("picPath");
			if (!new File(picpath).exists()) {
				MyToast.showError("获取图片失败");
			} else {
				Options opts = new Options();
				opts.inJustDecodeBounds = false;
				// 自定义压缩比例
				opts.inSampleSize = bitmapSize;
				Bitmap bitmap = BitmapFactory.decodeFile(picpath, opts);
				Message msg = Message.obtain();
				msg.obj = bitmap;
				msg.what = OTHERTWO;
				mHandler.sendMessage(msg);
			}
		} else if (requestCode == OTHERTHREE && resultCode == RESULT_OK) {
			String picpath = data.getStringExtra("picPath");
			if (!new File(picpath).exists()) {
				MyToast.showError("获取图片失败");
			} else {
				Options opts = new Options();
				opts.inJustDecodeBounds = false;
				// 自定义压缩比例
				opts.inSampleSize = bitmapSize;
				Bitmap bitmap = BitmapFactory.decodeFile(picpath, opts);
				Message msg = Message.obtain();
				msg.obj = bitmap;
				msg.what = OTHERTHREE;
				mHandler.sendMessage(msg);
			}
		}
	}

}
