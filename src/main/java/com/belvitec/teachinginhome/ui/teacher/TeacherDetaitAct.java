/*
 * Shows one teacher's profile, filled from a single POST whose reply carries data.teacher,
 * data.course and data.comment, and lets the student mark or unmark the teacher as a favourite.
 * onCreate sets the layout and calls initView, which sends the request; its callback fills the
 * header, phone, intro, course list, weekly schedule grids and comments. For the schedule, getData
 * turns the te_teaching slots into codes "1".."21" in teachday, and panduanweek then derives
 * weekday codes "1".."7" in teachweek, which the two grid adapters receive. Cancelling a favourite
 * sends collectionId, which is only set from the fetched iscollected field.
 */
package com.belvitec.teachinginhome.ui.teacher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melsavel.bean.MyDevice;
import cn.melsavel.dialog.ClickListener;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.base.BaseBackActivity;
import com.belvitec.teachinginhome.bean.Student;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.listener.RequestCallBack;
import com.belvitec.teachinginhome.listener.RequestResultCallBack;
import com.belvitec.teachinginhome.ui.me.adapter.ScoreAdapter;
import com.belvitec.teachinginhome.ui.me.adapter.TeacherCourseDayAdatper;
import com.belvitec.teachinginhome.ui.me.adapter.TeacherCourseTimeAdatper;
import com.belvitec.teachinginhome.ui.teacher.adapter.TeacherDetailCourseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherDetaitAct extends BaseBackActivity implements OnClickListener {
	/**
	 * Assigned inside the fetch callback, so it is null until the first successful response; its
	 * checked state is only changed after the server answers a collect or cancel request.
	 */
	CheckBox cb_collenction;

	String teacherId;
	/**
	 * Raw iscollected value: "0" leaves the box unchecked, and any other value is sent as clid
	 * when cancelling.
	 */
	String collectionId;
	private TeacherCourseDayAdatper dayApater;
	private TeacherCourseTimeAdatper adatper;
	/**
	 * Weekday labels for the time grid; replaced with a fresh list of seven labels in the fetch
	 * callback.
	 */
	List<String> data = new ArrayList<String>();
	/**
	 * Slot codes "1".."21", three per weekday in the order getData reads them; only appended to,
	 * never cleared.
	 */
	List<String> teachday = new LinkedList<String>();
	/**
	 * Weekday codes "1".."7" for weekdays with at least one slot, kept by panduanweek.
	 */
	List<String> teachweek = new LinkedList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.teacher_detail);

		setTitle("老师详情");

		// The layout must already be set here because initView looks up views with findView.
		initView();
	}

	@Override
	public void initView() {
		super.initView();

		// The certificate label is the only view using this activity as its listener, so onClick
		// below serves only it.
		findView(R.id.tv_teacherCertificate).setOnClickListener(this);

		// teid comes from the "teacherId" intent extra and stid from the static Student.id;
		// teacherId is also kept for later collect and certificate requests.
		Map<String, String> param = signParam("getTeaCouCom");
		teacherId = getIntent().getStringExtra("teacherId");
		param.put("teid", teacherId);
		param.put("stid", Student.id);

		sendPost(" http://api.example/index.php/Home/index/index", getParams(param), "请稍候…", new RequestCallBack() {
			@Override
			public void obj(JSONObject jObj) {
				// When isStauts returns true the reply is not rendered at all, so the favourite
				// toggle stays unwired.
				if (isStauts(jObj)) {
					return;
				}
				try {
					cb_collenction = (CheckBox) findView(R.id.cb_collenction);
					// The tap reads the box before any change: checked sends a cancel, unchecked
					// sends a collect, and the box only flips in the success callback.
					findView(R.id.fl_collenction).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (cb_collenction.isChecked()) {
								cancleCollenction();
							} else {
								collectionTeacher();
							}
						}
					});

					ImageView iv_teacherHead = (ImageView) findView(R.id.iv_teacherHead);
					iv_teacherHead.setFocusable(true);
					iv_teacherHead.setFocusableInTouchMode(true);
					iv_teacherHead.requestFocus();
					JSONObject jData = jObj.getJSONObject("data");
					final JSONObject jTeacher = jData.getJSONObject("teacher");
					if (jTeacher.has("te_headurl")) {
						ImageUtil.loadCircleImage(iv_teacherHead, " http://api.example" + jTeacher.getString("te_headurl"));

					}
					if (jTeacher.has("te_schoolage")) {
						((TextView) findView(R.id.tv_teacherWorkYear)).setText("教龄" + jTeacher.getString("te_schoolage") + "年");
					}
					if (jTeacher.has("te_school")) {
						((TextView) findView(R.id.tv_teacherAddress)).setText(jTeacher.getString("te_school"));
					}
					if (jTeacher.has("te_name")) {
						((TextView) findView(R.id.tv_teacher_name)).setText(jTeacher.getString("te_name"));
					}
					// Any value other than "0" checks the box; a missing field leaves collectionId
					// null.
					if (jTeacher.has("iscollected")) {
						collectionId = jTeacher.getString("iscollected");
						if (!collectionId.equals("0")) {
							cb_collenction.setChecked(true);
						}
					}
					((TextView) findView(R.id.tv_teacher_name)).setText(jTeacher.getString("te_name"));
					// The phone row is clickable only when te_phone exists; a tap needs a login,
					// then a confirm dialog, and ACTION_CALL dials at once, which Android allows
					// only with the CALL_PHONE permission.
					if (jTeacher.has("te_phone")) {
						final String phone = jTeacher.getString("te_phone");
						findView(R.id.tv_phone).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								if (!isLogin()) {
									return;
								}
								getDialog().showCancleAndSure("提示信息", phone, "取消", "拨打").setOnClickView(R.id.btn_sure, new ClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
										startActivity(intent);
									}
								});
							}
						});
					}
					if (jTeacher.has("te_remark")) {
						String intro = jTeacher.getString("te_remark");
						// Read with getInt only when te_remark is present; a value of 2 shows the
						// certificate marker. An empty remark is replaced with a placeholder text.
						int te_unlinestatus = jTeacher.getInt("te_unlinestatus");
						if (te_unlinestatus == 2) {
							findView(R.id.v_certificate).setVisibility(View.VISIBLE);
						}
						if (intro.equals("")) {
							intro = "暂无简介";
						}
						((TextView) findView(R.id.tv_intro)).setText(intro);
					}
					// getJSONArray throws when "course" is missing, and the catch below then skips
					// the schedule and comments too. The key list names the fields paseJson2List
					// takes from each course object.
					JSONArray jCourse = jData.getJSONArray("course");
					if (jCourse.length() > 0) {
						ListView lv_course = (ListView) findView(R.id.lv_course);
						ArrayList<String> cousreKyes = new ArrayList<String>();
						cousreKyes.add("grade_name");
						cousreKyes.add("subject_name");
						cousreKyes.add("tc_price");
						cousreKyes.add("tc_id");
						cousreKyes.add("te_id");
						cousreKyes.add("tc_title");
						lv_course.setAdapter(new TeacherDetailCourseAdapter(TeacherDetaitAct.this,
																				   paseJson2List(cousreKyes,
																								 jCourse),
																				   R.layout.item_teacher_detail_course));
					}

					// te_teaching holds JSON as a string, so it is parsed a second time; each
					// element gives a "week" and a "time" string of slot digits.
					if (jTeacher.has("te_teaching")) {
						String teachTime = jTeacher.getString("te_teaching");

						GridView gv_list = (GridView) findView(R.id.gv_list);
						GridView gv_day = (GridView) findView(R.id.gv_day);
						if (!teachTime.equals("")) {
							JSONArray array = new JSONArray(teachTime);
							List<Map<String, String>> m = new ArrayList<Map<String, String>>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("week", object.getString("week"));
								map.put("time", object.getString("time"));
								m.add(map);
							}
							getData(m);
							// panduanweek runs only when some slot was found, so teachweek stays
							// empty for a teacher with no slots.
							if (teachday.size() != 0) {
								panduanweek(teachday, teachweek);
							}
						}
						// Three labels for each of seven weekdays gives 21 cells, the same count
						// as the slot codes getData can produce.
						List<String> day = new ArrayList<String>();
						for (int i = 0; i < 7; i++) {
							day.add("上午");
							day.add("下午");
							day.add("晚上");
						}
						data = new ArrayList<String>();

						data.add("星期一");
						data.add("星期二");
						data.add("星期三");
						data.add("星期四");
						data.add("星期五");
						data.add("星期六");
						data.add("星期天");
						// Both grids are built even when te_teaching is empty, in which case they
						// get empty teachday and teachweek lists.
						dayApater = new TeacherCourseDayAdatper(TeacherDetaitAct.this, day, R.layout.item_course_day, teachday);
						gv_day.setAdapter(dayApater);
						adatper = new TeacherCourseTimeAdatper(TeacherDetaitAct.this, data, R.layout.item_course_time, teachweek);
						gv_list.setAdapter(adatper);
					}
					// A missing "comment" array also throws into the catch; the keys pick each
					// comment's fields for ScoreAdapter.
					JSONArray jComments = jData.getJSONArray("comment");
					if (jComments.length() > 0) {

						ListView lv_comment = (ListView) findView(R.id.lv_comment);
						ArrayList<String> keys = new ArrayList<String>();
						keys.add("st_name");
						keys.add("tm_time");
						keys.add("tm_star");
						keys.add("tm_comment");
						keys.add("back");
						lv_comment.setAdapter(new ScoreAdapter(TeacherDetaitAct.this, paseJson2List(keys, jComments), R.layout.item_teacher_score_list));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * The weekday comes from the element's position i (0..6), not its "week" field: each '1', '2'
	 * or '3' in "time" adds code 3*i + digit. Example: i = 2 with time "13" adds "7" and "9".
	 * Other characters and elements past index 6 are ignored, and repeated digits add repeated
	 * codes.
	 */
	private void getData(List<Map<String, String>> m) {

		for (int i = 0; i < m.size(); i++) {
			for (int j = 0; j < m.get(i).get("time").length(); j++) {

				if (i == 0) {
					if (m.get(i).get("time").charAt(j) == '1') {
						teachday.add("1");
					} else if (m.get(i).get("time").charAt(j) == '2') {
						teachday.add("2");

					} else if (m.get(i).get("time").charAt(j) == '3') {
						teachday.add("3");

					}
				} else if (i == 1) {
					if (m.get(i).get("time").charAt(j) == '1') {
						teachday.add("4");
					} else if (m.get(i).get("time").charAt(j) == '2') {
						teachday.add("5");

					} else if (m.get(i).get("time").charAt(j) == '3') {
						teachday.add("6");

					}
				} else if (i == 2) {
					if (m.get(i).get("time").charAt(j) == '1') {
						teachday.add("7");
					} else if (m.get(i).get("time").charAt(j) == '2') {
						teachday.add("8");

					} else if (m.get(i).get("time").charAt(j) == '3') {
						teachday.add("9");

					}
				} else if (i == 3) {
					if (m.get(i).get("time").charAt(j) == '1') {
						teachday.add("10");
					} else if (m.get(i).get("time").charAt(j) == '2') {
						teachday.add("11");

					} else if (m.get(i).get("time").charAt(j) == '3') {
						teachday.add("12");

					}
				} else if (i == 4) {
					if (m.get(i).get("time").charAt(j) == '1') {
						teachday.add("13");
					} else if (m.get(i).get("time").charAt(j) == '2') {
						teachday.add("14");

					} else if (m.get(i).get("time").charAt(j) == '3') {
						teachday.add("15");

					}
				} else if (i == 5) {
					if (m.get(i).get("time").charAt(j) == '1') {
						teachday.add("16");
					} else if (m.get(i).get("time").charAt(j) == '2') {
						teachday.add("17");

					} else if (m.get(i).get("time").charAt(j) == '3') {
						teachday.add("18");

					}
				} else if (i == 6) {
					if (m.get(i).get("time").charAt(j) == '1') {
						teachday.add("19");
					} else if (m.get(i).get("time").charAt(j) == '2') {
						teachday.add("20");

					} else if (m.get(i).get("time").charAt(j) == '3') {
						teachday.add("21");

					}
				}
			}
		}
		Log.i("========", teachday.toString());
	}

	/**
	 * 取消收藏老师
	 */
	private void cancleCollenction() {
		// Sends the stored collectionId together with the device IMEI and User.id; an error leaves
		// the box as it was.
		Map<String, String> param = signParam("cancleCollect");
		param.put("clid", collectionId);
		param.put("imei", MyDevice.IMEI);
		param.put("workerid", User.id);
		sendPost(" http://api.example/index.php/Home/index/index", getParams(param), "请稍候…", new RequestResultCallBack() {
			@Override
			public void onSuccess(JSONObject jObj) {
				cb_collenction.setChecked(false);
			}

			@Override
			public void onError(JSONObject jObj) {
				if (isStauts(jObj)) {
					return;
				}
			}
		});

	}

	/**
	 * 收藏老师
	 */
	private void collectionTeacher() {
		// Identifies the favourite by teacher and student ids rather than by collectionId; only
		// success checks the box.
		Map<String, String> param = signParam("userCollectTea");
		param.put("teid", teacherId);
		param.put("stid", Student.id);
		param.put("imei", MyDevice.IMEI);
		param.put("workerid", User.id);
		sendPost(" http://api.example/index.php/Home/index/index", getParams(param), "请稍候…", new RequestResultCallBack() {
			@Override
			public void onSuccess(JSONObject jObj) {
				cb_collenction.setChecked(true);
			}

			@Override
			public void onError(JSONObject jObj) {
				if (isStauts(jObj)) {
					return;
				}

			}
		});

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, TeacherCertificationInfo.class);
		intent.putExtra("teid", teacherId);
		openActivity(intent);
	}

	/**
	 * For weekday k from 1 to 7, it removes k from mlist when none of codes 3k-2, 3k-1 and 3k is
	 * in list, and otherwise adds k if absent. So each weekday appears at most once. Example: list
	 * ["7","9"] adds only "3". When called from the fetch callback, adatper is still null because
	 * it is created afterwards, so no refresh happens then.
	 */
	public void panduanweek(List<String> list, List<String> mlist) {
		if (!list.contains("1") && !list.contains("2") && !list.contains("3")) {
			mlist.remove("1");
		} else {
			if (!contains(mlist, "1")) {
				mlist.add("1");
			}

		}
		if (!list.contains("4") && !list.contains("5") && !list.contains("6")) {
			mlist.remove("2");
		} else {
			if (!contains(mlist, "2")) {
				mlist.add("2");
			}
		}
		if (!list.contains("7") && !list.contains("8") && !list.contains("9")) {
			mlist.remove("3");
		} else {
			if (!contains(mlist, "3")) {
				mlist.add("3");
			}
		}
		if (!list.contains("10") && !list.contains("11") && !list.contains("12")) {
			mlist.remove("4");
		} else {
			if (!contains(mlist, "4")) {
				mlist.add("4");
			}
		}
		if (!list.contains("13") && !list.contains("14") && !list.contains("15")) {
			mlist.remove("5");
		} else {
			if (!contains(mlist, "5")) {
				mlist.add("5");
			}
		}
		if (!list.contains("16") && !list.contains("17") && !list.contains("18")) {
			mlist.remove("6");
		} else {
			if (!contains(mlist, "6")) {
				mlist.add("6");
			}
		}
		if (!list.contains("19") && !list.contains("20") && !list.contains("21")) {
			mlist.remove("7");
		} else {
			if (!contains(mlist, "7")) {
				mlist.add("7");
			}

		}
		if (adatper != null) {
			adatper.notifyDataSetChanged();
		}
	}

	/**
	 * Plain membership test used by panduanweek to avoid adding a weekday twice.
	 */
	public boolean contains(List<String> array, String source) {
		return array.contains(source);
	}
}
