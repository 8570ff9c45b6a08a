package com.adobe.amp.services.admin;

/**
 * JSON body of an error answer: the HTTP status and the message.
 */
public class ErrorMessage {
    public int status;

    public String errorMessage;
}
