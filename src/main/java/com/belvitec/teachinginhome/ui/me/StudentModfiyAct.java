/*
 * Edits one student field at a time for StudentInfoAct, which passes the field code and its
 * current value as the "type" and "data" extras. The code sets the title, the keyboard, the
 * validation and the server column name. On confirm, the text is posted as an "alterStudent"
 * request. On success the text is returned with result code 1 and the screen closes.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.util.StrUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 学生信息
 */
public class StudentModfiyAct extends BaseBackActivity implements View.OnClickListener {

    private TextView et_modfiy_teacher_info;

    /**
     * type is one of the codes "1", "2", "4" or "5", which StudentInfoAct uses for name, age,
     * school and phone.
     */
    private String type, data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modfiy_teacher_info);
        // The extras must be present. They are read before initView because initView uses both
        // type and data.
        Bundle bData = getIntent().getExtras();
        type = bData.getString("type");
        data = bData.getString("data");
        if (type.equals("1")) {
            setTitle("姓名");
        } else if (type.equals("2")) {
            setTitle("年龄");
        } else if (type.equals("4")) {
            setTitle("学校");
        } else if (type.equals("5")) {
            setTitle("手机号码");
        }
        initView();
    }


    @Override
    public void initView() {
        super.initView();
        et_modfiy_teacher_info = (TextView) findViewById(R.id.et_modfiy_teacher_info);
        et_modfiy_teacher_info.setText(data);
        // Age and phone switch the field to a numeric keyboard.
        if (type.equals("2") || type.equals("5")) {
            et_modfiy_teacher_info.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        findView(R.id.btn_modfiy_teacher_info).setOnClickListener(this);
    }

    /**
     * Checks run in order. Empty text is rejected first, then type "5" must pass
     * StrUtil.isMobileNo. Only then is the request built, with the code mapped to a column name,
     * for example "4" to "st_school".
     */
    @Override
    public void onClick(View v) {

        if (TextUtils.isEmpty(et_modfiy_teacher_info.getText())) {
            MyToast.showError("不能为空，请填写");
        } else if (type.equals("5") && !StrUtil.isMobileNo(et_modfiy_teacher_info.getText().toString())) {
            MyToast.showError("手机格式不正确");
        } else {
            Map<String, String> mParpam = signParam("alterStudent");
            mParpam.put("imei", MyDevice.IMEI);
            mParpam.put("workerid", User.id);
            if (type.equals("1")) {
                mParpam.put("type", "st_name");
            } else if (type.equals("2")) {
                mParpam.put("type", "st_age");
            } else if (type.equals("4")) {
                mParpam.put("type", "st_school");
            } else if (type.equals("5")) {
                mParpam.put("type", "st_phone");
            }
            mParpam.put("content", et_modfiy_teacher_info.getText().toString());
            mParpam.put("uid", User.id);
            sendPost(" http://api.example/index.php/Home/index/index", getParams(mParpam), new RequestResultCallBack() {
                @Override
                public void onSuccess(JSONObject jObj) {
                    Intent idata = new Intent();
                    idata.putExtra("data", et_modfiy_teacher_info.getText().toString());
                    // Result code 1 is the value StudentInfoAct.onActivityResult checks before it
                    // copies "data" into its label and Student field.
                    setResult(1, idata);
                    finish();
                }

                @Override
                public void onError(JSONObject jObj) {
                    // On failure the reply goes to isStauts and the screen stays open, so the user
                    // can correct the text and retry.
                    isStauts(jObj);
                }
            });
        }

    }
}
