/*
 * Form that publishes a new course. Title and price are typed in; grade (phase) and subject are
 * picked on PhaseWithSubjectChooseAct, whose results set the button labels and the phaseid and
 * subjectid fields. Submit checks that title and price are not empty, then posts a releaseCourse
 * request. When the server returns status 1, the screen sets result code 1 and closes, which makes
 * the list screen reload from page one.
 */
package com.belvitec.teachinginhome.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.melsavel.bean.MyDevice;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.dialog.MyToast;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师发布课程的新增页
 */
public class TeacherPublishAddAct extends BaseBackActivity implements
		View.OnClickListener {

	private EditText et_me_add_publish_title;
	private EditText et_me_add_publish_price;
	private Button btn_me_add_publish_phase;
	private Button btn_me_add_publish_subject;
	/**
	 * Set only from chooser results in onActivityResult and sent with the releaseCourse request as
	 * they stand.
	 */
	private String phaseid;
	private String subjectid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_teacher_publish_add);
		setTitle("发布课程");
		initView();
	}

	@Override
	public void initView() {
		super.initView();
		et_me_add_publish_title = (EditText) findViewById(R.id.et_me_add_publish_title);
		et_me_add_publish_price = (EditText) findViewById(R.id.et_me_add_publish_price);
		// Trims the price as it is typed. Each delete changes the text and runs this watcher
		// again, so longer input is cut step by step until it fits.
		et_me_add_publish_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edt) {
				// 无小数点时最多5位，有小数点时最多保留两位小数
				String temp = edt.toString();
				int posDot = temp.indexOf(".");
				// A dot at index 0 counts as no dot, so ".123" is judged by total length (5 at
				// most); "123456" loses the character at index 5 and becomes "12345".
				if (posDot <= 0) {
					if (temp.length() > 5) {
						edt.delete(5, 6);
						return;
					}
				} else {
					// Digits after the dot are length - posDot - 1; for "12.345", posDot is 2 and
					// 6 - 2 - 1 = 3 > 2, so index 5 is deleted, leaving "12.34".
					if (temp.length() - posDot - 1 > 2) {
						edt.delete(posDot + 3, posDot + 4);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		btn_me_add_publish_phase = (Button) findViewById(R.id.btn_me_add_publish_phase);
		btn_me_add_publish_phase.setOnClickListener(this);
		btn_me_add_publish_subject = (Button) findViewById(R.id.btn_me_add_publish_subject);
		btn_me_add_publish_subject.setOnClickListener(this);
		findView(R.id.btn_me_add_publish_sub).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One chooser intent serves both buttons: type "0" asks for a grade and "1" for a subject,
		// and request codes 0 and 1 match the branches in onActivityResult.
		Intent intent = new Intent(this, PhaseWithSubjectChooseAct.class);
		switch (v.getId()) {
		case R.id.btn_me_add_publish_phase:
			intent.putExtra("type", "0");
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_me_add_publish_subject:
			intent.putExtra("type", "1");
			startActivityForResult(intent, 1);
			break;

		case R.id.btn_me_add_publish_sub:
			String title = et_me_add_publish_title.getText().toString();
			String price = et_me_add_publish_price.getText().toString();
			// Only title and price are checked here before the request is built.
			if (TextUtils.isEmpty(title)) {
				MyToast.showError("请填写标题");
				break;
			}
			if (TextUtils.isEmpty(price)) {
				MyToast.showError("请填写价格");
				break;
			}

			Map<String, String> mPar = signParam("releaseCourse");
			mPar.put("uid", User.id);
			mPar.put("title", title);
			mPar.put("gradeid", phaseid);
			mPar.put("subjectid", subjectid);
			mPar.put("price", price);
			mPar.put("imei", MyDevice.IMEI);
			mPar.put("workerid", User.id);
			sendPost(" http://api.example/index.php/Home/index/index", getParams(mPar),
					new RequestResultCallBack() {

						@Override
						public void onSuccess(JSONObject jObj) {
							try {
								// 添加成功
								if (jObj.getInt("status") == 1) {
									// Result code 1 without data is what the list screen checks
									// for request 0 before it reloads.
									setResult(1);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(JSONObject jObj) {
							if (!isStauts(jObj)) {

							}
						}
					});
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chooser answers with result code 1, putting the label in "data" and the id in "id".
		if (requestCode == 0 && resultCode == 1) {
			// 学段选择返回
			Bundle bundle = data.getExtras();
			btn_me_add_publish_phase.setText(bundle.getString("data"));
			phaseid = bundle.getString("id");
		}
		if (requestCode == 1 && resultCode == 1) {
			// 科目选择返回
			Bundle bundle = data.getExtras();
			btn_me_add_publish_subject.setText(data.getStringExtra("data"));
			subjectid = bundle.getString("id");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
