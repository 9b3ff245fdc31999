/*
 * Lets a user edit one profile text and save it to the server. The current text arrives as the
 * "remark" intent extra and is shown in an editable field. On submit, the text is posted as an
 * "alterTeacher" change of type "te_remark". After a successful post, the new text goes back to
 * the caller under "te_remark" with result code 1, and the screen closes.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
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

import java.util.Map;

import org.json.JSONObject;

public class IntroductionAct extends BaseBackActivity implements View.OnClickListener {

    private EditText et_teacher_introduction_input;
    /**
     * Filled from the "remark" extra in onCreate; getStringExtra returns null when the caller
     * passes no such extra.
     */
    private String strRemark = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_introduction);
        setTitle("个人简介");

        // Must be read before initView, because initView copies this value into the input field.
        strRemark = getIntent().getStringExtra("remark");
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        et_teacher_introduction_input = (EditText) findViewById(R.id.et_teacher_introduction_input);
        et_teacher_introduction_input.setText(strRemark);

        findView(R.id.btn_teacher_introduction_sub).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Declared final so the request callback can read the submitted text after the post
        // returns.
        final String strRem=et_teacher_introduction_input.getText().toString();
        // Empty input is rejected with a toast and no request is sent.
        if (TextUtils.isEmpty(strRem)) {
            MyToast.showError("请填写个人简介");
        } else {
            // The map from signParam, keyed by the action name, gets the field type, new text and
            // identity values.
            Map<String, String> mPrapam = signParam("alterTeacher");
            mPrapam.put("type", "te_remark");
            mPrapam.put("content", strRem);
            mPrapam.put("imei", MyDevice.IMEI);
            mPrapam.put("workerid", User.id);
            mPrapam.put("uid", SPUtil.getString("userId"));
            sendPost(" http://tutors.example/index.php/Home/index/index", getParams(mPrapam), new RequestResultCallBack() {
                @Override
                public void onSuccess(JSONObject jObj) {
                    // Reuses the launching intent as the result data, adding the saved text under
                    // "te_remark".
                    Intent intent = getIntent();
                    intent.putExtra("te_remark", strRem);
                    setResult(1, intent);
                    finish();
                }

                @Override
                public void onError(JSONObject jObj) {
                    // Only isStauts is called here; the screen stays open with the entered text.
                    if (!isStauts(jObj)) {
                    }
                }
            });
        }
    }
}
