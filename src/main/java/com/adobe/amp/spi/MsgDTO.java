package com.adobe.amp.spi;

/**
 * JSON entity of a REST reply that carries only a message: {"message": "..."}.
 */
public class MsgDTO {

    private final String message;

    private MsgDTO(String message) {
        this.message = message;
    }

    public static MsgDTO getMsgDto(String message) {
        return new MsgDTO(message);
    }

    public String getMessage() {
        return message;
    }
}
