/*
 * Starts a WeChat payment: each constructor builds the API for Constants.APP_ID, keeps the context
 * as its activity and calls pay at once, which shows a notice through that activity's dialog when
 * WeChat can't pay, else sends the PayReq.
 */
package com.belvitec.teachinginhome.wxapi;

import android.content.Context;

import cn.melsavel.net.BaseHttpActivity;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WxPayUtil {
	BaseHttpActivity act;
	PayReq req;
	private IWXAPI api;

	public WxPayUtil(Context ctx, PayReq req) {
		api = WXAPIFactory.createWXAPI(ctx, Constants.APP_ID);
		// Throws ClassCastException unless the context is a BaseHttpActivity.
		act = (BaseHttpActivity) ctx;
		this.req = req;
		pay();
	}

	public WxPayUtil(Context ctx) {
		api = WXAPIFactory.createWXAPI(ctx, Constants.APP_ID);
		act = (BaseHttpActivity) ctx;
		pay();
	}

	/**
	 * 微信支付
	 */
	public void pay() {
		// 570425345: lowest WeChat API level that supports payment
		boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
		if (!isPaySupported) {
			act.getDialog().showLoading("未安装微信或微信版本过低,请先下载安装");
		} else {
			if (req != null) {
				api.sendReq(req);
			} else {
				getData();
			}
		}
	}

	private void getData() {

	}
}
