/*
 * Collects a bank card number, card type and holder name, and submits them as a "bindBankCard"
 * request; on success it copies the values into the static User fields, returns result code 1 and
 * finishes. While the number is typed, a watcher groups digits with spaces. Once the text reaches
 * 16 characters it sends a "cardIsBank" lookup, and a status-1 reply fills in the card-type field.
 * The watcher and the click handler both write cardNumber, and the bind callback reads it when the
 * reply arrives.
 */
package com.belvitec.teachinginhome.ui.me;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.util.Log;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加银行卡
 */
public class AddBankAct extends BaseBackActivity implements
		View.OnClickListener {
	/**
	 * Card number with spaces removed; written by the watcher on every lookup and again by onClick
	 * before the bind request.
	 */
	String cardNumber;
	private EditText et_bank_me_num;
	private EditText et_bank_me_type;
	private EditText et_bank_me_people;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bank);

		// BankAct passes "修改" here when a card is already bound, giving the title "修改银行卡"; with no
		// extra the title is "添加银行卡".
		String title = getIntent().getStringExtra("str");
		if (TextUtils.isEmpty(title)) {
			setTitle("添加银行卡");
		} else {
			setTitle(title + "银行卡");
		}

		initView();
	}

	@Override
	public void initView() {
		super.initView();
		et_bank_me_num = (EditText) findViewById(R.id.et_bank_me_num);
		et_bank_me_num.addTextChangedListener(watcher);

		et_bank_me_type = (EditText) findViewById(R.id.et_bank_me_type);
		et_bank_me_people = (EditText) findViewById(R.id.et_bank_me_people);

		findView(R.id.btn_add_bank_sub).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Spaces inserted by the watcher are stripped first, so the length check counts digits
		// only: "1234 56789 01234 56" becomes 16 digits and passes.
		cardNumber = et_bank_me_num.getText().toString().replace(" ", "");
		// The raw field is tested here, so input made only of spaces gets past this check and is
		// caught by the cardNumber check below.
		if (TextUtils.isEmpty(et_bank_me_num.getText())) {
			MyToast.showError("请输入银行卡号");
		} else if (TextUtils.isEmpty(et_bank_me_type.getText())) {
			MyToast.showError("请输入卡类型");
		} else if (TextUtils.isEmpty(et_bank_me_people.getText())) {
			MyToast.showError("请输入持卡人姓名");
		} else if (TextUtils.isEmpty(cardNumber)) {
			MyToast.showError("请输入正确的银行卡号");
		} else if (cardNumber.length() < 16) {
			MyToast.showError("请输入正确的银行卡号");
		} else {

			Map<String, String> mPar = signParam("bindBankCard");

			mPar.put("uid", User.id);
			mPar.put("card", cardNumber);
			mPar.put("name", et_bank_me_people.getText().toString());
			mPar.put("bank", et_bank_me_type.getText().toString());

			sendPost(" http://service.example/index.php/Home/index/index", getParams(mPar),
					new RequestResultCallBack() {

						@Override
						public void onSuccess(JSONObject jObj) {
							// The fields are read when the reply arrives, not when the request was
							// sent; result code 1 is what BankAct checks before refreshing its
							// labels from User.
							User.bankName = et_bank_me_people.getText()
									.toString();
							User.bank = et_bank_me_type.getText().toString();
							User.bankCard = cardNumber;
							setResult(1);
							finish();
						}

					});
		}
	}

	/**
	 * 判断卡号类型
	 */
	private TextWatcher watcher = new TextWatcher() {

		// Last text seen by onTextChanged, read by afterTextChanged for its length checks.
		private CharSequence temp;
		private int textStart;
		private int textEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			this.temp = s;
			Log.e("----------onTextChanged----------n");
			Log.e("s:" + s + "n");
			Log.e("start:" + start + "n");
			Log.e("before:" + before + "n");
			Log.e("count:" + count + "n");
			// Only a single typed character triggers grouping; deletions and multi-character
			// pastes are left as they are.
			if (count == 1)// 增加一个字符>
			{
				int length = s.toString().length();
				// The lengths include spaces already inserted, so groups come out as 4, 5 and 5
				// digits: "1234" becomes "1234 ", "1234 56789" becomes "1234 56789 ".
				if (length == 4 || length == 10 || length == 16) {
					et_bank_me_num.setText(s + " ");
					// setText puts the cursor back at the start, so it is moved to the end to keep
					// typing in place.
					et_bank_me_num.setSelection(et_bank_me_num.getText()
							.toString().length());
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			this.textStart = et_bank_me_num.getSelectionStart();
			this.textEnd = et_bank_me_num.getSelectionEnd();
			// Past 22 characters, the character just before the cursor is removed and the cursor
			// is put back at its old position.
			if (temp.length() > 22) {
				s.delete(textStart - 1, textEnd);
				int tempSelection = textStart;
				et_bank_me_num.setText(s);
				et_bank_me_num.setSelection(tempSelection);
			}
			// 开始判断
			if (temp.length() >= 16) {
				cardNumber = et_bank_me_num.getText().toString();
				cardNumber = cardNumber.replace(" ", "");
				Map<String, String> mParpam = signParam("cardIsBank");

				mParpam.put("imei", MyDevice.IMEI);
				mParpam.put("workerid", User.id);
				mParpam.put("card", cardNumber);
				sendPost(" http://service.example/index.php/Home/index/index", getParams(mParpam),

				new RequestCallBack() {

					@Override
					public void obj(JSONObject jObj) {
						try {
							if (isStauts(jObj)) {

							} else {
								// A status of 1 is the only case that writes the returned "data"
								// into the card-type field.
								if (jObj.getInt("status") == 1) {
									et_bank_me_type.setText(jObj
											.getString("data"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	};
}
