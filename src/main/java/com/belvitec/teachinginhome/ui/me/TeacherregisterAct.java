/*
 * Collects up to three certificate images (ID card, teaching certificate, education certificate)
 * and uploads them for teacher review. Bitmaps arrive two ways: images picked in SelectPicAct are
 * decoded locally and posted to mHandler with codes 1 to 3, and images already on the server are
 * downloaded on background threads at startup and posted with codes 4 to 6. mHandler stores each
 * bitmap in card, teach or edc and shows it. A downloaded image only fills a slot that is still
 * empty, so a picture picked before its download finishes is kept. On submit the ID image is
 * required, and the other two are uploaded only when present.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.SelectPicAct;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.util.UpData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师资料审核
 * 
 */
public class TeacherregisterAct extends BaseBackActivity  implements View.OnClickListener {
	private ImageView iv_teacherregister_id;//证件
	private 	ImageView iv_teacherregister_certificate;//教学
	private 	ImageView iv_teacherregister_record;//学历
	/**
	 * Upload list, rebuilt from card, teach and edc on every submit and cleared on success.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private String 	strIDPhotos ="";
	private String 	strCertificatePhotos="";
	private String 	strRecordPhotos ="";

	/**
	 * Passed as inSampleSize, so a picked 4000x3000 photo decodes to 1000x750, a sixteenth of the
	 * pixels.
	 */
	private int bitmapSize = 4;
	/**
	 * Each stays null until an image is picked or downloaded; only card must be set before
	 * submitting.
	 */
	Bitmap card = null;
	Bitmap teach = null;
	Bitmap edc = null;
	private  Map<String, String> mParPam = new HashMap<String, String>();
	private List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_teacherregister);
		setTitle("老师资料审核");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		iv_teacherregister_id=(ImageView) findViewById(R.id.iv_teacherregister_id);
		iv_teacherregister_id.setOnClickListener(this);
		iv_teacherregister_certificate=(ImageView) findViewById(R.id.iv_teacherregister_certificate);
		iv_teacherregister_certificate.setOnClickListener(this);
		iv_teacherregister_record=(ImageView) findViewById(R.id.iv_teacherregister_record);
		iv_teacherregister_record.setOnClickListener(this);
		//身份证
		if(!TextUtils.isEmpty(Teacher.cardimg)){
			// Codes 4 to 6 mark server copies, which mHandler uses only if the user has not
			// already picked a replacement.
			returnBit(" http://api.example"+Teacher.cardimg,4);
		}
		//教学证
		if(!TextUtils.isEmpty(Teacher.teachimg)){
			returnBit(" http://api.example"+Teacher.teachimg,5);
		}
		//学历证
		if(!TextUtils.isEmpty(Teacher.edcimg)){
			returnBit(" http://api.example"+Teacher.edcimg,6);
		}
		((Button)findView(R.id.btn_me_teacherregister_sub)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//身份证
		case R.id.iv_teacherregister_id:
			// Request codes 1 to 3 match the branches in onActivityResult and the first three
			// mHandler cases.
			startActivityForResult(new Intent(this, SelectPicAct.class), 1);
			break;
		//教学证
		case R.id.iv_teacherregister_certificate:
			startActivityForResult(new Intent(this, SelectPicAct.class), 2);
			break;
		//学历证
		case R.id.iv_teacherregister_record:
			startActivityForResult(new Intent(this, SelectPicAct.class), 3);
			break;
		case R.id.btn_me_teacherregister_sub://提交
			if (card == null) {
				MyToast.showError("身份证不能为空(身份证必传，其余两张可以不传)");
				break;
			}
			mParPam = signParam("submitImg");
			mParPam.put("uid", User.id);
			mParPam.put("imei", MyDevice.IMEI);
			mParPam.put("workerid", User.id);
			// mParPam is replaced with what getParams returns, and that map is what gets uploaded.
			mParPam = getParams(mParPam);
			// Clearing first keeps a second tap of submit from sending the images of the first tap
			// again.
			bitmaps.clear();
			// The list order is card first, then teach and edc if set; with only card and edc set,
			// the list is [card, edc].
			bitmaps.add(card);
			if(teach!=null){
				bitmaps.add(teach);
			}
			if(edc!=null){
				bitmaps.add(edc);
			}
			getDialog().showLoading("上传");
			Log.e("========", bitmaps.toString());
			UpData.postBitmap(this, " http://api.example/index.php/Home/index/index", mParPam, bitmaps, new UpData.UploadListener() {
				@Override
				public void onSuccess(final String response) {
					try {
						// The dialog is dismissed before parsing, so it closes even if the JSON
						// cannot be read.
						getDialog().dismiss();
						bitmaps.clear();
						final JSONObject object = new JSONObject(response);
						if (isStauts(object))return;
						if (object.getInt("status")==1) {
							MyToast.showOk(object.getString("msg"));
							// Status 1 records the application as submitted in User before the
							// screen closes.
							User.applyTeacherStatus = 1;
							finish();
						} else {
							MyToast.showError(object.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		default:
			break;
		}
	}

	// 接收从图片选择选择好后，返回的照片路径，
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		String picPath;
		// The three branches differ only in request code and message code: each checks the
		// returned file exists, decodes it at 1/4 scale and hands the bitmap to mHandler.
		if (requestCode==1&&resultCode==RESULT_OK) {
			picPath = data.getStringExtra("picPath");
			if (! new File(picPath).exists()) {
				MyToast.showError("获取图片失败");
				return;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// False means the pixels are decoded, not just the image size.
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = bitmapSize;
			// 按采样比例解码图片
			Bitmap bitmap = BitmapFactory.decodeFile (picPath, opts);
			Message msg = Message.obtain();
			msg.obj=bitmap;
			msg.what=1;
			mHandler.sendMessage(msg);
		} else if (requestCode==2&&resultCode==RESULT_OK) {
			picPath = data.getStringExtra("picPath");
			if (! new File(picPath).exists()) {
				MyToast.showError("获取图片失败");
				return;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = bitmapSize;
			// 按采样比例解码图片
			Bitmap bitmap = BitmapFactory.decodeFile (picPath, opts);
			Message msg = Message.obtain();
			msg.obj=bitmap;
			msg.what=2;
			mHandler.sendMessage(msg);
		}
		// This is a separate if rather than an else-if, but request codes differ, so at most one
		// branch runs per result.
		if (requestCode==3&&resultCode==RESULT_OK) {
			picPath = data.getStringExtra("picPath");
			if (! new File(picPath).exists()) {
				MyToast.showError("获取图片失败");
				return;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = bitmapSize;
			// 按采样比例解码图片
			Bitmap bitmap = BitmapFactory.decodeFile (picPath, opts);
			Message msg = Message.obtain();
			msg.obj=bitmap;
			msg.what=3;
			mHandler.sendMessage(msg);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A Handler made with no looper argument is bound to the thread that creates it, here the main
	 * thread, so images posted from returnBit's threads are set on views there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 1:// 身份证
				iv_teacherregister_id.setScaleType(ImageView.ScaleType.FIT_XY);
				card = (Bitmap) msg.obj;
				iv_teacherregister_id.setImageBitmap(card);				
				Log.e("=====", msg.obj+"");
				break;
			case 2://教学证
				iv_teacherregister_certificate.setScaleType(ImageView.ScaleType.FIT_XY);
				teach = (Bitmap) msg.obj;
				iv_teacherregister_certificate.setImageBitmap(teach);
				Log.e("=====", msg.obj+"");
				break;
			case 3://学历证
				iv_teacherregister_record.setScaleType(ImageView.ScaleType.FIT_XY);
				edc = (Bitmap) msg.obj;
				iv_teacherregister_record.setImageBitmap(edc);
				Log.e("=====", msg.obj+"");
				break;
			case 4:// 身份证
				// A picked image set card first, so the downloaded copy is ignored; teach and edc
				// follow the same rule.
				if (card != null) break;// 已选了新的图片
				card=(Bitmap) msg.obj;
				iv_teacherregister_id.setScaleType(ImageView.ScaleType.FIT_XY);
				iv_teacherregister_id.setImageBitmap(card);
				break;
			case 5://教学证
				if (teach != null) break;// 已选了新的图片
				teach=(Bitmap) msg.obj;
				iv_teacherregister_certificate.setScaleType(ImageView.ScaleType.FIT_XY);
				iv_teacherregister_certificate.setImageBitmap(teach);	
				break;
			case 6://学历证
				if (edc != null) break;// 已选了新的图片
				edc=(Bitmap) msg.obj;
				iv_teacherregister_record.setScaleType(ImageView.ScaleType.FIT_XY);
				iv_teacherregister_record.setImageBitmap(edc);
				break;
			}
		};
	};
	//网络地址使用此方法返回
	public final static Bitmap returnBitMap(String url) {  
		// Returns null if the URL is malformed, the connection fails, or the stream is not a
		// decodable image.
		Bitmap bitmap = null;  
		try {  
			URL myFileUrl = new URL(url);  
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
			conn.setDoInput(true);  
			conn.connect();  
			InputStream is = conn.getInputStream();  
			bitmap = BitmapFactory.decodeStream(is);  
			is.close();
			conn.disconnect();
		} catch (MalformedURLException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		return bitmap;  
	}  

	/**
	 * Android does not allow network access on the main thread, so the download runs on a new
	 * thread and only the result is posted to mHandler with the given code.
	 */
	private void returnBit(final String url,final int  what){
		new Thread(){
			public void run() {
				Bitmap bitmap = returnBitMap(url);
				Message message = Message.obtain();
				message.what = what;
				message.obj = bitmap;
				mHandler.sendMessage(message);
			};
		}.start();
	}
}
