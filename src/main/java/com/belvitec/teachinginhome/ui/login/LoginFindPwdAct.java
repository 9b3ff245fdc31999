/*
 * Password recovery: the user enters a phone number, requests a verification code, then submits
 * the code with a new password typed twice. Both buttons share one onClick, which checks the
 * fields in a fixed order and toasts only the first failure. A successful code request locks the
 * code button, and a 60-second TimeCount relabels it each second and unlocks it at the end. Submit
 * posts the "uForgetPass" action with the password MD5-hashed and closes the screen on success.
 * onDestroy cancels any running timer so its callbacks stop after the activity is gone.
 */
package com.belvitec.teachinginhome.ui.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.util.MD5Util;
import com.belvitec.teachinginhome.util.StrUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class LoginFindPwdAct extends BaseBackActivity implements View.OnClickListener {

	private EditText et_forget_password_phone;
	private EditText et_forget_password_code;
	private EditText et_forget_password_password;
	private EditText et_forget_password_again;
	private Button btn_forget_password_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_find_pwd);
		setTitle("找回密码");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		findView(R.id.btn_forget_password_sub).setOnClickListener(this);
		btn_forget_password_code = (Button) findViewById(R.id.btn_forget_password_code);
		btn_forget_password_code.setOnClickListener(this);

		et_forget_password_phone = (EditText) findViewById(R.id.et_forget_password_phone);
		et_forget_password_code = (EditText) findViewById(R.id.et_forget_password_code);
		et_forget_password_password = (EditText) findViewById(R.id.et_forget_password_password);
		et_forget_password_again = (EditText) findViewById(R.id.et_forget_password_again);
	}

	@Override
	public void onClick(View v) {
		// The phone is read before branching because both buttons validate it.
		String strPhone = et_forget_password_phone.getText().toString();
		if (v.getId() == R.id.btn_forget_password_code) {// 获取验证码
			if (TextUtils.isEmpty(strPhone))
				MyToast.showError("请输入手机号码");
			else if (!StrUtil.isMobileNo(strPhone))
				MyToast.showError("手机格式不正确");
			else {
				Map<String, String> parPam = signParam("verCode");
				parPam.put("phone", strPhone);
				sendPost(" http://tutors.example/index.php/Home/index/index", getParams(parPam), new RequestResultCallBack() {

					@Override
					public void onSuccess(JSONObject jObj) {
						// The button locks only after the server reports success, so a failed
						// request leaves it usable for another try.
						btn_forget_password_code.setClickable(false);
						// 60000 ms total with 1000 ms steps gives roughly one tick per second for
						// a minute.
						time = new TimeCount(60000, 1000);
						time.start();
					}
				});
			}
		} else if (v.getId() == R.id.btn_forget_password_sub) {// 提交
			// Only the code is trimmed; spaces typed around the password stay and become part of
			// the hash.
			String strCode = et_forget_password_code.getText().toString()
					.trim();
			String strPass = et_forget_password_password.getText().toString();
			String strAgain = et_forget_password_again.getText().toString();
			if (TextUtils.isEmpty(strPhone))
				MyToast.showError("请输入手机号码");
			else if (!StrUtil.isMobileNo(strPhone))
				MyToast.showError("手机格式不正确");
			else if (strCode.length() == 0)
				MyToast.showError("请填写收到的验证码");
			else if (TextUtils.isEmpty(strPass))
				MyToast.showError("请填写密码");
			else if (TextUtils.isEmpty(strAgain))
				MyToast.showError("请再次填写密码");
			else if (!strPass.equals(strAgain)) {
				// Both password fields are cleared on a mismatch, so the user retypes both.
				MyToast.showError("两次输入的密码不一样");
				et_forget_password_again.setText("");
				et_forget_password_password.setText("");
			} else {
				Map<String, String> mParpam = signParam("uForgetPass");
				mParpam.put("phone", strPhone);
				mParpam.put("codenum", strCode);
				// The server receives the MD5 digest, not the typed password.
				mParpam.put("pass", MD5Util.convertToMD5(strPass));

				sendPost(" http://tutors.example/index.php/Home/index/index", getParams(mParpam), new RequestResultCallBack() {

					@Override
					public void onSuccess(JSONObject jObj) {
						closeActivity();
					}
				});
			}
		}
	}

	/**
	 * 定时者
	 */
	private TimeCount time;

	@Override
	protected void onDestroy() {
		// time stays null until the first successful code request, hence the check.
		if (time != null)
			time.cancel();
		super.onDestroy();
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction: 59999 ms left shows "59秒".
			btn_forget_password_code.setText(millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {
			// The label is restored and the button unlocked, allowing another request.
			btn_forget_password_code.setText("重新获取验证码");
			btn_forget_password_code.setClickable(true);
		}
	}

}
