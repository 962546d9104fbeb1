/*
 * Turns any object into JSON text through one shared Jackson ObjectMapper, and rethrows Jackson's
 * checked processing error as an unchecked IllegalArgumentException.
 */
package com.dornemex.infrastructure.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json工具（Jackson）
 */
public abstract class JsonUtils {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * 对象转json字符串
	 */
	public static String objectToJsonString(Object obj) {
		try {
			return OBJECT_MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("对象转json错误", e);
		}
	}
}
