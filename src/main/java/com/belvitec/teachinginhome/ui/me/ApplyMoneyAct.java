/*
 * Requests a payout of part of an order's total. It reads the total, order id and list position
 * from the intent extras and shows the total. While the amount is typed, it limits it to five
 * digits without a decimal point, or two digits after one. On submit it checks the amount against
 * the total and sends a "TeaApplyGet" request with the order, teacher, student, device and user
 * ids. On success it returns result code 2 with the same position.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * 申请打款
 * 
 */
public class ApplyMoneyAct extends BaseBackActivity implements
		View.OnClickListener {
	/**
	 * Order total from the "money" extra; it is shown in the header and is the upper bound for the
	 * requested amount.
	 */
	private Float money;
	private String id;
	private EditText et_apply_name_money;
	private TextView tv_apply_money_name;

	/**
	 * List position from the caller, handed back unchanged in the result intent.
	 */
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_money);
		setTitle("申请打款");
		Bundle bundle = getIntent().getExtras();
		money = bundle.getFloat("money");
		id = bundle.getString("pdcid");
		pos = bundle.getInt("pos");
		initView();
	}

	@Override
	public void initView() {
		super.initView();

		tv_apply_money_name = (TextView) findViewById(R.id.tv_apply_money_name);
		tv_apply_money_name.setText(Html.fromHtml("该订单总金额：<font color=\"#50d1bd\">￥"
				+ money + "</font>"));

		et_apply_name_money = (EditText) findViewById(R.id.et_apply_name_money);
		et_apply_name_money.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable edt) {
				String temp = edt.toString();


				int posDot = temp.indexOf(".");

				// Covers both no dot (-1) and a leading dot (0). Only the length is capped, at 5,
				// by removing the sixth character: typing "123456" leaves "12345".
				if (posDot <= 0) {
					if (temp.length() > 5) {
						edt.delete(5, 6);
					}
					return;
				}

				// Keeps at most two decimals: "12.345" has posDot 2 and 3 trailing digits, so the
				// character at index 5 is removed, leaving "12.34".
				if (temp.length() - posDot - 1 > 2) {
					edt.delete(posDot + 3, posDot + 4);
				}
			}
		});
		findView(R.id.btn_apply_money_sub).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String strMoney = et_apply_name_money.getText().toString();

		// A lone "." is rejected here because Float.valueOf would throw on it below.
		if (TextUtils.isEmpty(strMoney) || ".".equals(strMoney)) {
			MyToast.showError("请输入申请金额");
		} else if (Float.valueOf(strMoney) > money) {
			MyToast.showError("申请的金额不能大于总金额");
		} else if (Float.valueOf(strMoney) == 0) {
			MyToast.showError("不能为零");
		} else {
			Map<String, String> mPar = signParam("TeaApplyGet");

			mPar.put("pdcid", id);
			mPar.put("teid", Teacher.id);
			mPar.put("stid", Student.id);
			mPar.put("imei", MyDevice.IMEI);
			mPar.put("workerid", User.id);
			mPar.put("money", strMoney);

			sendPost(" http://service.example/index.php/Home/index/index", getParams(mPar), new RequestResultCallBack() {

				@Override
				public void onSuccess(JSONObject jObj) {
					Intent intent = new Intent();
					intent.putExtra("pos", pos);
					// Result code 2 with "pos" tells the caller which entry the payout applied to.
					setResult(2, intent);
					finish();
				}

				@Override
				public void onError(JSONObject jObj) {
					if (isStauts(jObj)) {

					}
				}
			});
		}
	}
}
