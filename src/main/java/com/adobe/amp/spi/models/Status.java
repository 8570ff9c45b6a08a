/*
 * Enum with exactly two states, BLOCKED and ACTIVE.
 */
package com.adobe.amp.spi.models;

public enum Status {
    BLOCKED,
	ACTIVE
}
