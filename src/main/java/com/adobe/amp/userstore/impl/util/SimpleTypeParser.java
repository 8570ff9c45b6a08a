package com.adobe.amp.userstore.impl.util;

/**
 * Turns one string into a T; one instance may serve a wrapper class and its primitive.
 */
interface SimpleTypeParser<T> {
    /**
     * Parse the given string.
     */
    T parse(String value);
}
