/*
 * Login screen with back navigation. Its buttons open registration, open password recovery, or
 * submit a login that posts "uLogin" with phone, device IMEI and MD5 password. On success the user
 * id at data.base.u_id goes into the static User.id and is saved with the phone and a login flag
 * through SPUtil. The whole response is then given to User.setData, the tab main screen opens, and
 * this one closes.
 */
package com.belvitec.teachinginhome.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.util.SPUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;
import com.belvitec.teachinginhome.util.MD5Util;
import com.belvitec.teachinginhome.util.StrUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginStartAct extends BaseBackActivity implements View.OnClickListener {

	private EditText et_login_phone;
	private EditText et_login_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_start);
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_login_sub).setOnClickListener(this);
		findViewById(R.id.btn_login_forget).setOnClickListener(this);
		et_login_phone = (EditText) findViewById(R.id.et_login_phone);
		et_login_password = (EditText) findViewById(R.id.et_login_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:// 注册
			openActivity(LoginRegistAct.class);
			break;
		case R.id.btn_login_forget:// 忘记密码
			openActivity(LoginFindPwdAct.class);
			break;
		case R.id.btn_login_sub:// 登录
			String strPhone = et_login_phone.getText().toString();
			String strPass = et_login_password.getText().toString();
			login(strPhone, strPass);
			break;
		}
	}

	/**
	 * 登录
	 */
	private void login(final String strPhone, final String strPass) {
		// Validation stops at the first failure, and no request is sent unless all three checks
		// pass.
		if (TextUtils.isEmpty(strPhone))
			MyToast.showError("手机号码不能为空");
		else if (!StrUtil.isMobileNo(strPhone))
			MyToast.showError("手机格式不正确");
		else if (TextUtils.isEmpty(strPass))
			MyToast.showError("密码不能为空");
		else {
			Map<String, String> parPam = signParam("uLogin");
			parPam.put("phone", strPhone);
			parPam.put("imei", MyDevice.IMEI);
			parPam.put("pass", MD5Util.convertToMD5(strPass));

			sendPost(" http://tutors.example/index.php/Home/index/index", getParams(parPam),
					new RequestResultCallBack() {
						@Override
						public void onSuccess(JSONObject jObj) {
							try {
								// If data, base or u_id is missing, a JSONException is thrown
								// before anything is stored; the catch only prints it and the
								// screen stays open.
								User.id = jObj.getJSONObject("data")
										.getJSONObject("base")
										.getString("u_id");
								// Id, phone and login flag are saved before getData, so they are
								// stored by the time the tab screen opens.
								SPUtil.saveString("userId", User.id);
								SPUtil.saveString("phone", strPhone);
								SPUtil.saveBoolean("login", true);
								getData(jObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
		}
	}

	/**
	 * 获取初始数据
	 */
	private void getData(JSONObject jObj) {
		// The full response, not just the id, is passed on, then the main screen is opened before
		// this one is closed.
		User.setData(jObj);
		openActivity(TabMainActivity.class);
		closeActivity();
	}

}
