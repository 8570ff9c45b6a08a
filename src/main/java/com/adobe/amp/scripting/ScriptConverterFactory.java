/*
 * A single shared instance caches the converters that turn script values into Java objects, kept
 * in three maps keyed by class: plain types, array types and collection element types. Plain
 * lookups start from the fixed set in Converters and fall back to a bean converter that is created
 * and cached on first use. Array and collection converters are likewise created the first time a
 * class is requested. All lookup methods synchronize on the singleton, so the caches are filled
 * under one lock.
 */
package com.adobe.amp.scripting;

import com.adobe.amp.scripting.converters.ArrayBeanConverter;
import com.adobe.amp.scripting.converters.CollectionBeanConverter;
import com.adobe.amp.scripting.converters.Converters;
import com.adobe.amp.scripting.converters.WellManagedBeanConverter;

import java.util.HashMap;
import java.util.Map;

public class ScriptConverterFactory {
	
	Map<Class<?>,ScriptToObjectConverter> converters = new HashMap<Class<?>,ScriptToObjectConverter>();
	Map<Class<?>,ScriptToObjectConverter> arrayConverters = new HashMap<Class<?>,ScriptToObjectConverter>();
	Map<Class<?>,ScriptToObjectConverter> collectionConverters = new HashMap<Class<?>,ScriptToObjectConverter>();
	/**
	 * Created when the class loads, so get() never returns null and needs no locking.
	 */
	private final static ScriptConverterFactory that = new ScriptConverterFactory();
	
	private ScriptConverterFactory() {
		converters.putAll(Converters.getConverters());
	}
	
	public final static  ScriptConverterFactory get() {
		return that;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T convert(Class<T> cls, Object value) throws Exception {
		// Array classes go to the array cache; for example, String[].class is served by an
		// ArrayBeanConverter keyed by String[].class.
		if (cls.isArray()) {
			return convertArray(cls,value);
		} else
			return  getConverter(cls).convert(value);
	}

	@SuppressWarnings("unchecked")
	public <T> T convertArray(Class<T> cls, Object value) throws Exception {
		return  getArrayConverter(cls).convert(value);
	}


	@SuppressWarnings("unchecked")
	public <T> T convertCollection(Class<T> collectionType, Object value) throws Exception {
		// Keyed by the class passed in; ScriptServiceImpl passes the generic element type of a
		// collection return type here.
		return  getCollectionConverter(collectionType).convert(value);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> ScriptToObjectConverter<T> getConverter(Class<T> cls) {
		ScriptToObjectConverter<T> converter = (ScriptToObjectConverter<T>) converters.get(cls);
		if (converter == null) {
			// A class with no registered converter gets a WellManagedBeanConverter, which is
			// stored in converters so that later calls find it directly.
			return getBeanConverter(cls);
		}
		return converter;
	}
	
    private synchronized <T> ScriptToObjectConverter<T> getBeanConverter(Class<T> cls) {
        // Checked again because this method is also the path that inserts the entry, which keeps
        // one converter per class.
        ScriptToObjectConverter<T> converter = (ScriptToObjectConverter<T>) converters.get(cls);
        if (converter == null) {
            converter = new WellManagedBeanConverter<T>(cls);
            converters.put(cls, converter);
        }
        return converter;
    }

	@SuppressWarnings("unchecked")
	public synchronized <T> ScriptToObjectConverter<T> getArrayConverter(Class<T> cls) {
		ScriptToObjectConverter<T> converter = (ScriptToObjectConverter<T>) arrayConverters.get(cls);
		if(converter == null) {
			synchronized(this) { 
				converter = (ScriptToObjectConverter<T>) arrayConverters.get(cls);
				if (converter == null) {
					converter = new ArrayBeanConverter(cls);
					arrayConverters.put(cls, converter);
				}
			}
		}
		return converter;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized <T> ScriptToObjectConverter<T> getCollectionConverter(Class<T> cls) {
		ScriptToObjectConverter<T> converter = (ScriptToObjectConverter<T>) collectionConverters.get(cls);
		if(converter == null) {
			synchronized(this) { 
				converter = (ScriptToObjectConverter<T>) collectionConverters.get(cls);
				if (converter == null) {
					converter = new CollectionBeanConverter(cls);
					collectionConverters.put(cls, converter);
				}
			}
		}
		return converter;
	}

}
