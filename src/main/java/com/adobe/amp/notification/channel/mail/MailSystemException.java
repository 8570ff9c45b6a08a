/*
 * Checked exception for mail-system errors that carries only a message.
 */
package com.adobe.amp.notification.channel.mail;

public class MailSystemException extends Exception{

	private static final long serialVersionUID = 1L;

	public MailSystemException(String message){
		super(message);
	}
}
