// Stand-in for the WeChat SDK (legacy package com.tencent.mm.sdk): WeChat is absent on this host.
package com.tencent.mm.sdk.modelbase;

/**
 * A request the app sends to WeChat.
 */
public abstract class BaseReq {

	public abstract int getType();
}
