package com.adobe.amp.spi.userstore.model;

/**
 * The non-public API visibilities a portal user may be granted.
 */
public enum APIVisibility {
    INTRANET, PARTNER
}
