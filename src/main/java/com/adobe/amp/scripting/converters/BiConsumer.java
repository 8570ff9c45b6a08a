package com.adobe.amp.scripting.converters;

/**
 * Simple Functional Interface to allow for an interface which
 * performs an operation on two given values.
 *
 * @param <A> Datatype of the 1st Parameter
 * @param <B> Datatype of the 2nd Parameter.
 */
@FunctionalInterface
interface BiConsumer<A,B> {
	/**
	 * Unlike java.util.function.BiConsumer, accept may throw checked exceptions.
	 */
	void accept(final A a, final B b) throws Exception;
}
