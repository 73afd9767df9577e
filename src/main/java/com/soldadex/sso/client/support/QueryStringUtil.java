/*
 * Turns a parameter map into a form-encoded query string, which HttpUtil appends to URLs and
 * Request sends as a POST body.
 */
package com.soldadex.sso.client.support;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class QueryStringUtil {

	/**
	 * 将参数Map转换成URL编码(UTF-8)的查询串, 数组值的每个元素各成一对, null值略去
	 * @param map
	 * @return
	 */
	public static String mapToQueryString(Map<String, ?> map) {
		StringBuilder queryString = new StringBuilder();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			// Object arrays expand to one pair each, so {id=[1, 2]} gives id=1&id=2; a primitive
			// array is not an Object[] and counts as one value.
			Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			for (Object v : values) {
				if (null == v) {
					continue;
				}
				// The ampersand goes only before the second and later pairs, so skipped nulls
				// leave no stray separators.
				if (queryString.length() > 0) {
					queryString.append('&');
				}
				queryString.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(v)));
			}
		}
		return queryString.toString();
	}

	private static String encode(String text) {
		try {
			// URLEncoder writes a space as + and percent-encodes other reserved characters, in
			// both keys and values.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
