/*
 * Runs a payment through the SDK's PayTask and reports the outcome on the main thread. pay builds
 * an order string, calls the blocking PayTask.pay on a new thread, and posts the raw result to
 * mHandler. The handler extracts resultStatus and then calls the subclass's onSuccess or shows an
 * error toast. Subclasses only implement onSuccess.
 */
package com.belvitec.teachinginhome.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.belvitec.teachinginhome.dialog.MyToast;

/**
 * 支付宝支付，支付成功时回调 onSuccess()
 */
public abstract class PayUtil {

	private static final int SDK_PAY_FLAG = 1;

	private Activity mActivity;

	public PayUtil(Activity activity) {
		mActivity = activity;
	}

	/** 支付成功，在主线程回调 */
	public abstract void onSuccess();

	/**
	 * Bound to the main looper, so onSuccess and the toasts run on the UI thread whichever thread
	 * called pay.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SDK_PAY_FLAG) {
				// A null result or a missing resultStatus gives null here, which lands in the
				// failure branch.
				String resultStatus = getValue((String) msg.obj, "resultStatus");
				if ("9000".equals(resultStatus)) {
					onSuccess();
				} else if ("8000".equals(resultStatus)) {
					// 结果以服务器的异步通知为准
					MyToast.showError("支付结果确认中");
				} else {
					MyToast.showError("支付失败");
				}
			}
		}
	};

	/**
	 * 发起支付
	 *
	 * @param orderNo 订单号
	 * @param subject 商品名称
	 * @param body 商品详情
	 * @param price 金额
	 * @param notifyUrl 服务器异步通知地址
	 */
	public void pay(String orderNo, String subject, String body, String price, String notifyUrl) {
		final String orderInfo = getOrderInfo(orderNo, subject, body, price, notifyUrl);
		// PayTask.pay blocks until the payment flow returns, so it cannot run on the main thread.
		new Thread() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(mActivity);
				String result = alipay.pay(orderInfo, true);
				Message msg = Message.obtain();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/** 订单信息，未签名(这里没有商户私钥) */
	private String getOrderInfo(String orderNo, String subject, String body, String price, String notifyUrl) {
		// Each value is wrapped in double quotes and the pairs are joined with &, as in
		// out_trade_no="…"&subject="…". Values are inserted as given, with no escaping.
		String orderInfo = "out_trade_no=" + "\"" + orderNo + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&notify_url=" + "\"" + notifyUrl + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		return orderInfo;
	}

	/** 从 "resultStatus={9000};memo={...};result={...}" 中取出 key 的值 */
	private String getValue(String result, String key) {
		if (result == null) {
			return null;
		}
		// Example: for "resultStatus={9000};memo={};result={}" with key "resultStatus", the first
		// item matches, and substring(14, length - 1) strips "resultStatus={" and "}", leaving
		// "9000".
		for (String item : result.split(";")) {
			if (item.startsWith(key + "={") && item.endsWith("}")) {
				return item.substring(key.length() + 2, item.length() - 1);
			}
		}
		return null;
	}
}
