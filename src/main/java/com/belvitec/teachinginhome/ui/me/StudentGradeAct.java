/*
 * Loads grade options from the server into a list. When one is tapped, it saves that grade_id to
 * the student profile and returns its grade_name with result code 1. initView starts the fetch and
 * registers the click listener at once. Rows only appear after the fetch succeeds, and the
 * listener reads lGrade at click time, so it sees the list that the response installed.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.net.toolbox.CallBack;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.me.adapter.GradeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentGradeAct extends BaseBackActivity {

    private ListView lv_common_info;
    /**
     * Starts empty and is replaced, not filled, by the parsed response; each entry maps grade_id
     * and grade_name.
     */
    private List<Map<String, String>> lGrade = new ArrayList<Map<String, String>>();
    private GradeAdapter gradeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_listview);
        setTitle("年级");
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        lv_common_info = (ListView) findViewById(R.id.lv_common_info);
        Map<String, String> mPaparm = signParam("getGrade");
        mPaparm.put("imei", MyDevice.IMEI);
        mPaparm.put("workerid", User.id);
        // Uses the raw string callback, so the body is parsed here instead of arriving as a
        // JSONObject.
        sendPost(" http://api.example/index.php/Home/index/index", getParams(mPaparm), new CallBack() {
            @Override
            public void str(String str) {
                try {
                    JSONObject jGrade = new JSONObject(str);
                    // The list is shown only when isStauts returns false and status is 1; any
                    // other response leaves the list empty.
                    if (!isStauts(jGrade)) {
                        if (jGrade.getInt("status") == 1) {
                            JSONArray aGrade = jGrade.getJSONArray("data");
                            // Only these two keys are copied from each element of data into the
                            // row maps.
                            ArrayList<String> keys = new ArrayList<String>();
                            keys.add("grade_id");
                            keys.add("grade_name");
                            lGrade = paseJson2List(keys, aGrade);
                            gradeAdapter = new GradeAdapter(StudentGradeAct.this, lGrade, R.layout.item_area_listview);
                            lv_common_info.setAdapter(gradeAdapter);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a missing status or data field, ends up here and is only
                    // logged.
                    e.printStackTrace();
                }
            }
        });

        lv_common_info.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Map<String, String> mPar = signParam("alterStudent");
                mPar.put("type", "grade_id");
                mPar.put("content", lGrade.get(position).get("grade_id"));
                mPar.put("uid", User.id);
                mPar.put("imei", MyDevice.IMEI);
                mPar.put("workerid", User.id);
                sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestResultCallBack() {
                    @Override
                    public void onSuccess(JSONObject jObj) {
                        Intent idata = new Intent();
                        idata.putExtra("data", lGrade.get(position).get("grade_name"));
                        // Returns result code 1 with the grade name under data, after the server
                        // has accepted the change.
                        setResult(1, idata);
                        finish();
                    }

                    @Override
                    public void onError(JSONObject jObj) {
                        // Failures are only passed to isStauts; no result is set and the screen
                        // stays open.
                        if (!isStauts(jObj)) {
                        }
                    }
                });
            }
        });
    }
}
