/*
 * isBlank treats null and whitespace-only strings alike; isEquals counts two nulls as equal.
 */
package cn.syvevik.touchshow.util;

public class StringUtil {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEquals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
