/*
 * Null-safe string checks: null and zero-length both count as empty, and contains is false when
 * either argument is null.
 */
package com.dm.cas.client.util;

/**
 * 字符串处理
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean contains(String str, String searchStr) {
		return str != null && searchStr != null && str.contains(searchStr);
	}
}
