/*
 * Shows the user's bound bank card from the static User fields, with the number formatted through
 * StrUtil.showBankCard. The add label reads "修改" at size 15 when a card is bound; otherwise it
 * keeps its layout value. Tapping the label opens AddBankAct with request code 1, and a result
 * code of 1 redraws the labels from User, which AddBankAct has just updated. The btn_bank button
 * sends a "secureBankCard" request and, on success, clears the card fields in User and on screen.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.util.StrUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 银行卡
 * 
 */
public class BankAct extends BaseBackActivity implements View.OnClickListener {
	/**
	 * Used both as the add-label text and as the "str" extra, which makes AddBankAct's title
	 * "修改银行卡".
	 */
	String str = "修改";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_me);
		setTitle("银行卡");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		findView(R.id.btn_bank).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> mPar = signParam("secureBankCard");

				mPar.put("uid", User.id);
				mPar.put("workerid", User.id);
				mPar.put("imei", MyDevice.IMEI);

				sendPost(" http://service.example/index.php/Home/index/index", getParams(mPar),
						new RequestResultCallBack() {

							@Override
							public void onSuccess(JSONObject jObj) {
								// The static User fields are emptied as well as the labels, so
								// other screens reading User see no card afterwards.
								User.bankCard = "";
								User.bank = "";
								User.bankName = "";
								((TextView) findView(R.id.tv_bank_me_num))
										.setText("");
								((TextView) findView(R.id.tv_bank_me_type))
										.setText("");
								((TextView) findView(R.id.tv_bank_me_people))
										.setText("");

								// bankCard was just set to "", so the add label goes back to "+"
								// at size 25.
								if (User.bankCard == null
										|| User.bankCard.trim().length() == 0) {
									((TextView) findView(R.id.tv_include_bank_add))
											.setText("+");
									((TextView) findView(R.id.tv_include_bank_add))
											.setTextSize(25);
								} else {
									((TextView) findView(R.id.tv_include_bank_add))
											.setText(str);
									((TextView) findView(R.id.tv_include_bank_add))
											.setTextSize(15);
									((TextView) findView(R.id.tv_bank_me_num))
											.setText(StrUtil
													.showBankCard(User.bankCard));
								}

							}
						});

			}
		});

		// Card type and holder name are set below whether or not a number is bound; the label text
		// and size change only when a card exists.
		if (!(User.bankCard == null || User.bankCard.trim().length() == 0)) {
			((TextView) findView(R.id.tv_include_bank_add)).setText(str);
			((TextView) findView(R.id.tv_include_bank_add)).setTextSize(15);
			((TextView) findView(R.id.tv_bank_me_num)).setText(StrUtil
					.showBankCard(User.bankCard));
		}

		((TextView) findView(R.id.tv_bank_me_type)).setText(User.bank);

		((TextView) findView(R.id.tv_bank_me_people)).setText(User.bankName);
		findView(R.id.tv_include_bank_add).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, AddBankAct.class);

		// The "str" extra is added only when a card exists, so AddBankAct shows its default
		// "添加银行卡" title otherwise.
		if (!(User.bankCard == null || User.bankCard.trim().length() == 0)) {
			intent.putExtra("str", str);
		}
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AddBankAct sets result 1 only after a successful bind, having already written User;
		// leaving it any other way returns a different code, so nothing is redrawn.
		if (requestCode == 1 && resultCode == 1) {
			((TextView) findView(R.id.tv_bank_me_num)).setText(StrUtil
					.showBankCard(User.bankCard));
			((TextView) findView(R.id.tv_bank_me_type)).setText(User.bank);

			((TextView) findView(R.id.tv_bank_me_people)).setText(User.bankName);
			if (!(User.bankCard == null || User.bankCard.trim().length() == 0)) {
				((TextView) findView(R.id.tv_include_bank_add)).setText("修改");
				((TextView) findView(R.id.tv_include_bank_add)).setTextSize(15);
				((TextView) findView(R.id.tv_bank_me_num)).setText(StrUtil
						.showBankCard(User.bankCard));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
