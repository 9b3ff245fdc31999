/*
 * Collects a top-up amount and passes it on to PayCommonAct. While the user types, the amount is
 * trimmed to at most five characters when there is no decimal point after the first position, and
 * to at most two digits after the point otherwise. On submit it rejects an empty or zero amount,
 * then hands the amount over as a string under the keys type and money and closes this screen. The
 * back key also just closes it.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseActivity;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.ui.pay.PayCommonAct;

/**
 * 充值
 */
public class PupTopupAct extends BaseActivity implements View.OnClickListener {
    private EditText et_pup_me_wallet_topp_up;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pup_me_wallet_topp_up);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        findView(R.id.btn_pup_me_wallet_topp_up_sub).setOnClickListener(this);
        et_pup_me_wallet_topp_up = (EditText) findViewById(R.id.et_pup_me_wallet_topp_up);
        et_pup_me_wallet_topp_up.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Runs after every edit, including its own deletions, which fire the watcher again.
            // With no dot past index 0 (posDot is -1, or 0 for a leading dot), only the length is
            // capped: typing "123456" deletes index 5 and leaves "12345". Otherwise the digits
            // after the dot are capped at two: "12.345" has posDot 2 and three decimals, so
            // delete(5, 6) leaves "12.34".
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
    }

    public void onClick(View v) {
        String strMoney = et_pup_me_wallet_topp_up.getText().toString().trim();
        // A lone dot is rejected here because Float.valueOf cannot parse it.
        if (TextUtils.isEmpty(strMoney) || ".".equals(strMoney)) {
            MyToast.showError("请填写充值金额");
            return;
        }
        // Inputs such as "0" or "0.00" pass the empty check but parse to zero.
        if (Float.valueOf(strMoney) == 0) {
            MyToast.showError("金额不能为零");
            return;
        }
        Intent intent = new Intent(this, PayCommonAct.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "充值");
        bundle.putString("money", strMoney);
        intent.putExtras(bundle);
        openActivity(intent);
        // Finishing removes this form from the back stack once the payment screen has been opened.
        finish();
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
