/*
 * Argument guards that throw AssertNotNullException for null, or AssertNotEmptyException for a
 * null or zero-length string, each carrying the given message.
 */
package com.soldadex.sso.client.support;

import com.soldadex.sso.client.support.exception.AssertNotEmptyException;
import com.soldadex.sso.client.support.exception.AssertNotNullException;

public class Assert {

	/**
	 * 断言参数value不能为空
	 * 
	 * @param value
	 * @param message
	 */
	public static void notNull(Object value, String message) {
		if (null == value) {
			throw new AssertNotNullException(message);
		}
	}

	/**
	 * 断言参数value不能为null或空字符串
	 * @param value
	 * @param message
	 */
	public static void notEmpty(String value, String message) {
		// Whitespace-only strings pass, since only length zero is checked.
		if (null == value || value.isEmpty()) {
			throw new AssertNotEmptyException(message);
		}
	}

}
