/*
 * Sends a text reply for the item identified by the tmid intent extra, using a signed "TeaBackStu"
 * request. The screen closes when the response has status 1 and otherwise shows the response's
 * msg. onCreate reads the extra before initView, so onClick always has the id that came with the
 * intent.
 */
package com.belvitec.teachinginhome.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplySrcoeAct extends BaseBackActivity implements View.OnClickListener {

    private EditText et_my_teaching_why_input;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_teaching_why);
        setTitle("回复评论");
        // getStringExtra yields null when the extra is absent, and that null is then sent as tmid.
        id = getIntent().getStringExtra("tmid");
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        et_my_teaching_why_input = (EditText) findViewById(R.id.et_my_teaching_why_input);
        ((TextView) findView(R.id.tv_text)).setText("回复评论");
        findView(R.id.btn_my_teaching_why_sub).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = et_my_teaching_why_input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            MyToast.showError("请填写评论");
            return;
        }
        Map<String, String> mPar = signParam("TeaBackStu");
        mPar.put("tmid", id);
        mPar.put("answer", text);
        mPar.put("workerid", User.id);
        mPar.put("imei", MyDevice.IMEI);
        sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {
            // A missing status or msg field raises JSONException, which is only logged, so the
            // screen stays open.
            @Override
            public void obj(JSONObject jObj) {
                try {
                    if (jObj.getInt("status") == 1) {
                        finish();
                    } else {
                        MyToast.showError(jObj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
