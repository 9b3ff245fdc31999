package com.belvitec.teachinginhome.bean;

/**
 * Shared action names that identify in-app events, such as a completed top-up or changed profile
 * details.
 */
public class Action {
	
	/** 账号充值成功 */
	public static String WECHATTOPUP = "action.wechattopup";
	
	/** 更换个人中心头像 */
	public static String MEFRAGMENTIMG = "action.mefragmentimg";
	
	/** 更换个人信息或老师信息 */
	public static String CHANGEMSG = "action.changemsg";
	public static String RETURNMSG = "action.returnmsg";

}
