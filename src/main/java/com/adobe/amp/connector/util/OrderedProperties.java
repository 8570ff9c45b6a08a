/*
 * A Properties subclass that records key insertion order in a LinkedHashSet alongside the
 * inherited table. keys, propertyNames and entrySet are served in that order. clearComments makes
 * store drop the date comment line from its output.
 */
package com.adobe.amp.connector.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Properties that keep their keys in insertion order, when enumerated and when stored.
 */
public class OrderedProperties extends java.util.Properties {

	private final Set<Object> order = new LinkedHashSet<Object>();

	private boolean withDate = true;

	@Override
	public synchronized Object put(Object key, Object value) {
		// Putting an existing key again keeps its first position, while a remove followed by a put
		// moves the key to the end.
		order.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// Enumerates a copy, so later puts and removes do not disturb an enumeration in progress.
		return Collections.enumeration(new ArrayList<Object>(order));
	}

	@Override
	public Enumeration<?> propertyNames() {
		return keys();
	}

	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
		for (Object key : order) {
			// The entries are immutable snapshots, so setValue on them throws and they do not
			// write through to the table.
			entries.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(key, get(key)));
		}
		return entries;
	}

	/**
	 * Drops the time stamp comment that store writes under the header.
	 */
	public void clearComments() {
		withDate = false;
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		super.store(buffer, comments);
		String text = buffer.toString(StandardCharsets.ISO_8859_1);
		if (!withDate) {
			List<String> lines = new ArrayList<String>(List.of(text.split("\n", -1)));
			// Properties.store writes one comment line per line of comments and then the date
			// line. The date line's index is therefore the comment line count, and 0 when comments
			// is null. For example, "a\nb" removes index 2.
			lines.remove(comments == null ? 0 : comments.split("\r\n|\r|\n", -1).length);
			text = String.join("\n", lines);
		}
		// ISO-8859-1 matches the charset used to decode the buffer, so the bytes store produced
		// are written back unchanged.
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
