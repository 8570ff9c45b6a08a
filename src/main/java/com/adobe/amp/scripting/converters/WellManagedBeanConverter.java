/*
 * Populates a new instance of a bean class from a script object by matching its keys,
 * case-insensitively, against the class's writable properties. The constructor introspects the
 * class once and caches, per lowercased property name, the setter's parameter type and, when a
 * same-named field is parameterized, its first type argument. convert passes primitive and String
 * values straight to the setter, sends collections with a known element type through the factory's
 * collection conversion, and routes every other property through the factory converter for the
 * setter's type.
 */
package com.adobe.amp.scripting.converters;

import com.adobe.amp.scripting.ScriptConverterFactory;
import com.adobe.amp.scripting.ScriptToObjectConverter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * A Java Bean Converter for classes that have no registered Converter.
 * Given a JavaScript Bean and a Java Class, try and match-up the beans submembers to
 * the java class's writable properties.
 */
public class WellManagedBeanConverter<T> implements ScriptToObjectConverter<T> {

	private Class<T> clsType;

	/**
	 * Setter metadata for one writable property; subType stays null unless a field with the
	 * property's name is declared on the class itself and its generic type is parameterized.
	 */
	static class BeanPropertyInfo {
		Class<?> fieldType;
		Class<?> subType;
		PropertyDescriptor descriptor;

		private BeanPropertyInfo(PropertyDescriptor propertyDescriptor, Class<?> declaringClass) {
			this.descriptor = propertyDescriptor;
			// The setter's single parameter, not the field, decides fieldType, so conversion
			// targets what the setter accepts.
			this.fieldType = propertyDescriptor.getWriteMethod().getParameterTypes()[0];
			Field declaredField;
			try {
				declaredField = declaringClass.getDeclaredField(propertyDescriptor.getName());
				if (declaredField.getGenericType() instanceof ParameterizedType) {
					// Only the first type argument is kept, e.g. List<Address> yields Address; a
					// wildcard or nested generic argument fails the Class cast and is swallowed
					// below, leaving subType null.
					this.subType = (Class<?>) ((ParameterizedType) declaredField.getGenericType()).getActualTypeArguments()[0];
				}
			} catch (Exception e) {}
		}

		public boolean isPrimitive() {
			return this.fieldType.isPrimitive();
		}

		public boolean isArray() {
			return this.fieldType.isArray();
		}

		public boolean isEnum() {
			return this.fieldType.isEnum();
		}

		public Method getWriteMethod() {
			return this.descriptor.getWriteMethod();
		}

		public String getName() {
			return descriptor.getName();
		}

		public Class<?> getFieldType() {
			return fieldType;
		}

		public Class<?> getSubType() {
			return subType;
		}
	}

	private final Map<String, BeanPropertyInfo> propertiesInfo;

	public WellManagedBeanConverter(Class<T> clsType) {
		this.clsType = clsType;
		this.propertiesInfo = WellManagedBeanConverter.getProperyInfo(clsType);
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#convert(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T convert(Object obj) throws Exception {
		// Values already of the target class are returned unchanged, with no new instance created.
		if (clsType.isAssignableFrom(obj.getClass())) {
			return (T)obj;
		}
		else if (obj instanceof ScriptObjectMirror) {
			// Needs an accessible no-argument constructor; Class.newInstance propagates whatever
			// that constructor throws.
			T instance = this.clsType.newInstance();
			ScriptObjectMirror som = (ScriptObjectMirror) obj;
			for (Map.Entry<String, Object> entry : som.entrySet()) {
				// Keys are lowercased to match the cache, so firstName and FirstName both reach
				// setFirstName; keys with no writable property are skipped.
				BeanPropertyInfo propInfo = this.propertiesInfo.get(entry.getKey().toLowerCase());
				if (propInfo != null) {
					if (propInfo.isPrimitive() || propInfo.fieldType == String.class) {
						propInfo.getWriteMethod().invoke(instance, entry.getValue());
					}
					else if (Collection.class.isAssignableFrom(propInfo.fieldType) && propInfo.subType != null) {
						propInfo.getWriteMethod().invoke(instance, ScriptConverterFactory.get().convertCollection(propInfo.subType, entry.getValue()));
					}
					else {
						propInfo.getWriteMethod().invoke(instance, ScriptConverterFactory.get().convert(propInfo.fieldType, entry.getValue()));
					}
				}
			}
			return instance;
		}
		return null;
	}

	private static Map<String, BeanPropertyInfo> getProperyInfo(Class<?> cls) {
		try {
			// Stopping introspection at Object leaves out the getClass property while keeping
			// properties inherited from other superclasses.
			BeanInfo beanInfo = Introspector.getBeanInfo(cls, Object.class);
			Map<String, BeanPropertyInfo> propertyInfo = new HashMap<>();
			for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
				String propertyName = propertyDesc.getName();
				// Read-only properties are dropped because convert can only invoke setters.
				if (propertyDesc.getWriteMethod() != null) {
					propertyInfo.put(propertyName.toLowerCase(), new BeanPropertyInfo(propertyDesc, cls));
				}
			}
			return propertyInfo;
		} catch (IntrospectionException e) {
		}
		// Reached only when introspection throws, in which case the cached map is null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#getRepresentedClass()
	 */
	@Override
	public Class<T> getRepresentedClass() {
		return null;
	}

}
