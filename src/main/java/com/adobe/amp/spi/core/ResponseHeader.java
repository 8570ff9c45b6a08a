package com.adobe.amp.spi.core;

/**
 * A header to put on the API response, and whether it adds to or replaces an existing value.
 */
public class ResponseHeader {

    private final String name;
    private final String value;
    private final ResponseHeaderModification modifyType;

    public ResponseHeader(String name, String value, ResponseHeaderModification modifyType) {
        this.name = name;
        this.value = value;
        this.modifyType = modifyType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public ResponseHeaderModification getModifyType() {
        return modifyType;
    }
}
