/*
 * Null-tolerant string check: a blank string such as " " still counts as not empty.
 */
package com.dornemex.infrastructure.utils;

/**
 * 字符串工具
 */
public abstract class StringUtils {

	/**
	 * 非null且非空串
	 */
	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}
}
