/*
 * Shows a list of areas and saves the one the user taps as the teacher's or student's area. On
 * start it sends a "getArea" request with a loading message. A status-1 reply is parsed into maps
 * keyed a_id and a_name and shown through AreaAdapter. Tapping a row sends "alterTeacher" or
 * "alterStudent", chosen by the "isTeacher" extra, with type "a_id" and the row's id. When
 * isStauts is false for the reply, the row's a_name goes back as "data" with result code 1.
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
import com.belvitec.teachinginhome.ui.me.adapter.AreaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaAct extends BaseBackActivity implements AdapterView.OnItemClickListener {

	private ListView lv_area_teacher_info;
	private AreaAdapter areaAdapter = null;

	/**
	 * Replaced wholesale by the parsed reply and given to the adapter, so row positions in
	 * onItemClick index this same list.
	 */
	private ArrayList<Map<String, String>> lArea = new ArrayList<Map<String, String>>();

	private boolean isTeacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_listview);
		setTitle("所在区域");
		// Defaults to false, so without the extra the student endpoint is used.
		isTeacher = getIntent().getBooleanExtra("isTeacher", false);
		initView();
		initData();
	}

	/**
	 * 获取区域信息
	 */
	private void initData() {

		Map<String, String> mParpam = signParam("getArea");

		mParpam.put("imei", MyDevice.IMEI);
		mParpam.put("workerid", User.id);
		sendPost(" http://service.example/index.php/Home/index/index", getParams(mParpam), "加载中", new CallBack() {

			@Override
			public void str(String str) {
				try {
					JSONObject jArea = new JSONObject(str);
					if (isStauts(jArea)) {

					} else {

						if (jArea.getInt("status") == 1) {
							// 成功
							JSONArray aArea = jArea.getJSONArray("data");

							ArrayList<String> keys = new ArrayList<String>();
							keys.add("a_id");
							keys.add("a_name");
							// Only the a_id and a_name keys are read from each array element; a_id
							// is sent when a row is tapped and a_name is returned to the caller.
							lArea = paseJson2List(keys, aArea);

							areaAdapter = new AreaAdapter(AreaAct.this, lArea,
									R.layout.item_area_listview);
							lv_area_teacher_info.setAdapter(areaAdapter);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void initView() {
		super.initView();
		lv_area_teacher_info = (ListView) findViewById(R.id.lv_common_info);
		lv_area_teacher_info.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// The empty map is always replaced by one of the signParam results below.
		Map<String, String> mParpam = new HashMap<String, String>();

		if (isTeacher) {
			mParpam = signParam("alterTeacher");
		} else {
			mParpam = signParam("alterStudent");
		}

		mParpam.put("type", "a_id");
		mParpam.put("content", lArea.get(position).get("a_id"));
		mParpam.put("uid", User.id);

		mParpam.put("imei", MyDevice.IMEI);
		mParpam.put("workerid", User.id);
		sendPost(" http://service.example/index.php/Home/index/index", getParams(mParpam), new RequestResultCallBack() {

			@Override
			public void str(String str) {
				try {
					// A reply that fails to parse is only logged, and the screen stays open with
					// no result set.
					if (isStauts(new JSONObject(str))) {

					} else {

						Intent idata = new Intent();
						idata.putExtra("data", lArea.get(position).get("a_name"));
						setResult(1, idata);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
