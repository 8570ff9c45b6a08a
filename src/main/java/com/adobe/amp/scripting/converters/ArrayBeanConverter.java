/*
 * Converts a Nashorn script array into a typed Java array whose element class is fixed at
 * construction. Each element goes through the factory converter for that class, except primitive
 * and String elements, which are cast as read; input that is not a script array yields null.
 */
package com.adobe.amp.scripting.converters;

import com.adobe.amp.scripting.ScriptConverterFactory;
import com.adobe.amp.scripting.ScriptToObjectConverter;

import java.lang.reflect.Array;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * This class will convert a javascript array member to an array of Java objects.
 * 
 */
public class ArrayBeanConverter<T> implements ScriptToObjectConverter<T[]> {

	private Class<T> clsType;

	public ArrayBeanConverter(Class<T> clsType) {
		this.clsType = clsType;
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#convert(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T[] convert(Object obj) throws Exception {
		if (obj instanceof ScriptObjectMirror && ((ScriptObjectMirror) obj).isArray()) {
			ScriptObjectMirror som = (ScriptObjectMirror) obj;
			// own keys include the non-enumerable "length" property
			T[] array = (T[]) Array.newInstance(clsType, som.getOwnKeys(true).length-1);
			// Primitive and String elements need no conversion, so no converter is fetched and a
			// null converter selects the direct-cast path in the loop.
			ScriptToObjectConverter<T> converter = (!clsType.isPrimitive() && clsType != String.class) ? ScriptConverterFactory.get().getConverter(clsType) : null;
			// Reading runs from index 0 while a slot exists; e.g. a three-element array has four
			// own keys including length, giving an array of size 3 filled at indices 0 to 2.
			for (int i = 0; som.hasSlot(i); i++) {
				if (converter == null) {
					array[i] = (T) som.getSlot(i);
				}
				else {
					array[i] = converter.convert(som.getSlot(i));
				}
			}
			return array;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#getRepresentedClass()
	 */
	@Override
	public Class<T[]> getRepresentedClass() {
		return null;
	}

}
