package com.belvitec.teachinginhome.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global session state plus the parser that fills it, Student and Teacher from a login response.
 * setData reads data.base for account fields, data.student for the student profile, and
 * data.teacher when present. Parsing runs in order under one catch, so a missing or mistyped key
 * stops it at that point: earlier fields keep their new values and later ones keep their old
 * values.
 */
public class User {
	public static String id = "";
	public static String DATA = "";
	public static String money = "";
	public static String msgNum = "0";

	/** 是否微信支付 */
	public static boolean WECHAT = false;
	public static String bankCard;
	
	public static String bank;
	public static String bankName;
	
	/**
	 * Set from u_degree equal to 1; any other degree gives false.
	 */
	public static boolean isTeacher = false;
	/** 申请教员状态 */
	public static int applyTeacherStatus = 0;
	
	public static void setData(JSONObject jObj) {
		try {
			JSONObject jData = jObj.getJSONObject("data");
			JSONObject jBase = jData.getJSONObject("base");
			// msgCount is read from data itself, while the account fields come from data.base.
			msgNum = jData.getString("msgCount");
			id = jBase.getString("u_id");
			money = jBase.getString("u_account");
			bankCard = jBase.getString("u_bankcard");
			isTeacher = jBase.getInt("u_degree") == 1;
			applyTeacherStatus = jBase.getInt("u_teastatus");
			bank = jBase.getString("u_bank");
			bankName = jBase.getString("u_bankname");
			JSONObject jStudent = jData.getJSONObject("student");
			Student.id = jStudent.getString("st_id");
			Student.name =  jStudent.getString("st_name");
			// Sex code 0 becomes 女 and any other number becomes 男.
			Student.sex =  jStudent.getInt("st_sex") == 0? "女" : "男";
			Student.school =  jStudent.getString("st_school");
			// The relative head path is appended to the fixed host prefix.
			Student.headurl =  " http://app.example" + jStudent.getString("st_headurl") ;
			Student.grade =  jStudent.getString("grade_name") ;
			Student.phone =  jStudent.getString("st_phone") ;
			Student.area =  jStudent.getString("a_name") ;
			Student.age =  jStudent.getString("st_age") ;
			// Teacher fields change only when the response has a teacher object.
			if (jData.has("teacher")) {
				JSONObject jTeacher = jData.getJSONObject("teacher");
				Teacher.id = jTeacher.getString("te_id");
				String teachTime = jTeacher.getString("te_teaching");
				// te_teaching is JSON array text; e.g. [{week:1, time:8:00}] becomes one map with
				// week 1 and time 8:00. Empty text keeps the previous list.
				if (!teachTime.equals("")) {
					JSONArray array = new JSONArray(teachTime);
					List<Map<String, String>> timeList = new ArrayList<Map<String, String>>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("week", object.getString("week"));
						map.put("time", object.getString("time"));
						timeList.add(map);
					} Teacher.teachtime = timeList;
				}
				Teacher.sex =  jTeacher.getInt("te_sex") == 0? "女" : "男";
				Teacher.age =  jTeacher.getString("te_age") ;
				Teacher.introduce =  jTeacher.getString("te_remark") ;
				Teacher.name =  jTeacher.getString("te_name") ;
				Teacher.qq =  jTeacher.getString("te_qq") ;
				Teacher.workAge =  jTeacher.getString("te_schoolage") ;
				Teacher.phone =  jTeacher.getString("te_phone") ;
				Teacher.area =  jTeacher.getString("a_name") ;
				// The head is updated only for a non-empty path, so an empty one keeps the earlier
				// value.
				if (!TextUtils.isEmpty(jTeacher.getString("te_headurl"))) {
					Teacher.head = " http://app.example" + jTeacher.getString("te_headurl");
				}
				Teacher.school =  jTeacher.getString("te_school") ;
				// Codes 0 to 3 map to not-applied, applying, succeeded and failed texts; any other
				// code keeps the previous text.
				if (jTeacher.getInt("te_unlinestatus") == 0) {
					Teacher.unlinestatus =  "未申请" ;
				} else if (jTeacher.getInt("te_unlinestatus") == 1) {
					Teacher.unlinestatus =  "申请中" ;
				} else if (jTeacher.getInt("te_unlinestatus") == 2) {
					Teacher.unlinestatus =  "申请成功" ;
				} else if (jTeacher.getInt("te_unlinestatus") == 3) {
					Teacher.unlinestatus =  "申请失败" ;
				}
			}
		} catch (JSONException e) {
			// The error is printed and not rethrown; setData returns nothing that signals where
			// parsing stopped.
			e.printStackTrace();
		}
	}
}
