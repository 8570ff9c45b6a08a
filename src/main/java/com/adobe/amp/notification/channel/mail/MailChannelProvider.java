/*
 * Sends notification mail by queuing it rather than sending it directly. Each send path builds a
 * MailMessage, saves it through a Redis-backed MailMessagePersistenceManager and then asks the
 * mail service to run its dispatch. A single instance is created lazily; later getInstance calls
 * return it and ignore their arguments. Failures while saving or dispatching are logged and never
 * reach the caller.
 */
package com.adobe.amp.notification.channel.mail;

import com.adobe.amp.notification.NotificationUtil;
import com.adobe.amp.notification.channel.NotificationChannel;
import com.adobe.amp.runtime.persistence.MailMessagePersistenceManager;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationOptions;
import com.adobe.amp.spi.redis.RedisService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailChannelProvider implements MailChannel {
	public static final String DEFAULT_NOTIFICATION_MAIL_SUBJECT = "Adobe API Manager notification";
	private static Logger log = LogManager.getLogger(MailChannelProvider.class.getName());
	private MailService mailService;
	RedisService redisService;

	private static NotificationChannel instance;

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance, and the
	 * configuration from the first call is the one that sticks.
	 */
	public static synchronized NotificationChannel getInstance(
			ConfigService configService, RedisService redisService) throws ServiceException {
		if (instance == null) {
			instance = new MailChannelProvider(configService, redisService);
		}
		return instance;
	}

	private MailChannelProvider(ConfigService configService, RedisService redisService) throws ServiceException {
		mailService = new MailServiceImpl(configService, redisService);
		this.redisService = redisService;
	}

	public void send(NotificationMessage message, NotificationOptions conf) {

			// A null subject in the options is replaced by the default notification subject.
			send(conf.getEmails(), message,
					conf.getSubject() != null ? conf.getSubject() : DEFAULT_NOTIFICATION_MAIL_SUBJECT);

	}

	public void sendMail(List<String> toEmails, String content, String subject) {

		// Wraps the raw content in a NotificationMessage with a fixed internal type string before
		// queuing it.
		NotificationMessage message = NotificationUtil.createMessage(
				"com.adobe.amp.notification.internal", 100, content);
		send(toEmails, message, subject);
	}

	/**
	 * Unlike the three-argument overload, this sets a sender that replaces the configured default
	 * when the mail is built.
	 */
	public void sendMail(List<String> toEmails, String fromEmail, String content, String subject) {
		MailMessage mailMessage = new MailMessage(NotificationUtil.createMessage(
				"com.adobe.amp.notification.internal", 100, content), toEmails, subject);
		mailMessage.setFrom(fromEmail);
		send(mailMessage);
	}

	private void send(List<String> toEmails, NotificationMessage message, String subject) {
		send(new MailMessage(message, toEmails, subject));
	}

	private void send(MailMessage mailMessage) {
		try {
			// A new persistence manager is made for each message over the shared Redis service.
			MailMessagePersistenceManager mailPersistenceHandler = new MailMessagePersistenceManager(
					redisService);
			mailPersistenceHandler.save(mailMessage);
			mailService.runMailDispatch();
		} catch (Exception e) {
			log.error("Failed to send mail notification - ", e);
		}
	}

}
