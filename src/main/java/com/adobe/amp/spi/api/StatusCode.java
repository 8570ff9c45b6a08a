/*
 * HTTP error statuses, each holding its numeric code, which getStatus returns; the constants are
 * not in numeric order.
 */
package com.adobe.amp.spi.api;

public enum StatusCode {

    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    UNSUPPORTED_MEDIA_TYPE(415),
    SERVER_ERROR(500),
    PAYLOAD_TOO_LARGE(413),
    HEADER_TOO_LARGE(431);

    private int status;

    StatusCode(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

}
