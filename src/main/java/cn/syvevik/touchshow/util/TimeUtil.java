/*
 * Formats the current local time. Locale.US keeps the output in English with Western digits,
 * whatever the device language.
 */
package cn.syvevik.touchshow.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	public static String getCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
