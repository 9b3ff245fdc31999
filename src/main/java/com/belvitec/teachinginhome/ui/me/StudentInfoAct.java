/*
 * Shows the logged-in student's profile from the static Student fields and lets the user edit each
 * field. Each row opens an editor with its own request code from 2 to 7. onActivityResult matches
 * that code and writes the returned text into both the label and the Student field. The avatar
 * goes through SelectPicAct under request 1, and the chosen Bitmap is then posted to mHandler,
 * which uploads it and shows the new image. Sex is edited through SexAct without a result, so
 * onResume re-reads Student.sex.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.SelectPicAct;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.util.UpData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生个人中心
 */
public class StudentInfoAct extends BaseBackActivity implements View.OnClickListener {

    /**
     * Each label mirrors one static Student field; onActivityResult and onResume update the label
     * and the field together so they stay in step.
     */
    private TextView tv_student_info_name, tv_student_info_sex, tv_student_info_age, tv_student_info_grade, tv_student_info_school, tv_student_info_phone, tv_student_info_area;
    private ImageView iv_student_img;
    private String picPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_info);
        setTitle("我是学生");
        initView();

    }

    /**
     * Fills each label from its Student value, loads the avatar, then routes every tappable row to
     * onClick.
     */
    @Override
    public void initView() {
        super.initView();
        tv_student_info_name = (TextView) findViewById(R.id.tv_student_info_name);
        tv_student_info_name.setText(Student.name);
        tv_student_info_sex = (TextView) findViewById(R.id.tv_student_info_sex);
        tv_student_info_sex.setText(Student.sex);
        tv_student_info_age = (TextView) findViewById(R.id.tv_student_info_age);
        tv_student_info_age.setText(Student.age);
        tv_student_info_grade = (TextView) findViewById(R.id.tv_student_info_grade);
        tv_student_info_grade.setText(Student.grade);
        tv_student_info_school = (TextView) findViewById(R.id.tv_student_info_school);
        tv_student_info_school.setText(Student.school);
        tv_student_info_phone = (TextView) findViewById(R.id.tv_student_info_phone);
        tv_student_info_phone.setText(Student.phone);
        tv_student_info_area = (TextView) findViewById(R.id.tv_student_info_area);
        tv_student_info_area.setText(Student.area);

        iv_student_img = (ImageView) findViewById(R.id.iv_student_img);
        if (!Student.headurl.equals("")) {
            if (Student.headurl.indexOf("http://") != -1) {
                ImageUtil.loadCircleImage(iv_student_img, Student.headurl);
            } else {
                ImageUtil.displayCircleImage(iv_student_img, Student.headurl);
            }
        }


        // All rows share this activity as their listener, and onClick tells them apart by view id.
        iv_student_img.setOnClickListener(this);
        findView(R.id.btn_student_info_name).setOnClickListener(this);
        findView(R.id.btn_student_info_sex).setOnClickListener(this);
        findView(R.id.btn_student_info_age).setOnClickListener(this);
        findView(R.id.btn_student_info_grade).setOnClickListener(this);
        findView(R.id.btn_student_info_school).setOnClickListener(this);
        findView(R.id.btn_student_info_phone).setOnClickListener(this);
        findView(R.id.btn_student_info_area).setOnClickListener(this);

    }


    /**
     * iCommon and bundle are built on every click, but only the name, age, school and phone rows
     * use them. Their "type" string tells StudentModfiyAct which field to edit, and the request
     * code tells onActivityResult which label to update. For example, a tap on name sends type "1"
     * and request code 2.
     */
    @Override
    public void onClick(View v) {
        Intent iCommon = new Intent(this, StudentModfiyAct.class);
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.iv_student_img:
                Intent intent = new Intent(this, SelectPicAct.class);
                // The flag is read by SelectPicAct; request code 1 sends its result to the upload
                // branch of onActivityResult.
                intent.putExtra("isSelectHead", true);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_student_info_name:

                bundle.putString("type", "1");
                bundle.putString("data", Student.name);
                iCommon.putExtras(bundle);
                startActivityForResult(iCommon, 2);
                break;
            case R.id.btn_student_info_sex:
                // SexAct is started without a request code, so its change reaches this screen only
                // through Student.sex in onResume.
                openActivity(SexAct.class);
                break;
            case R.id.btn_student_info_age:

                bundle.putString("type", "2");
                bundle.putString("data", Student.age);
                iCommon.putExtras(bundle);
                startActivityForResult(iCommon, 3);
                break;
            case R.id.btn_student_info_grade:
                // Grade uses its own picker rather than StudentModfiyAct; its reply comes back
                // under request code 4.
                startActivityForResult(new Intent(this, StudentGradeAct.class), 4);

                break;
            case R.id.btn_student_info_school:

                bundle.putString("type", "4");
                bundle.putString("data", Student.school);
                iCommon.putExtras(bundle);
                startActivityForResult(iCommon, 5);
                break;
            case R.id.btn_student_info_phone:

                bundle.putString("type", "5");
                bundle.putString("data", Student.phone);
                iCommon.putExtras(bundle);
                startActivityForResult(iCommon, 6);
                break;
            case R.id.btn_student_info_area:
                // Area also has a dedicated picker; its reply comes back under request code 7.
                startActivityForResult(new Intent(this, AreaAct.class), 7);
                break;
        }


    }

    /**
     * Only sex is refreshed here, because SexAct is the one editor that returns no result.
     */
    @Override
    public void onResume() {
        super.onResume();
        tv_student_info_sex.setText(Student.sex);
    }

    /**
     * Request 1 needs RESULT_OK and a Bitmap under the "data" extra. The other codes need result
     * code 1, which StudentModfiyAct sets on success. For example, request 3 with result 1 copies
     * the returned text into the age label and Student.age. Any other pairing, such as a cancelled
     * editor, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {

            Bitmap bitmap = data.getParcelableExtra("data");
            if (bitmap == null) {
                getDialog().showCancle("无法获取该图片");
                return;
            } else {
                // The Bitmap travels to mHandler as what=1, so the upload starts from the handler
                // rather than inside this callback.
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = bitmap;
                mHandler.sendMessage(msg);
            }
        } else if (requestCode == 2 && resultCode == 1) {
            tv_student_info_name.setText(data.getStringExtra("data"));
            Student.name = data.getStringExtra("data");
        } else if (requestCode == 3 && resultCode == 1) {
            tv_student_info_age.setText(data.getStringExtra("data"));
            Student.age = data.getStringExtra("data");
        } else if (requestCode == 4 && resultCode == 1) {
            tv_student_info_grade.setText(data.getStringExtra("data"));
            Student.grade = data.getStringExtra("data");
        } else if (requestCode == 5 && resultCode == 1) {
            tv_student_info_school.setText(data.getStringExtra("data"));
            Student.school = data.getStringExtra("data");
        } else if (requestCode == 6 && resultCode == 1) {
            tv_student_info_phone.setText(data.getStringExtra("data"));
            Student.phone = data.getStringExtra("data");
        } else if (requestCode == 7 && resultCode == 1) {
            tv_student_info_area.setText(data.getStringExtra("data"));
            Student.area = data.getStringExtra("data");
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Only what==1 is handled. It builds a signed "altStudentHead" request, puts User.id under
     * both uid and workerid, attaches the single Bitmap, and posts it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                Map<String, String> map = signParam("altStudentHead");
                map.put("uid", User.id);
                map.put("imei", MyDevice.IMEI);
                map.put("workerid", User.id);
                List<Bitmap> bitmaps = new ArrayList<>();
                bitmaps.add((Bitmap) msg.obj);
                // The loading dialog is dismissed in each branch below. When isStauts returns
                // true, this callback leaves the dialog to isStauts.
                getDialog().showLoading("");
                UpData.postBitmap(StudentInfoAct.this, " http://api.example/index.php/Home/index/index", getParams(map), bitmaps, new UpData.UploadListener() {


                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (!isStauts(object)) {
                                // Status 1 means success. The server's "data" string is appended
                                // to the fixed host prefix to form the stored headurl, so a reply
                                // of "/a.jpg" becomes prefix + "/a.jpg", and the avatar is then
                                // reloaded from that address.
                                if (object.getInt("status") == 1) {
                                    getDialog().dismiss();
                                    MyToast.showOk(object.getString("msg"));
                                    Student.headurl = " http://api.example" + object.getString("data");
                                    ImageUtil.loadCircleImage(iv_student_img, Student.headurl);


                                } else {
                                    getDialog().dismiss();
                                    MyToast.showError(object.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON, or lacks status or msg, closes the
                            // dialog and is only logged, so the avatar stays as it was.
                            getDialog().dismiss();
                            e.printStackTrace();
                        }
                    }

                });


            }

        }
    };
}
