/*
 * Converts a single script value into an instance of its represented class.
 */
package com.adobe.amp.scripting;

public interface ScriptToObjectConverter<T> {
	public T convert(Object value) throws Exception;
	public Class<T> getRepresentedClass();
}
