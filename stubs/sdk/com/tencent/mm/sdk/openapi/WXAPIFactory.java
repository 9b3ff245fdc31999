// Stand-in for the WeChat SDK (legacy package com.tencent.mm.sdk): WeChat is absent on this host.
// WeChat cannot be installed here, so the API answers as it does on a phone without WeChat:
// nothing registers and nothing is sent. A pay result reaches the app's entry activity as an
// intent with the int extras "wx_command_type" (5 = pay) and "wx_err_code" (0 = paid) and the
// String extra "wx_err_str", which is where WeChat would put them.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	/** The app id last handed to registerApp: what WeChat would have been told (read by tests). */
	public static String registeredAppId;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new AbsentWXAPI();
	}

	/** The API of a phone on which WeChat is not installed. */
	private static class AbsentWXAPI implements IWXAPI {

		private static final String EXTRA_COMMAND_TYPE = "wx_command_type";
		private static final String EXTRA_ERR_CODE = "wx_err_code";
		private static final String EXTRA_ERR_STR = "wx_err_str";

		@Override
		public boolean registerApp(String appId) {
			registeredAppId = appId;
			return false;
		}

		@Override
		public int getWXAppSupportAPI() {
			return 0;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			handler.onResp(resp);
			return true;
		}
	}
}
