/*
 * Reads named properties from a script object mirror, with type and value checks. Each failed
 * check throws an IllegalArgumentException whose message starts with the key. Only an Integer
 * counts as an integer, so a value of any other class, such as Double, is rejected.
 */
package com.adobe.amp.scripting;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class ScriptObjectMirrorArgs {

	private ScriptObjectMirror objMirror;

	public ScriptObjectMirrorArgs(ScriptObjectMirror objMirror) {
		super();
		this.objMirror = objMirror;
	}

	public String getNonEmptyValue(Object key) {
		Object value = objMirror.get(key);
		if (value == null) {
			throw new IllegalArgumentException(key + " must not be null");
		} else if (!(value instanceof String)) {
			throw new IllegalArgumentException(key + " must be a string");
		} else {
			String strValue = (String) value;
			// A whitespace-only value such as "  " counts as empty and is rejected, but a valid
			// value is returned untrimmed.
			if (strValue.trim().isEmpty()) {
				throw new IllegalArgumentException(key + " must not be empty");
			} else {
				return strValue;
			}
		}
	}

	public String getNonEmptyValue(Object key, String defaultValue) {
		Object value = objMirror.get(key);
		// A missing or blank value falls back to the default, but a non-string value still throws.
		if (value == null) {
			return defaultValue;
		} else if (!(value instanceof String)) {
			throw new IllegalArgumentException(key + " must be a string");
		} else {
			String strValue = (String) value;
			if (strValue.trim().isEmpty()) {
				return defaultValue;
			} else {
				return strValue;
			}
		}
	}

	public int getPositiveInteger(Object key, int defaultValue) {
		Object value = objMirror.get(key);
		if (value == null) {
			return defaultValue;
		} else if (!(value instanceof Integer)) {
			throw new IllegalArgumentException(key + " must be an integer");
		} else {
			int intValue = ((Integer) value).intValue();
			// Zero passes the check; for example, 0 returns 0, while -1 throws.
			if (intValue < 0) {
				throw new IllegalArgumentException(key + " must be a postive integer");
			} else {
				return intValue;
			}
		}
	}

	/**
	 * Accepts any int, including negatives, and falls back to the default only when the value is
	 * missing.
	 */
	public int getInteger(Object key, int defaultValue) {
		Object value = objMirror.get(key);
		if (value == null) {
			return defaultValue;
		} else if (!(value instanceof Integer)) {
			throw new IllegalArgumentException(key + " must be an integer");
		} else {
			int intValue = ((Integer) value).intValue();
			return intValue;
		}
	}

}
