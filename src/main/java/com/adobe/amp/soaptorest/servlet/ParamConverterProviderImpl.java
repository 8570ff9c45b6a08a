/*
 * A JAX-RS provider that converts request parameters of type Calendar or Date. An optionally
 * signed run of digits is taken as epoch milliseconds and any other text is parsed as
 * xsd:dateTime; output is always printed as xsd:dateTime.
 */
package com.adobe.amp.soaptorest.servlet;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.xml.bind.DatatypeConverter;

/**
 * Reads the date arguments of the generated REST methods (xsd:dateTime as Calendar, xsd:date as
 * Date) from ISO-8601 text or milliseconds.
 */
public class ParamConverterProviderImpl implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <T> ParamConverter<T> getConverter(final Class<T> rawType, Type genericType, Annotation[] annotations) {
		if (!Calendar.class.equals(rawType) && !Date.class.equals(rawType)) {
			// Returning null tells JAX-RS this provider does not handle the type, so other
			// converters are tried.
			return null;
		}
		return new ParamConverter<T>() {
			@Override
			public T fromString(String value) {
				Calendar calendar;
				// Example: "1500" sets the calendar to 1.5 seconds after the epoch, and "-1500" to
				// 1.5 seconds before it.
				if (value.matches("-?\\d+")) {
					calendar = Calendar.getInstance();
					calendar.setTimeInMillis(Long.parseLong(value));
				} else {
					// Non-numeric text is parsed as ISO-8601 lexical xsd:dateTime; malformed text
					// throws IllegalArgumentException.
					calendar = DatatypeConverter.parseDateTime(value);
				}
				// The result type follows rawType: Date gets the calendar's instant, and Calendar
				// gets the calendar itself.
				return (T) (rawType.equals(Date.class) ? calendar.getTime() : calendar);
			}

			@Override
			public String toString(T value) {
				Calendar calendar = Calendar.getInstance();
				// Both types are reduced to a Date and put into a default-zone calendar, so the
				// printed offset is the JVM's.
				calendar.setTime(value instanceof Date ? (Date) value : ((Calendar) value).getTime());
				return DatatypeConverter.printDateTime(calendar);
			}
		};
	}
}
