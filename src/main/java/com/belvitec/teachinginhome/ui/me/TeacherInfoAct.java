/*
 * Shows the teacher's profile from the static `Teacher` fields and lets each field be edited.
 * `onClick` opens a different editor depending on the field. Plain text fields go to
 * `TeacherModfiyAct` with a "type" code and the current value. Sex goes to `SexAct` and area to
 * `AreaAct`, and the avatar goes to `SelectPicAct`. `onActivityResult` writes each returned value
 * into both its `TextView` and the matching `Teacher` field, while a picked avatar bitmap is
 * passed through `mHandler`, which uploads it and stores the new head address. Sex is re-read in
 * `onResume` because its editor is opened without a result.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.SelectPicAct;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.util.UpData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师资料
 */
public class TeacherInfoAct extends BaseBackActivity implements View.OnClickListener{
	/**
	 * Circular avatar view; tapping it starts avatar selection, and it is reloaded after a
	 * successful upload.
	 */
	private ImageView riv_teacher_info_head;
	private TextView tv_teacher_info_name,tv_teacher_info_sex,tv_teacher_info_age,tv_teacher_info_schoolage,tv_teacher_info_qq,tv_teacher_info_phone,tv_teacher_info_area
	,tv_teacher_info_school;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_info);
		setTitle("老师资料");
		initView();
	}

	@Override
	public void initView()
	{
		super.initView();
		riv_teacher_info_head=(ImageView) findViewById(R.id.riv_teacher_info_head);
		if(!TextUtils.isEmpty(Teacher.head))
		{
			if(Teacher.head.indexOf("http://")!=-1)
				ImageUtil.loadCircleImage(riv_teacher_info_head, Teacher.head);
			else
				ImageUtil.displayCircleImage(riv_teacher_info_head, Teacher.head);
		}
		else
		{
			riv_teacher_info_head.setImageResource(R.mipmap.student_image);
		}
		riv_teacher_info_head.setOnClickListener(this);
		tv_teacher_info_name=(TextView) findViewById(R.id.tv_teacher_info_name);
		tv_teacher_info_name.setText(Teacher.name);
		tv_teacher_info_sex=(TextView) findViewById(R.id.tv_teacher_info_sex);
		tv_teacher_info_sex.setText(Teacher.sex);
		tv_teacher_info_age=(TextView) findViewById(R.id.tv_teacher_info_age);
		tv_teacher_info_age.setText(Teacher.age);
		tv_teacher_info_schoolage=(TextView)findViewById(R.id.tv_teacher_info_schoolage);
		tv_teacher_info_schoolage.setText(Teacher.workAge);
		tv_teacher_info_qq=(TextView)findViewById(R.id.tv_teacher_info_qq);
		tv_teacher_info_qq.setText(Teacher.qq);
		tv_teacher_info_phone=(TextView)findViewById(R.id.tv_teacher_info_phone);
		tv_teacher_info_phone.setText(Teacher.phone);
		tv_teacher_info_area=(TextView)findViewById(R.id.tv_teacher_info_area);
		tv_teacher_info_area.setText(Teacher.area);
		tv_teacher_info_school=(TextView)findViewById(R.id.tv_teacher_info_school);
		tv_teacher_info_school.setText(Teacher.school);
		// The edit buttons are found with the base class `findView`, and every one of them routes
		// to `onClick` below.
		findView(R.id.btn_teacher_info_name).setOnClickListener(this);
		findView(R.id.btn_teacher_info_sex).setOnClickListener(this);
		findView(R.id.btn_teacher_info_age).setOnClickListener(this);
		findView(R.id.btn_teacher_info_schoolage).setOnClickListener(this);
		findView(R.id.btn_teacher_info_qq).setOnClickListener(this);
		findView(R.id.btn_teacher_info_phone).setOnClickListener(this);
		findView(R.id.btn_teacher_info_area).setOnClickListener(this);
		findView(R.id.btn_teacher_info_school).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// `iCommon` and `bundle` are built on every click but used only by the cases that open
		// `TeacherModfiyAct`. The "type" string tells that screen which title, keyboard and server
		// field to use, and the request code tells `onActivityResult` which view and field to
		// update. For example, age sends type "2" with request 3.
		Intent iCommon=new Intent(this,TeacherModfiyAct.class);
		Bundle bundle=new Bundle();
		switch (v.getId())
		{
		case R.id.riv_teacher_info_head:

			//打开头像选择界面，选中的图片在 onActivityResult 中处理
			Intent iImg=new Intent(this,SelectPicAct.class);
			iImg.putExtra("isSelectHead", true);
			startActivityForResult(iImg, 1);
			break;
		case R.id.btn_teacher_info_name:
			bundle.putString("type", "1");
			bundle.putString("data", Teacher.name);
			iCommon.putExtras(bundle);
			startActivityForResult(iCommon, 2);

			break;
		case R.id.btn_teacher_info_sex:
			// Sex is opened without a result, so the chosen value is picked up from `Teacher.sex`
			// in `onResume`.
			Intent iSex=new Intent(this,SexAct.class);
			iSex.putExtra("isTeacher", true);
			openActivity(iSex);
			break;
		case R.id.btn_teacher_info_age:
			bundle.putString("type", "2");
			bundle.putString("data", Teacher.age);
			iCommon.putExtras(bundle);
			startActivityForResult(iCommon, 3);
			break;
		case R.id.btn_teacher_info_schoolage:
			bundle.putString("type", "3");
			bundle.putString("data", Teacher.workAge);
			iCommon.putExtras(bundle);
			startActivityForResult(iCommon,4);
			break;
		case R.id.btn_teacher_info_qq:
			bundle.putString("type", "4");
			bundle.putString("data", Teacher.qq);
			iCommon.putExtras(bundle);
			startActivityForResult(iCommon,5);
			break;
		case R.id.btn_teacher_info_phone:
			bundle.putString("type", "5");
			bundle.putString("data", Teacher.phone);
			iCommon.putExtras(bundle);
			startActivityForResult(iCommon,6);
			break;
		case R.id.btn_teacher_info_area:
			// `AreaAct` is started for request 7, and `onActivityResult` reads its text from the
			// "data" extra when the result code is 1.
			Intent intent=new Intent(this,AreaAct.class);
			intent.putExtra("isTeacher", true);
			startActivityForResult(intent, 7);
			break;
		case R.id.btn_teacher_info_school:
			bundle.putString("type", "7");
			bundle.putString("data", Teacher.school);
			iCommon.putExtras(bundle);
			startActivityForResult(iCommon,8);
			break;
		default:
			break;
		}
	}

	/**
	 * Request 1 with `RESULT_OK` carries the chosen avatar as a bitmap in the "data" extra.
	 * Requests 2 to 8 with result code 1 carry new text, which is written to the view and to the
	 * static `Teacher` field so that other screens see it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// 头像选择返回

		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bitmap bitmap = data.getParcelableExtra("data");
			// When no bitmap came back, a dialog is shown and the method returns before the later
			// branches and the super call.
			if (bitmap == null) {
				getDialog().showCancle("无法获取该图片");
				return;
			}
			// The bitmap is handed to `mHandler` as message 1 instead of being uploaded here.
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
		}
		// Text results match only on result code 1, which `TeacherModfiyAct` sets on a successful
		// save. Leaving that screen any other way leaves the old value in place.
		if(requestCode==2&&resultCode==1)
		{
			tv_teacher_info_name.setText(data.getStringExtra("data"));
			Teacher.name=data.getStringExtra("data");
		}else if(requestCode==3&&resultCode==1)
		{
			tv_teacher_info_age.setText(data.getStringExtra("data"));
			Teacher.age=data.getStringExtra("data");
		}else if(requestCode==4&&resultCode==1)
		{
			tv_teacher_info_schoolage.setText(data.getStringExtra("data"));
			Teacher.workAge=data.getStringExtra("data");
		}else if(requestCode==5&&resultCode==1)
		{
			tv_teacher_info_qq.setText(data.getStringExtra("data"));
			Teacher.qq=data.getStringExtra("data");
		}else if(requestCode==6&&resultCode==1)
		{
			tv_teacher_info_phone.setText(data.getStringExtra("data"));
			Teacher.phone=data.getStringExtra("data");
		}else if(requestCode==7&&resultCode==1)
		{
			tv_teacher_info_area.setText(data.getStringExtra("data"));
			Teacher.area=data.getStringExtra("data");
		}else if(requestCode==8&&resultCode==1)
		{
			tv_teacher_info_school.setText(data.getStringExtra("data"));
			Teacher.school=data.getStringExtra("data");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The handler is created during field initialisation on the UI thread, so `handleMessage` and
	 * the views it touches run there. It acts only on message 1, the avatar upload.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if(msg.what==1)
			{
				// The upload uses the "altTeacherHead" action signed by `signParam`. Both uid and
				// workerid are set to `User.id`, and the bitmap is sent as a one-element list.
				Map<String, String> mParpam=signParam("altTeacherHead");
				mParpam.put("uid", User.id);
				mParpam.put("imei", MyDevice.IMEI);
				mParpam.put("workerid", User.id);
				List<Bitmap> bitmaps=new ArrayList<Bitmap>();
				bitmaps.add((Bitmap)msg.obj);
				Map<String,String> mText=getParams(mParpam);
				// The loading dialog stays open until one of the `onSuccess` branches or the JSON
				// error path dismisses it.
				getDialog().showLoading("");
				UpData.postBitmap(TeacherInfoAct.this, " http://api.example/index.php/Home/index/index", mText, bitmaps, new UpData.UploadListener() {
					@Override
					public void onSuccess(String response) {

						try {
							JSONObject jObj=new JSONObject(response);
							// The status field is examined only when `isStauts` returns false. A
							// status of 1 is treated as success, and any other value shows the
							// server message as an error.
							if(!isStauts(jObj))
							{
								if(jObj.getInt("status")== 1)
								{
									getDialog().dismiss();
									MyToast.showOk(jObj.getString("msg"));
									Teacher.head= " http://api.example"+jObj.getString("data");
									ImageUtil.loadCircleImage(riv_teacher_info_head, Teacher.head);
								}
								else
								{
									getDialog().dismiss();
									MyToast.showError(jObj.getString("msg"));
								}
							}
						} catch (JSONException e) {
							// A response that is not valid JSON only closes the dialog and logs
							// the exception, so the old avatar stays.
							getDialog().dismiss();
							e.printStackTrace();
						}
					}
				});
			}

			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes the sex label each time the screen returns to the foreground, picking up
		// changes that `SexAct` wrote to `Teacher.sex`.
		tv_teacher_info_sex.setText(Teacher.sex);
	}
}
