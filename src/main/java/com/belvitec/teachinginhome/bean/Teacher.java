package com.belvitec.teachinginhome.bean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Global holder for the teacher profile. User.setData fills it only when the login data contains a
 * teacher object; otherwise the empty defaults or earlier values remain. All fields are static, so
 * the process holds one teacher profile.
 */
public class Teacher {

	public static String id = "";
	public static List<String> teachweek = new LinkedList<String>();
	public static List<String> teachday = new LinkedList<String>();
	/**
	 * Each entry maps the keys week and time; setData replaces the whole list only when the
	 * teaching text is non-empty.
	 */
	public static List<Map<String, String>> teachtime = new ArrayList<Map<String, String>>();
	public static String name = "";
	public static String sex = "";
	public static String introduce = "";
	public static String qq = "";
	public static String 	workAge = "";
	public static String 	age = "";
	public static String 	phone = "";
	public static String 	area = "";
	public static String 	head = "";
	/**
	 * Holds readable status text, not the numeric code.
	 */
	public static String 	unlinestatus = "";
	public static String 	school = "";
	public static String 	cardimg = "";
	public static String 	teachimg = "";
	public static String 	edcimg = "";
	public static String 	otherimg1 = "";
	public static String 	otherimg2 = "";
	public static String 	otherimg3 = "";

}
