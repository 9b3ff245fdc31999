// Stand-in for the WeChat SDK (legacy package com.tencent.mm.sdk): WeChat is absent on this host.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {

	public static final int COMMAND_PAY_BY_WX = 5;

	private ConstantsAPI() {
	}
}
