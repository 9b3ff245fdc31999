/*
 * Turns server timestamps in seconds into date text through SimpleDateFormat. Input that is null
 * or not numeric is returned unchanged.
 */
package com.belvitec.teachinginhome.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 服务器时间戳（秒）转为日期文字；不是数字时原样返回
 */
public class DateUtil {

	/**
	 * @return yyyy-MM-dd HH:mm
	 */
	public static String times(String time) {
		return format(time, "yyyy-MM-dd HH:mm");
	}

	/**
	 * @return yyyy-MM-dd
	 */
	public static String times2(String time) {
		return format(time, "yyyy-MM-dd");
	}

	private static String format(String time, String pattern) {
		long seconds;
		try {
			// The catch covers NullPointerException from trim on null and NumberFormatException
			// from parsing.
			seconds = Long.parseLong(time.trim());
		} catch (RuntimeException e) {
			// null or not a number
			return time;
		}
		// Seconds are multiplied by 1000 because Date takes milliseconds. The device's default
		// time zone applies, and Locale.CHINA only sets the formatting locale.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000L));
	}
}
