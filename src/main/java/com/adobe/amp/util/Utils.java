/*
 * Static helpers for input checks, list comparison and reflective lookup of annotated interface
 * methods on an implementing class.
 */
package com.adobe.amp.util;

import com.adobe.amp.spi.security.PublicAPI;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class Utils {

	/**
	 * Blank input is rejected before parsing; otherwise the address must parse in the constructor
	 * and pass validate(), and either failure returns false.
	 */
	public static boolean isValidEmailId(final String email) {
		if (!isBlank(email)) {
			try {
				InternetAddress emailAddress = new InternetAddress(email);
				emailAddress.validate();
				return true;
			} catch (AddressException ex) {
				return false;
			}
		}
		return false;
	}
	
	public static boolean isBlank(final String input) {
		if (input == null || input.trim().equals("")) {
			return true;
		}
		
		return false;
	}
	
	public static List<Method> findPublicMethods(final Class<?> interfaceClass,final Class<?> inheritedClass) {
		
		return findAnnotatedMethods(interfaceClass, inheritedClass, PublicAPI.class);
	}

	/**
	 * For each public method of interfaceClass, inherited ones included, that carries the
	 * annotation, returns the public method with the same name and parameter types on
	 * inheritedClass; methods with no match are skipped.
	 */
	public static List<Method> findAnnotatedMethods(final Class<?> interfaceClass,final Class<?> inheritedClass,
			final Class<? extends Annotation> annotationClass) {

		Method[] methods = interfaceClass.getMethods();

		List<Method> annotatedMethods = new ArrayList<Method>( methods.length);

		for (Method method : methods) {
			if (method.isAnnotationPresent(annotationClass)) {
				try {
					annotatedMethods.add(inheritedClass.getMethod(method.getName(), method.getParameterTypes()));
				} catch (NoSuchMethodException | SecurityException e) {
					continue;
				}
			}
		}
		
		return annotatedMethods;
	}

	public static <E> boolean isEquals(final List<E> list1, final List<E> list2, boolean order) {
		if (list1 == null && list2 == null) {
			return true;
		}
		if (list1 == null || list2 == null) {
			return false;
		}
		
		if(list1.size() != list2.size()) {
			return false;
		}
			
		if (order) {
			return list1.equals(list2);
		}
		
		// Membership is checked both ways after the size check, so duplicate counts are not
		// compared: [a, a, b] and [a, b, b] count as equal.
		return list1.containsAll(list2) && list2.containsAll(list1);
	}

	public static boolean isValidAPIVersion(final String version) {
		// The whole string must match: an optional v or V, then at least two dot-separated number
		// groups, so "v1.2" and "1.2.3" pass and "1" fails.
		return version != null && version.matches("^[vV]?\\d+(?:\\.\\d+)+$");
	}

	public static boolean isValidAPIName(final String apiName) {
		return apiName != null && apiName.matches("[a-zA-Z0-9-_.' ]+");
	}

}
