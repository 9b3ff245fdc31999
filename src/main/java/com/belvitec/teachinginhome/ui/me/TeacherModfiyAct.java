/*
 * A single-field editor started by `TeacherInfoAct` with a "type" code and the current "data"
 * value. The type selects the title and a numeric keyboard for codes 2 to 5. It also selects the
 * server field sent with the "alterTeacher" action: 1 name, 2 age, 3 school age, 4 QQ, 5 phone, 7
 * school. On success it returns the entered text under "data" with result code 1 and finishes.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.util.StrUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 教师个人基本信息
 */
public class TeacherModfiyAct extends BaseBackActivity implements View.OnClickListener {
	private TextView et_modfiy_teacher_info;
	private String type,data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modfiy_teacher_info);
		// Both extras are needed. Without a Bundle or a "type" value, the reads and `equals` calls
		// below throw `NullPointerException`.
		Bundle bData=getIntent().getExtras();
		type=bData.getString("type");
		data=bData.getString("data");
		// A type outside the listed codes leaves the title unset.
		if(type.equals("1"))
		{
			setTitle("姓名");
		}else if(type.equals("2"))
		{
			setTitle("年龄");
		}else if(type.equals("3"))
		{
			setTitle("教龄");
		}else if(type.equals("4"))
		{
			setTitle("QQ");
		}else if(type.equals("5"))
		{
			setTitle("手机号码");
		}else if(type.equals("7"))
		{
			setTitle("所在学校");
		}
		initView();
	}

	@Override
	public void initView()
	{
		super.initView();
		et_modfiy_teacher_info=(TextView)findViewById(R.id.et_modfiy_teacher_info);
		et_modfiy_teacher_info.setText(data);
		// Age, school age, QQ and phone accept only digits from the keyboard.
		if(type.equals("2")||type.equals("3")||type.equals("4")||type.equals("5"))
		{
			et_modfiy_teacher_info.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		findView(R.id.btn_modfiy_teacher_info).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{	
		// The empty check runs first. For type "5", the text must also pass `StrUtil.isMobileNo`,
		// and either failure shows a toast and sends nothing.
		if(TextUtils.isEmpty(et_modfiy_teacher_info.getText()))
		{
			MyToast.showError("不能为空，请填写");
		}
		else if(type.equals("5")&&!StrUtil.isMobileNo(et_modfiy_teacher_info.getText().toString()))
		{
			MyToast.showError("手机格式不正确");
		}else
		{
			Map<String, String> mParpam=signParam("alterTeacher");
			mParpam.put("imei", MyDevice.IMEI);
			mParpam.put("workerid", User.id);
			// The type code becomes the server field name; for example "3" becomes "te_schoolage".
			if(type.equals("1"))
			{
				mParpam.put("type", "te_name");
			}else if(type.equals("2"))
			{
				mParpam.put("type", "te_age");
			}else if(type.equals("3"))
			{
				mParpam.put("type", "te_schoolage");
			}else if(type.equals("4"))
			{
				mParpam.put("type", "te_qq");
			}else if(type.equals("5"))
			{
				mParpam.put("type", "te_phone");
			}else if(type.equals("7"))
			{
				mParpam.put("type", "te_school");
			}
			mParpam.put("content", et_modfiy_teacher_info.getText().toString());
			mParpam.put("uid", User.id);
			sendPost(" http://api.example/index.php/Home/index/index", getParams(mParpam), new RequestResultCallBack() {
				@Override
				public void onSuccess(JSONObject jObj)
				{
					Intent idata=new Intent();
					// The text is re-read when the response arrives, and result code 1 is the
					// value `TeacherInfoAct` checks before updating its view.
					idata.putExtra("data", et_modfiy_teacher_info.getText().toString());
					setResult(1,idata);
					TeacherModfiyAct.this.finish();
				}

				@Override
				public void onError(JSONObject jObj)
				{
					// Apart from `isStauts`, an error leaves the screen open with the typed text
					// and returns no result.
					if(!isStauts(jObj))
					{

					}
				}
				});
		}
	}
}
