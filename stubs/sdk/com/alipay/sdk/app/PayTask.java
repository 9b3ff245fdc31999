// Stand-in for the Alipay SDK's payment task: the Alipay client is absent on this host, so every
// payment ends unpaid, as when the user leaves the payment.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static final String RESULT_UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";

	public PayTask(Activity activity) {
	}

	/**
	 * Pays the given order; blocks, so call it off the main thread. Answers the result string
	 * "resultStatus={..};memo={..};result={..}".
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		return RESULT_UNPAID;
	}
}
