/*
 * Shows a server-provided list of either grades (type 0) or subjects (type 1) and returns the one
 * the user taps to the calling screen. The type comes from a string extra and picks the title, the
 * request action, and the id and name keys used throughout. initData posts the signed request;
 * when the response status is 1, it turns the data array into ldata and binds it to the list. A
 * tap returns that row's name and id.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.melsavel.adapter.CommonAdapter;
import cn.melsavel.adapter.ViewHolder;
import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 标题：PhaseWithSubjectChooseAct<br>
 * 描述：选择阶段年级、科目<br>
 */
public class PhaseWithSubjectChooseAct extends BaseBackActivity implements AdapterView.OnItemClickListener {

	private ListView lv_common_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_listview);
		initView();

		// The "type" extra must be a decimal string: Integer.parseInt throws NumberFormatException
		// on null or non-numeric text.
		type = Integer.parseInt(getIntent().getStringExtra("type"));

		if (type == 0) {
			setTitle("选择阶段");
		} else if (type == 1) {
			setTitle("选择科目");
		}

		initData();
	}

	@Override
	public void initView() {
		super.initView();
		lv_common_info = (ListView) findViewById(R.id.lv_common_info);
		lv_common_info.setOnItemClickListener(this);

	}

	/**
	 * Replaced wholesale when the response arrives. The adapter is built on this same list, so row
	 * positions index it directly in onItemClick.
	 */
	private List<Map<String, String>> ldata = new ArrayList<Map<String, String>>();
	private int type;

	/**
	 * 访问数据
	 */
	private void initData() {
		Map<String, String> mPar = null;

		if (type == 0) {
			mPar = signParam("getGrade");
		} else if (type == 1) {
			mPar = signParam("getSubject");
		}

		// The device IMEI and the worker id are sent with both the grade and the subject request.
		mPar.put("imei", MyDevice.IMEI);
		mPar.put("workerid",User.id);
		sendPost(" http://tutors.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {

			@Override
			public void obj(JSONObject jObj) {

				boolean stauts = isStauts(jObj);
				try {
					if (!stauts) {
						if (jObj.getInt("status") == 1) {
							JSONArray jData = jObj.getJSONArray("data");
							if (type == 0) {
								// The key pair passed here must match the keys read back in
								// getView and onItemClick: grade_id/grade_name for type 0,
								// subject_id/subject_name for type 1.
								ArrayList<String> keys = new ArrayList<>();
								keys.add("grade_id");
								keys.add("grade_name");
								ldata = paseJson2List(keys, jData);
							} else if (type == 1) {
								ArrayList<String> keys = new ArrayList<>();
								keys.add("subject_id");
								keys.add("subject_name");
								ldata = paseJson2List(keys, jData);
							}
							// A new adapter is created per response instead of updating the
							// existing one.
							adapter = new PhaseWithSubjectAdapter(PhaseWithSubjectChooseAct.this, ldata, R.layout.item_area_listview);
							lv_common_info.setAdapter(adapter);

						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 年级科目适配器
	 * 
	 */
	private class PhaseWithSubjectAdapter extends CommonAdapter<Map<String, String>> {

		public PhaseWithSubjectAdapter(Context context, List<Map<String, String>> list, int itemLayoutId) {
			super(context, list, itemLayoutId, true);

		}

		@Override
		public void getView(ViewHolder viewHolder, Map<String, String> item, int position) {
			if (type == 0) {
				viewHolder.setText(R.id.tv_item_area_listview, item.get("grade_name"));
			} else if (type == 1) {
				viewHolder.setText(R.id.tv_item_area_listview, item.get("subject_name"));
			}
		}
	}

	private PhaseWithSubjectAdapter adapter;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The result bundle carries the display name under "data" and the id under "id".
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		if (type == 0) {
			bundle.putString("data", ldata.get(position).get("grade_name"));
			bundle.putString("id", ldata.get(position).get("grade_id"));
		} else if (type == 1) {

			bundle.putString("data", ldata.get(position).get("subject_name"));
			bundle.putString("id", ldata.get(position).get("subject_id"));
		}
		data.putExtras(bundle);
		// The result code is 1, not RESULT_OK (which is -1), so a caller has to test for 1 to read
		// this result.
		setResult(1, data);
		finish();

	}
}
