// Stand-in for the WeChat SDK (legacy package com.tencent.mm.sdk): WeChat is absent on this host.
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer to a request; errCode 0 means success.
 */
public abstract class BaseResp {

	public int errCode;
	public String errStr;

	public abstract int getType();
}
