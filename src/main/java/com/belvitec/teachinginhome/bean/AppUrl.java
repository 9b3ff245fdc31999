/*
 * Holds URL string constants, each joining the shared IP_HEAD prefix with a fixed index.php route.
 */
package com.belvitec.teachinginhome.bean;

/**
 * 存放应用程序的Url
 */
public class AppUrl {
	/** 图片头*/
	public static final String IP_HEAD = " http://app.example";
	/**
	 * Built from IP_HEAD, so changing that prefix changes every URL here.
	 */
	public static final String IP = IP_HEAD + "/index.php/Home/index/index";
	
	public static final String IP_AGREEMENT = IP_HEAD + "/index.php/Home/web/agree";
	
	public static final String IP_ABOUT = IP_HEAD + "/index.php/Home/Web/about";

}
