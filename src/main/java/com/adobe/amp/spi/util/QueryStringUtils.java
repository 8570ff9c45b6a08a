package com.adobe.amp.spi.util;

import io.undertow.util.QueryParameterUtils;

import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class QueryStringUtils {

	private QueryStringUtils() {
	}

	/**
	 * Splits a raw query string into its parameters, URL-decoded as UTF-8. A parameter given more
	 * than once keeps its values in order. Null or empty gives an empty map.
	 */
	public static Map<String, Deque<String>> parseQueryString(String queryString) {
		if (queryString == null) {
			return new HashMap<>();
		}
		return QueryParameterUtils.parseQueryString(queryString, "UTF-8");
	}
}
