/*
 * Builds insertion-ordered maps from flat key, value argument lists.
 */
package com.soldadex.sso.client.support;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapUtil {

	/**
	 * 将参数对列表转换成Map, 奇数位置为key, 偶数位置为其value
	 * @param keyAndValues
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> newMap(Object... keyAndValues) {
		Map<K, V> map = new LinkedHashMap<K, V>();
		// The i + 1 bound drops a trailing key with no value, so (a, 1, b) gives {a=1}; a repeated
		// key keeps its last value at its first position.
		for (int i = 0; i + 1 < keyAndValues.length; i += 2) {
			// The casts are unchecked, so a value of the wrong type fails only where the map is
			// later read.
			map.put((K) keyAndValues[i], (V) keyAndValues[i + 1]);
		}
		return map;
	}

	public static Map<String, Object> stringObjectMap(Object... keyAndValues) {
		return newMap(keyAndValues);
	}
}
