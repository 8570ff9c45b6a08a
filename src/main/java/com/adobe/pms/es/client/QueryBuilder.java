/*
 * Builds search-template request bodies. _getQuery pairs names with values in order under params,
 * next to the template id, and serializes the result with JSONConverter. getQuery and
 * getGenericUrlQuery are front ends: one takes string values, the other a GenericUrlRequest's time
 * range, db and gc. The instance methods find template files under PMS_HOME/config/es.
 */
package com.adobe.pms.es.client;

import com.adobe.pms.bean.GenericUrlRequest;
import com.adobe.pms.config.Constants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the bodies that run the stored search templates: {"id": template, "params": {...}}.
 */
public class QueryBuilder {

	public QueryBuilder() {
	}

	/** File names (name.json) of the search templates in ClientConstants.TEMPLATES. */
	public List<String> getSearchQueryTemplateNames() {
		// Try-with-resources closes the directory stream. Names are sorted because Files.list
		// gives no fixed order.
		try (Stream<Path> files = Files.list(getPath(ClientConstants.TEMPLATES))) {
			return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json")).sorted()
					.collect(Collectors.toList());
		} catch (IOException e) {
			// A missing or unreadable folder surfaces as an unchecked exception.
			throw new UncheckedIOException(e);
		}
	}

	public Path getPath(String fileName) {
		// For TEMPLATES this resolves to PMS_HOME/config/es/config/search_templates.
		return Paths.get(Constants.PMS_HOME, "config", "es", fileName);
	}

	public static String getQuery(String template, List<String> names, List<String> values) {
		return _getQuery(template, names, new ArrayList<Object>(values));
	}

	public static String _getQuery(String template, List<String> names, List<Object> values) {
		Map<String, Object> params = new LinkedHashMap<>();
		// names and values must line up: fewer values throws IndexOutOfBoundsException, and extra
		// values are ignored. For example, names [a, b], values [1, "x"] and template t give
		// {"id":"t","params":{"a":1,"b":"x"}}.
		for (int i = 0; i < names.size(); i++) {
			params.put(names.get(i), values.get(i));
		}
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("id", template);
		query.put("params", params);
		return JSONConverter.INSTANCE.toJsonString(query);
	}

	public static String getGenericUrlQuery(String template, GenericUrlRequest request) {
		return _getQuery(template, Arrays.asList("min_time", "max_time", "db", "gc"),
				Arrays.asList(request.getMinTime(), request.getMaxTime(), request.getDb(), request.getGc()));
	}
}
