/*
 * Receives a payment result: onCreate and onNewIntent both hand the launching Intent to
 * api.handleIntent, which calls back onReq or onResp on this activity.
 */
package com.belvitec.teachinginhome.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.melsavel.App;

import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.bean.Action;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果，支付成功时广播 Action.WECHATTOPUP
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current when a running instance is reused, and the api built
		// in onCreate handles the new Intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a pay response with errCode 0 sends the Action.WECHATTOPUP Intent, but every
		// response then finishes the screen.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == 0) {
			App.sendMsg(new Intent(Action.WECHATTOPUP));
		}
		finish();
	}
}
