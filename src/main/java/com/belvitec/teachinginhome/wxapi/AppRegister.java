/*
 * Registers Constants.APP_ID with the WeChat SDK each time this receiver gets a broadcast,
 * whatever the intent holds; the intent itself is never read.
 */
package com.belvitec.teachinginhome.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 将该app注册到微信
		WXAPIFactory.createWXAPI(context, null).registerApp(Constants.APP_ID);
	}
}
