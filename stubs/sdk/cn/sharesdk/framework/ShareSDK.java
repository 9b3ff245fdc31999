// Stand-in for ShareSDK (2.x API): the WeChat client is absent on this host, so sharing ends in onError.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	private ShareSDK() {
	}

	/** Nothing to set up without the platform clients. */
	public static void initSDK(Context context) {
	}

	/** The platform with the given NAME, or null for a platform this stand-in lacks. */
	public static Platform getPlatform(Context context, String name) {
		if (Wechat.NAME.equals(name)) {
			return new Wechat(context);
		} else if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments(context);
		}
		return null;
	}
}
