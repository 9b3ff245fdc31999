/*
 * Collects the student's reason for a refund on one purchased course and submits it as
 * "StuApplyReturn". The course id and row position arrive as extras. On success the position goes
 * back with result code 2, and BoughtCourseAct pairs that with request code 2 to mark the row as
 * refunding.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * 申请退款理由
 */
public class BoughtCourseReasaonAct extends BaseBackActivity implements View.OnClickListener{
	
	private EditText et_my_teaching_why_input;
	
	/**
	 * pdc_id of the row; pos is the list row index, passed back unchanged.
	 */
	private String id;
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_teaching_why);
		setTitle("申请退款");
		// The caller must supply both extras, since the bundle is read without a null check.
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		pos = bundle.getInt("pos");
		initView();
	}
	
	@Override
	public void initView() {
		super.initView();
		et_my_teaching_why_input = (EditText) findViewById(R.id.et_my_teaching_why_input);
		findView(R.id.btn_my_teaching_why_sub).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With empty input a toast is shown and nothing is sent.
		if (TextUtils.isEmpty(et_my_teaching_why_input.getText())) {
			MyToast.showError("请输入拒绝理由");
		}else{
			Map<String,String> mPar = signParam("StuApplyReturn");
			mPar.put("pdcid", id);
			mPar.put("imei", MyDevice.IMEI);
			mPar.put("workerid",User.id);
			mPar.put("reason", et_my_teaching_why_input.getText().toString());
			sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestResultCallBack() {

				@Override
				public void onSuccess(final JSONObject jObj) {
					Intent intent = new Intent();
					intent.putExtra("pos", pos);
					// The screen closes only after success, and result code 2 must match what the
					// caller checks.
					setResult(2, intent);
					finish();
				}
				
				@Override
				public void onError(JSONObject jObj) {
					if (!isStauts(jObj)) {
						
					}
				}
			});
		}
	}

}
