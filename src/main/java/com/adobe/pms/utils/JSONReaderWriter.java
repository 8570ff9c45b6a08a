/*
 * Thin JSON bridge over the shared JSONConverter: serialize delegates directly, and deserialize
 * uses its mapper but rethrows read failures unchecked, so callers need no throws clause.
 */
package com.adobe.pms.utils;

import com.adobe.pms.es.client.JSONConverter;

import java.io.IOException;
import java.io.UncheckedIOException;

public class JSONReaderWriter {

	private JSONReaderWriter() {
	}

	public static String serialize(Object object) {
		return JSONConverter.INSTANCE.toJsonString(object);
	}

	public static <T> T deserialize(String json, Class<T> type) {
		try {
			return JSONConverter.INSTANCE.getMapper().readValue(json, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
