/*
 * Sets up a screen from the login_start layout. initView attaches this activity as click listener
 * to the register, submit and forget buttons and looks up the phone and password fields. onClick
 * dispatches on view id, opening the registration screen or the password recovery screen through
 * openActivity.
 */
package com.belvitec.teachinginhome.ui.order;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.ui.login.LoginFindPwdAct;
import com.belvitec.teachinginhome.ui.login.LoginRegistAct;

public class OrderStartAct extends BaseBackActivity implements View.OnClickListener{
    /**
     * Bound in initView from et_login_phone; the password field below is bound from
     * et_login_password.
     */
    private EditText et_login_phone;	//电话
    private EditText et_login_password;	//密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id used in initView, because a missing view makes its
        // setOnClickListener call throw.
        setContentView(R.layout.login_start);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_login_sub).setOnClickListener(this);
        findViewById(R.id.btn_login_forget).setOnClickListener(this);

        et_login_phone=(EditText) findViewById(R.id.et_login_phone);
        et_login_password= (EditText)findViewById(R.id.et_login_password);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, so each button needs its own case.
        switch (v.getId()) {
            case R.id.btn_register:
                openActivity(LoginRegistAct.class);
                break;
            case R.id.btn_login_forget:
                openActivity(LoginFindPwdAct.class);
                break;
        }
    }


}
