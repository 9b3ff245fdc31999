// Stand-in for the WeChat SDK (legacy package com.tencent.mm.sdk): WeChat is absent on this host.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The result of a payment, handed to IWXAPIEventHandler.onResp.
 */
public class PayResp extends BaseResp {

	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}
}
