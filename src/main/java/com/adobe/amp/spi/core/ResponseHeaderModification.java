package com.adobe.amp.spi.core;

/**
 * How a header is put on the response: added beside any value already there, or replacing it.
 */
public enum ResponseHeaderModification {
    ADD, OVERRIDE
}
