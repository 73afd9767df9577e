/*
 * Static helpers over fastjson's JSON class for turning maps, lists and objects into JSON and
 * back. The map and list readers return null for null input and wrap any parse failure in a
 * RuntimeException.
 */
package com.soldadex.sso.client.support;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonUtil {

	/**
	 * 将输入参数对的列表转换成Map对象，并将Map对象转成JSON字符串
	 * 
	 * @param keyAndValues
	 *            可变字符串参数列表,奇数元素将作为keyList,偶数列表作为valueList
	 * @return
	 */
	public static String mapJson(Object... keyAndValues) {
		return javaObjectToJsonString(MapUtil.newMap(keyAndValues));
	}
	
	/**
	 * 将json字符串转换成Map
	 * 
	 * @param jsonString
	 * @return
	 */
	public static Map<String, Object> jsonStringToMap(String jsonString) {
		if (null == jsonString) {
			return null;
		}
		try {
			// Parses into a HashMap; the cast is unchecked, so the value types are whatever the
			// parser produced.
			return (Map<String, Object>) getJsonStringToObject(jsonString, HashMap.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * 将json字符串转换成指定类型的Java对象
	 * 
	 * @param jsonString
	 * @param clazz
	 * @return
	 */
	public static Object getJsonStringToObject(String jsonString,Class<?> clazz) {
		return JSON.parseObject(jsonString,clazz);
	}

	
	public static String javaObjectToJsonString(Object result){
		// Null gives null rather than the JSON text "null".
		return null == result ? null : JSON.toJSONString(result);
	}
	
	/**
	 * 将json字符串转换成List
	 * 
	 * @param jsonString
	 * @return
	 */
	public static List jsonStringToList(String jsonString) {
		if (null == jsonString) {
			return null;
		}
		try {
			// Returns a raw ArrayList; its elements are whatever the parser produced for each JSON
			// value.
			return (List) getJsonStringToObject(jsonString, ArrayList.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
