/*
 * isEmpty treats null and the zero-length string alike, while a string of blanks counts as
 * content.
 */
package cn.mirero.processor;

/**
 * 字符串工具
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
