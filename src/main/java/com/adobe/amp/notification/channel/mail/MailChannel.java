package com.adobe.amp.notification.channel.mail;

import com.adobe.amp.notification.channel.NotificationChannel;

import java.util.List;

/**
 * Mails a text to a list of addresses, from the default sender of the mail settings or from the
 * one given.
 */
public interface MailChannel extends NotificationChannel {

	void sendMail(List<String> toEmails, String content, String subject);

	void sendMail(List<String> toEmails, String fromEmail, String content, String subject);
}
