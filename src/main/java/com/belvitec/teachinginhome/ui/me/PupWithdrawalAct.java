/*
 * Withdraws part of the cached balance in User.money. The balance is shown on screen, and the
 * input is trimmed by the same length and two-decimal rules as the top-up form. onClick checks the
 * amount against the balance and rejects zero or negative values. It then posts a signed
 * "userWithDraw" request. On success the local balance is reduced by the amount and the screen
 * closes; on error the screen stays open.
 */
package com.belvitec.teachinginhome.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

public class PupWithdrawalAct extends BaseActivity implements View.OnClickListener {
    private EditText et_pup_me_wallet_withdrawal;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pup_me_wallet_withdrawal);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        ((TextView) findView(R.id.tv_pup_me_wallet_withdrawal_show))
                .setText(Html.fromHtml("金额："
                        + "<font color=\"#50d1bd\">￥" + User.money
                        + "</font>" + "元"));
        et_pup_me_wallet_withdrawal = (EditText) findViewById(R.id.et_pup_me_wallet_withdrawal);
        et_pup_me_wallet_withdrawal.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Same limits as the top-up form: at most five characters when there is no dot after
            // the first position, otherwise at most two digits after the dot, so "7.999" becomes
            // "7.99".
            public void afterTextChanged(Editable edt) {
                String temp = edt.toString();
                int posDot = temp.indexOf(".");
                if (posDot <= 0) {
                    if (temp.length() > 5) {
                        edt.delete(5, 6);
                    }
                    return;
                }
                if (temp.length() - posDot - 1 > 2) {
                    edt.delete(posDot + 3, posDot + 4);
                }
            }
        });
        findView(R.id.btn_pup_me_wallet_withdrawal_sub).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Declared final so the success callback can still read it after the request returns.
        final String strMoney = et_pup_me_wallet_withdrawal.getText().toString().trim();
        if (TextUtils.isEmpty(strMoney) || ".".equals(strMoney)) {
            MyToast.showError("请输入要提现的金额");
            return;
        }

        // Compared as floats against the balance string: with User.money "50", the amount "50.01"
        // is refused while "50" passes.
        if (Float.valueOf(strMoney) > Float.valueOf(User.money)) {
            MyToast.showError("余额没那么多也");
            return;
        }

        // Zero and negative amounts are refused only after the balance check, so "0" reaches this
        // test even though it is below any non-negative balance.
        if (Float.valueOf(strMoney) < 0 || Float.valueOf(strMoney) == 0) {
            MyToast.showError("提现能提零吗？");
            return;
        }

        // The signed map gets the platform flag 1, the amount, the user id as both uid and
        // workerid, and the device IMEI, then goes through getParams before posting.
        Map mPar = signParam("userWithDraw");
        mPar.put("plat", 1);
        mPar.put("money", strMoney);
        mPar.put("uid", User.id);
        mPar.put("imei", MyDevice.IMEI);
        mPar.put("workerid", User.id);
        sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestResultCallBack() {
            @Override
            public void onSuccess(JSONObject jObj) {
                // The local balance is reduced with BigDecimal on the two strings and converted
                // back through float: "100.5" minus "20.25" gives "80.25".
                User.money = String.valueOf(new BigDecimal(User.money).subtract(new BigDecimal(strMoney)).floatValue());
                finish();
            }

            @Override
            public void onError(JSONObject jObj) {
                // Error responses are only handed to isStauts; the screen stays open with the
                // amount still entered.
                if (!isStauts(jObj)) {
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }
}
