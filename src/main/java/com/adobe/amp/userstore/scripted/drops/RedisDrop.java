/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.adobe.amp.userstore.scripted.drops;

public class RedisDrop {
}
