package com.belvitec.teachinginhome.bean;

/**
 * Global holder for the signed-in student's profile as strings; it is filled by User.setData and
 * empty until then.
 */
public class Student {
	public static String 	id = "";
	public static String 	age = "";
	public static String 	name = "";
	public static String 	sex = "";
	public static String 	school = "";
	public static String 	grade = "";
	public static String 	phone = "";
	public static String 	area = "";
	public static String 	headurl = "";

}
