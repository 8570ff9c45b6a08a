/*
 * Declares an empty public class with no fields or methods.
 */
package com.adobe.amp.userstore.scripted.drops;

public class HTTPDrop {
}
