/*
 * Edits one published course. onCreate takes the list screen's whole course list and a position,
 * picks that row's map, and fills the form and the phaseid and subjectid fields from it. Grade and
 * subject can be picked again through PhaseWithSubjectChooseAct, as on the add screen. Submit
 * checks title and price, then posts alterCourse for the row's tc_id. On status 1 it builds a new
 * map with the seven keys the list uses and returns it with the same position under result code 1,
 * so the list replaces that row without reloading.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestCallBack;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherPublishModfiyAct extends BaseBackActivity implements
		View.OnClickListener {

	private EditText et_me_teacher_publish_title;
	private EditText et_me_teacher_publish_price;
	private Button btn_me_teacher_publish_phase;
	private Button btn_me_teacher_publish_subject;
	private String phaseid;
	private String subjectid;
	/**
	 * The row as the list screen holds it; it is only read here, and the edited values go into a
	 * new map when the edit succeeds.
	 */
	private Map<String, String> mData = new HashMap<String, String>();
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_teacher_publish_modfiy);
		setTitle("修改课程");
		Bundle bundle = getIntent().getExtras();
		// The position both selects the row from the passed list and is sent back so the list
		// knows which entry to replace.
		position = bundle.getInt("position");
		mData = ((List<Map<String, String>>) bundle
				.getSerializable("Coursedata")).get(position);
		// Seeding the ids from the row means that a submit without picking again keeps the
		// original grade and subject.
		phaseid = mData.get("grade_id");
		subjectid = mData.get("subject_id");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		et_me_teacher_publish_title = (EditText) findViewById(R.id.et_me_teacher_publish_title);
		// The keys read here are the same field names the list screen copies out of each course
		// object.
		et_me_teacher_publish_title.setText(mData.get("tc_title"));
		et_me_teacher_publish_price = (EditText) findViewById(R.id.et_me_teacher_publish_price);
		et_me_teacher_publish_price.setText(mData.get("tc_price"));
		btn_me_teacher_publish_phase = (Button) findViewById(R.id.btn_me_teacher_publish_phase);
		btn_me_teacher_publish_phase.setText(mData.get("grade_name"));
		btn_me_teacher_publish_phase.setOnClickListener(this);
		btn_me_teacher_publish_subject = (Button) findViewById(R.id.btn_me_teacher_publish_subject);
		btn_me_teacher_publish_subject.setText(mData.get("subject_name"));
		btn_me_teacher_publish_subject.setOnClickListener(this);
		findView(R.id.btn_me_teacher_publish_sub).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, PhaseWithSubjectChooseAct.class);
		switch (v.getId()) {
		case R.id.btn_me_teacher_publish_phase:
			intent.putExtra("type", "0");
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_me_teacher_publish_subject:
			intent.putExtra("type", "1");
			startActivityForResult(intent, 1);
			break;

		case R.id.btn_me_teacher_publish_sub:
			// Declared final so the success callback can put the submitted values into the
			// returned map.
			final String title = et_me_teacher_publish_title.getText()
					.toString();
			final String price = et_me_teacher_publish_price.getText()
					.toString();
			if (TextUtils.isEmpty(title)) {
				MyToast.showError("请填写标题");
				break;
			}
			if (TextUtils.isEmpty(price)) {
				MyToast.showError("请填写价格");
				break;
			}
			Map mPar = signParam("alterCourse");
			// The course is identified by the row's tc_id.
			mPar.put("tcid", mData.get("tc_id"));
			mPar.put("title", title);
			mPar.put("gradeid", phaseid);
			mPar.put("subjectid", subjectid);
			mPar.put("price", price);
			mPar.put("imei", MyDevice.IMEI);
			mPar.put("workerid", User.id);
			sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar), new RequestCallBack() {

				@Override
				public void obj(JSONObject jObj) {
					if (!isStauts(jObj)) {
						try {
							// 修改成功
							if (jObj.getInt("status") == 1) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// Grade and subject names come from the button labels, which show
								// any new choice made on the chooser.
								Map<String, String> md = new HashMap<String, String>();
								md.put("tc_id", mData.get("tc_id"));
								md.put("tc_title", title);
								md.put("tc_price", price);
								md.put("grade_name",
										btn_me_teacher_publish_phase.getText()
												.toString());
								md.put("subject_name",
										btn_me_teacher_publish_subject.getText()
												.toString());
								md.put("grade_id", phaseid);
								md.put("subject_id", subjectid);
								bundle.putSerializable("data", (Serializable) md);
								bundle.putInt("position", position);
								intent.putExtras(bundle);
								// The list screen matches request code 1 with result code 1 and
								// then reads "data" and "position" from these extras.
								setResult(1, intent);
								finish();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Same chooser contract as on the add screen: result code 1 with the label in "data" and
		// the id in "id".
		if (requestCode == 0 && resultCode == 1) {
			// 学段选择返回
			Bundle bundle = data.getExtras();
			btn_me_teacher_publish_phase.setText(bundle.getString("data"));
			phaseid = bundle.getString("id");
		}
		if (requestCode == 1 && resultCode == 1) {
			// 科目选择返回
			Bundle bundle = data.getExtras();
			btn_me_teacher_publish_subject.setText(data.getStringExtra("data"));
			subjectid = bundle.getString("id");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
