/*
 * Holds the WeChat open platform app id shared by registration and payment code.
 */
package com.belvitec.teachinginhome.wxapi;

public class Constants {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID"; // 开放平台appid
}
