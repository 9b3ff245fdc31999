/*
 * Edits the teacher's introduction. The input is prefilled from `Teacher.introduce`, and the
 * submit button posts the text as the "te_remark" field of the "alterTeacher" action.
 * `Teacher.introduce` is updated and the screen closed only in the success callback, so a failed
 * request keeps both the old text and this screen.
 */
package com.belvitec.teachinginhome.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * 教师简介
 */
public class TeacherIntroductionAct extends BaseBackActivity implements View.OnClickListener {
	private EditText et_teacher_introduction_input;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_introduction);
		setTitle("个人简介");
		initView();
	}

	@Override
	public void initView()
	{
		super.initView();
		et_teacher_introduction_input=(EditText)findViewById(R.id.et_teacher_introduction_input);
		et_teacher_introduction_input.setText(Teacher.introduce);
		findView(R.id.btn_teacher_introduction_sub).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		// The text is made final so the callback can store it. `TextUtils.isEmpty` rejects only a
		// zero-length string, so input of spaces alone is still sent.
		final String strRem=et_teacher_introduction_input.getText().toString();
		if(TextUtils.isEmpty(strRem))
		{
			MyToast.showError("请填写个人简介");
		}
		else {
			Map<String, String> mPrapam=signParam("alterTeacher");
			mPrapam.put("type", "te_remark");
			mPrapam.put("content", strRem);
			mPrapam.put("uid", User.id);
			mPrapam.put("imei",MyDevice.IMEI);
			mPrapam.put("workerid",User.id);
			sendPost(" http://api.example/index.php/Home/index/index", getParams(mPrapam), new RequestResultCallBack() {
				@Override
				public void onSuccess(JSONObject jObj)
				{
					Teacher.introduce=strRem;
					TeacherIntroductionAct.this.finish();
				}
				
				@Override
				public void onError(JSONObject jObj)
				{
					// Beyond the `isStauts` call, an error response does nothing here and the
					// screen stays open for another try.
					if(!isStauts(jObj))
					{
						
					}
				}
			});
		}
	}
}
