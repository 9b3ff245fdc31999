/*
 * String checks and masking: a mainland-style mobile number pattern, and a card number reduced to
 * its last four characters.
 */
package com.belvitec.teachinginhome.util;

import android.text.TextUtils;

public class StrUtil {

	/**
	 * 是否为手机号：11位，1开头，第二位3-9
	 */
	public static boolean isMobileNo(String mobiles) {
		if (TextUtils.isEmpty(mobiles))
			return false;
		// matches() must cover the whole string, so any extra character such as a space fails.
		return mobiles.matches("1[3-9]\\d{9}");
	}

	/**
	 * 银行卡号只显示后四位，如"**** **** **** 1234"
	 */
	public static String showBankCard(String card) {
		if (card == null)
			return "";
		card = card.trim();
		// Card text of four characters or fewer is returned trimmed but unmasked.
		if (card.length() <= 4)
			return card;
		return "**** **** **** " + card.substring(card.length() - 4);
	}
}
