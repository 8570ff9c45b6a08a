package com.adobe.amp.notification.channel.mail;

/**
 * Sends the mails waiting in the mail queue.
 */
public interface MailService {

	void runMailDispatch();
}
