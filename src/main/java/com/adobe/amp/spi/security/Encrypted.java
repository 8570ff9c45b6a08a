/*
 * Runtime-retained marker annotation for fields and types, carrying one flag, hashProperty, which
 * defaults to true.
 */
package com.adobe.amp.spi.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Encrypted {
	public boolean hashProperty() default true;
}
