/*
 * Offers two fixed choices in a list and saves the tapped one to the server. The isTeacher extra
 * decides whether the teacher or the student profile is changed. Each row is built locally as a
 * map with a_name as the shown label and id as the value sent. On success the chosen label is
 * written to the static sex field of Teacher or Student, and the screen closes.
 */
package com.belvitec.teachinginhome.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.Teacher;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.me.adapter.AreaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *选择性别
 */
public class SexAct extends BaseBackActivity {

    private ListView lv_common_info;
    /**
     * Each row holds a_name, shown by AreaAdapter, and id, which is sent as the new value; row
     * order matches list positions.
     */
    private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
    private AreaAdapter areaAdapter;
    private Boolean isTeacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_listview);
        setTitle("性别");
        // Defaults to false, so without the extra the student profile is edited.
        isTeacher = getIntent().getBooleanExtra("isTeacher", false);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        lv_common_info = (ListView) findViewById(R.id.lv_common_info);
        Map<String, String> map = new HashMap<String, String>();
        map.put("a_name", "女");
        map.put("id", "0");
        mapList.add(map);

        Map<String, String> map1 = new HashMap<String, String>();
        map1.put("a_name", "男");
        map1.put("id", "1");
        mapList.add(map1);
        areaAdapter = new AreaAdapter(this, mapList, R.layout.item_area_listview);
        lv_common_info.setAdapter(areaAdapter);
        lv_common_info.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Map<String, String> mParpam = new HashMap<String, String>();
                // The action name and the field type go together: alterTeacher with te_sex,
                // alterStudent with st_sex.
                if (isTeacher) {
                    mParpam = signParam("alterTeacher");
                    mParpam.put("type", "te_sex");
                } else {
                    mParpam = signParam("alterStudent");
                    mParpam.put("type", "st_sex");
                }
                // Sends the row's id, not its label: tapping row 1 sends "1".
                mParpam.put("content", mapList.get(position).get("id"));
                mParpam.put("uid", User.id);
                mParpam.put("imei", MyDevice.IMEI);
                mParpam.put("workerid", User.id);
                sendPost(" http://api.example/index.php/Home/index/index", getParams(mParpam), new RequestResultCallBack() {
                    @Override
                    public void onSuccess(JSONObject jObj) {
                        if (isTeacher) {
                            // Stores the label rather than the id that was sent, so tapping row 1
                            // stores that row's a_name.
                            Teacher.sex = mapList.get(position).get("a_name");
                        } else {
                            Student.sex = mapList.get(position).get("a_name");
                        }
                        finish();
                    }

                    @Override
                    public void onError(JSONObject jObj) {
                        if (!isStauts(jObj)) {
                        }
                    }
                });

            }
        });
    }
}
