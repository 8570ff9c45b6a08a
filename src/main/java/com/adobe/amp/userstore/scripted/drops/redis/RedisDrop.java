/*
 * An empty public class in its own subpackage, with no members.
 */
package com.adobe.amp.userstore.scripted.drops.redis;

public class RedisDrop {
}
