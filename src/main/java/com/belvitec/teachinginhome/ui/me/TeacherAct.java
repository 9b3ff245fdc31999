/*
 * Teacher home screen: shows the avatar, name and offline-certification status from the static
 * Teacher fields. Most buttons open a sub-screen. The register button posts a certification
 * request after a confirm dialog. The other button fetches certificate images into Teacher, then
 * opens OtherAct with their statuses. onResume reloads the name and avatar whenever the screen
 * returns.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.dialog.ClickListener;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老師主页
 */
public class TeacherAct extends BaseBackActivity implements View.OnClickListener {

    /**
     * The name label is refreshed in onResume. The register label changes only after a successful
     * certification request.
     */
    private TextView tv_teacher_name, tv_teacher_register;

    private ImageView riv_teacher_head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_teacher);
        setTitle("我是老师");
        initView();
    }

    @Override
    public void initView() {
        super.initView();

        findView(R.id.btn_teacher_release).setOnClickListener(this);
        findView(R.id.btn_teacher_course).setOnClickListener(this);
        findView(R.id.btn_teacher_date).setOnClickListener(this);
        findView(R.id.btn_teacher_introduction).setOnClickListener(this);
        findView(R.id.btn_teacher_info).setOnClickListener(this);
        findView(R.id.btn_teacher_evaluation).setOnClickListener(this);
        findView(R.id.btn_teacher_register).setOnClickListener(this);
        findView(R.id.btn_teacher_other).setOnClickListener(this);


        riv_teacher_head = (ImageView) findViewById(R.id.riv_teacher_head);
        riv_teacher_head.setOnClickListener(this);
        if (! TextUtils.isEmpty(Teacher.head)) {
            if (Teacher.head.indexOf("http://") != -1) {
                ImageUtil.loadCircleImage(riv_teacher_head, Teacher.head);
            } else {
                ImageUtil.displayCircleImage(riv_teacher_head, Teacher.head);
            }
        } else {
            riv_teacher_head.setImageResource(R.mipmap.student_image);
        }

        tv_teacher_name = (TextView) findViewById(R.id.tv_teacher_name);
        tv_teacher_name.setText(Teacher.name);

        tv_teacher_register = (TextView) findViewById(R.id.tv_teacher_register);
        tv_teacher_register.setText(Teacher.unlinestatus);


    }

    /**
     * The avatar and the info button both open TeacherInfoAct.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_teacher_head:
                openActivity(TeacherInfoAct.class);
                break;
            case R.id.btn_teacher_release:
                openActivity(TeacherPublishAct.class);
                break;
            case R.id.btn_teacher_course:
                openActivity(TeacherMyTeachingAct.class);
                break;
            case R.id.btn_teacher_date:
                openActivity(TeacherCourseTimeAct.class);
                break;
            case R.id.btn_teacher_introduction:
                openActivity(TeacherIntroductionAct.class);
                break;
            case R.id.btn_teacher_info:
                openActivity(TeacherInfoAct.class);
                break;
            case R.id.btn_teacher_evaluation:
                openActivity(TeacherScoreAct.class);
                break;
            case R.id.btn_teacher_register:
                // Teacher.unlinestatus must be non-null. The in-progress and success texts only
                // show a toast. Any other status leads to the confirm dialog.
                if (Teacher.unlinestatus.equals("申请中")) {
                    MyToast.showError("请勿重复申请");
                } else if (Teacher.unlinestatus.equals("申请成功")) {
                    MyToast.showError("你已申请成功");
                } else if (Teacher.unlinestatus.equals("申请成功")){
                    MyToast.showError("你已申请成功");
                } else {
                    // Nothing is sent unless the dialog's btn_sure is tapped; cancelling leaves
                    // the status unchanged.
                    getDialog().showCancleAndSure("提示", "是否需要提交线下认证申请？", "取消", "确定").setOnClickView(R.id.btn_sure, new ClickListener() {

                        @Override
                        public void onClick(View view) {
                            Map<String, String> mParpam = signParam("unlineStatus");
                            mParpam.put("uid", User.id);
                            mParpam.put("imei", MyDevice.IMEI);
                            mParpam.put("workerid", User.id);
                            sendPost(" http://api.example/index.php/Home/index/index", getParams(mParpam), new RequestResultCallBack() {
                                @Override
                                public void onSuccess(JSONObject jObj) {
                                    // The status is set locally to the in-progress text, so a
                                    // second tap hits the first branch above without asking the
                                    // server again.
                                    Teacher.unlinestatus = "申请中";
                                    tv_teacher_register.setText(Teacher.unlinestatus);
                                }

                                @Override
                                public void onError(JSONObject jObj) {
                                    isStauts(jObj);
                                }
                            });

                        }
                    });

                }
                break;
            case R.id.btn_teacher_other:
                // getWanStatus is keyed by Teacher.id, while workerid and imei identify the
                // caller.
                Map<String, String> mPar = signParam("getWanStatus");
                mPar.put("teid", Teacher.id);
                mPar.put("workerid", User.id);
                mPar.put("imei", MyDevice.IMEI);
                sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {


                    @Override
                    public void obj(JSONObject jObj) {
                        // Failures are left to isStauts. Navigation needs status 1 and a "data"
                        // object holding a nested te_otherimg object. A missing key raises
                        // JSONException, which is only logged, so OtherAct does not open.
                        if (!isStauts(jObj)) {
                            try {
                                if (jObj.getInt("status") == 1) {
                                    JSONObject jData = jObj.getJSONObject("data");
                                    // The image paths are stored in static Teacher fields, where
                                    // later screens can read them without another request.
                                    Teacher.cardimg = jData.getString("te_cardimg");
                                    Teacher.teachimg = jData.getString("te_teaimg");
                                    Teacher.edcimg = jData.getString("te_edcimg");

                                    JSONObject jother = jData.getJSONObject("te_otherimg");
                                    Teacher.otherimg1 = jother.getString("otherimg_1");
                                    Teacher.otherimg2 = jother.getString("otherimg_2");
                                    Teacher.otherimg3 = jother.getString("otherimg_3");

                                    // The three review statuses travel as Intent extras rather
                                    // than through Teacher.
                                    Intent intent = new Intent(TeacherAct.this,OtherAct.class);
                                    intent.putExtra("teachstatus",jData.getString("te_teastatus"));
                                    intent.putExtra("edcstatus",jData.getString("te_edcstatus"));
                                    intent.putExtra("otherstatus",jData.getString("te_otherstatus"));

                                    openActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                break;
        }

    }


    /**
     * Reloads the name and avatar, because TeacherInfoAct may have changed them. The register
     * status is not re-read here.
     */
    @Override
    public void onResume() {
        super.onResume();
        tv_teacher_name.setText(Teacher.name);
        if (! TextUtils.isEmpty(Teacher.head)) {
            if (Teacher.head.indexOf("http://") != -1) {
                ImageUtil.loadCircleImage(riv_teacher_head, Teacher.head);
            } else {
                ImageUtil.displayCircleImage(riv_teacher_head, Teacher.head);
            }
        } else {
            riv_teacher_head.setImageResource(R.mipmap.student_image);
        }
    }
}
