/*
 * Registration screen with phone, code, password twice and an agreement checkbox. onClick sends
 * each tap to getCode or register, flips the checkbox from its label, or opens WebAct with the
 * agreement page. getCode posts "verCode" and, on success, starts a 60-second TimeCount that keeps
 * the code button locked and counting. register checks fields in order, requires the agreement,
 * then posts "uRegister" with the MD5 of the password and closes on success. onDestroy cancels any
 * running timer.
 */
package com.belvitec.teachinginhome.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.home.WebAct;
import com.belvitec.teachinginhome.util.MD5Util;
import com.belvitec.teachinginhome.util.StrUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 注册
 */
public class LoginRegistAct extends BaseBackActivity implements View.OnClickListener {

	private EditText et_register_phone;
	private EditText et_register_code;
	private EditText et_register_password;
	private EditText et_register_again;
	private CheckBox cb_register_agree;
	private Button btn_register_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_register);
		setTitle("注册");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		findView(R.id.btn_register_sub).setOnClickListener(this);
		findView(R.id.tv_register_agree).setOnClickListener(this);

		et_register_phone = (EditText) findViewById(R.id.et_register_phone);
		et_register_code = (EditText) findViewById(R.id.et_register_code);
		et_register_password = (EditText) findViewById(R.id.et_register_password);
		et_register_again = (EditText) findViewById(R.id.et_register_again);
		btn_register_code = (Button) findViewById(R.id.btn_register_code);
		btn_register_code.setOnClickListener(this);
		cb_register_agree = (CheckBox) findViewById(R.id.cb_register_agree);
		// Preset to checked, so the agreement check in register passes unless the user unticks it.
		cb_register_agree.setChecked(true);

		findView(R.id.tv_register_agreement).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read before the switch but used only by the code and submit cases.
		String strPhone = et_register_phone.getText().toString();
		switch (v.getId()) {
		case R.id.btn_register_code:// 获取验证码
			getCode(strPhone);
			break;
		case R.id.btn_register_sub:// 注册
			String strCode = et_register_code.getText().toString().trim();
			String strPass = et_register_password.getText().toString();
			String strAgain = et_register_again.getText().toString();
			boolean isChecked = cb_register_agree.isChecked();
			register(strPhone, strCode, strPass, strAgain, isChecked);
			break;
		// Tapping the label text toggles the box, giving it a larger touch target.
		case R.id.tv_register_agree:// 选中
			if (cb_register_agree.isChecked())
				cb_register_agree.setChecked(false);
			else
				cb_register_agree.setChecked(true);
			break;
		case R.id.tv_register_agreement:// 协议
			// WebAct gets its title and the page address to load through Bundle extras.
			Intent i = new Intent(this, WebAct.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "用户协议");
			bundle.putString("content", " http://tutors.example/index.php/Home/web/agree");
			i.putExtras(bundle);
			openActivity(i);
			break;
		}
	}

	/**
	 * 注册
	 */
	private void register(String strPhone, String strCode, String strPass,
			String strAgain, boolean isChecked) {
		// Checks run in order and only the first failure is shown: with an empty code and
		// mismatched passwords, only the code message appears.
		if (TextUtils.isEmpty(strPhone))
			MyToast.showError("请填写手机号码");
		else if (!StrUtil.isMobileNo(strPhone))
			MyToast.showError("手机号码格式不正确");
		else if (strCode.length() == 0)
			MyToast.showError("请填写收到的验证码");
		else if (TextUtils.isEmpty(strPass))
			MyToast.showError("请填写密码");
		else if (TextUtils.isEmpty(strAgain))
			MyToast.showError("请再次填写密码");
		else if (!strPass.equals(strAgain)) {
			// Both password fields are cleared so they are retyped together.
			MyToast.showError("两次输入的密码不一样");
			et_register_again.setText("");
			et_register_password.setText("");
		} else if (!isChecked)
			MyToast.showError("请同意协议");
		else {
			Map<String, String> parPam = signParam("uRegister");
			parPam.put("phone", strPhone);
			parPam.put("codenum", strCode);
			// The server receives the MD5 digest rather than the typed password.
			parPam.put("pass", MD5Util.convertToMD5(strPass));

			sendPost(" http://tutors.example/index.php/Home/index/index", getParams(parPam), new RequestResultCallBack() {

				@Override
				public void onSuccess(JSONObject jObj) {
					// On success the screen closes, so the user is back on the previous screen.
					closeActivity();
				}
			});
		}
	}

	/**
	 * 获取验证码
	 */
	private void getCode(String strPhone) {
		if (TextUtils.isEmpty(strPhone))
			MyToast.showError("请填写手机号码");
		else if (!StrUtil.isMobileNo(strPhone))
			MyToast.showError("手机号码格式不正确");
		else {
			Map<String, String> parPam = signParam("verCode");
			parPam.put("phone", strPhone);
			sendPost(" http://tutors.example/index.php/Home/index/index", getParams(parPam), new RequestResultCallBack() {

				@Override
				public void onSuccess(JSONObject jObj) {
					// The lock applies only after a successful request, so failures leave the
					// button usable.
					btn_register_code.setClickable(false);
					// A 60000 ms run with 1000 ms ticks, about one label update per second.
					time = new TimeCount(60000, 1000);
					time.start();
				}
			});
		}
	}

	/**
	 * 定时者
	 */
	private TimeCount time;

	@Override
	protected void onDestroy() {
		// time stays null until a code request succeeds.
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
			// Integer division: 30500 ms left shows "30秒".
			btn_register_code.setText(millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {
			// The label is restored and the button clickable again for a new request.
			btn_register_code.setText("重新获取验证码");
			btn_register_code.setClickable(true);
		}
	}

}
