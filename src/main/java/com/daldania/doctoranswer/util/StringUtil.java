/*
 * Null-safe checks for empty, blank and minimum-length strings.
 */
package com.daldania.doctoranswer.util;

/**
 * 字符串判断工具
 */
public class StringUtil {

	// null 或 "" 为空
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	// null、"" 或只含空格为空白
	public static boolean isBlank(String s) {
		// trim strips every character up to U+0020, so tabs and newlines also count as blank.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	// 字数是否已达到 n 个
	public static boolean isEnough(String s, int n) {
		// Counts UTF-16 chars, and null is never enough; for example, "你好" with n 2 returns true.
		return s != null && s.length() >= n;
	}
}
