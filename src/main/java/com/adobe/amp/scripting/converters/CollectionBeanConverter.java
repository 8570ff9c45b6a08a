/*
 * Converts a Nashorn script array into an ArrayList of elements of the class given at
 * construction, returning null for anything that is not a script array. Elements go through the
 * factory converter for that class, except primitive and String elements, which are cast as read.
 */
package com.adobe.amp.scripting.converters;

import com.adobe.amp.scripting.ScriptConverterFactory;
import com.adobe.amp.scripting.ScriptToObjectConverter;

import java.util.ArrayList;
import java.util.Collection;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class CollectionBeanConverter<E> implements ScriptToObjectConverter<Collection<E>> {

	private Class<E> clsType;

	public CollectionBeanConverter(Class<E> clsType) {
		this.clsType = clsType;
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#convert(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<E> convert(Object obj) throws Exception {
		if (obj instanceof ScriptObjectMirror && ((ScriptObjectMirror) obj).isArray()) {
			ScriptObjectMirror som = (ScriptObjectMirror) obj;
			Collection<E> collection = new ArrayList<>();
			ScriptToObjectConverter<E> converter = (!clsType.isPrimitive() && clsType != String.class) ? ScriptConverterFactory.get().<E>getConverter(clsType) : null;
			// Indices are walked from 0 while a slot exists, so the list grows by one element per
			// slot read.
			for (int i = 0; som.hasSlot(i); i++) {
				if (converter == null) {
					collection.add((E) som.getSlot(i));
				}
				else {
					collection.add(converter.convert(som.getSlot(i)));
				}
			}
			return collection;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#getRepresentedClass()
	 */
	@Override
	public Class<Collection<E>> getRepresentedClass() {
		return null;
	}

}
