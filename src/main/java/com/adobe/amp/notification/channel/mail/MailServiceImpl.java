/*
 * Reads the mail settings, builds a JavaMail Session with password authentication from them, and
 * sends every message currently in the Redis queue, building each one against that session.
 * Because the method is synchronized, dispatch runs on one instance never overlap.
 */
package com.adobe.amp.notification.channel.mail;

import com.adobe.amp.runtime.persistence.MailMessagePersistenceManager;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.notification.MailConfigDAO;
import com.adobe.amp.spi.redis.RedisService;

import java.util.Map;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends each queued mail through the SMTP server of the default organization's mail settings and
 * takes it off the queue, sent or not.
 */
public class MailServiceImpl implements MailService {
	private static Logger log = LogManager.getLogger(MailServiceImpl.class.getName());
	private final MailSettings mailSettings;
	private final MailMessagePersistenceManager mailQueue;

	public MailServiceImpl(ConfigService configService, RedisService redisService) throws ServiceException {
		mailSettings = new MailSettings(configService);
		mailQueue = new MailMessagePersistenceManager(redisService);
	}

	@Override
	public synchronized void runMailDispatch() {
		MailConfigDAO mailConfig = mailSettings.getMailConfig();
		// A missing configuration or a null or empty server leaves the queue untouched, so the
		// mails stay queued for a later run.
		if (mailConfig == null || mailConfig.getServer() == null || mailConfig.getServer().isEmpty()) {
			log.error("No mail server is set; the queued mails wait");
			return;
		}
		// The properties come from the configured organization's settings. JavaMail asks the
		// authenticator for credentials when those properties call for SMTP authentication.
		Session session = Session.getInstance(mailSettings.getMailProperties(mailConfig.getOrganization()),
				new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(mailConfig.getUserName(), mailConfig.getPassword());
					}
				});
		// Each entry pairs a queue key with its message, and the key is what remove uses.
		for (Map.Entry<String, MailMessage> mail : mailQueue.getAll().entrySet()) {
			try {
				Transport.send(mail.getValue().getMailMessage(session, mailSettings));
			} catch (MessagingException e) {
				log.error("Failed to send a mail to " + mail.getValue().getEmails(), e);
			}
			// Removal follows the send whether or not it failed. If the first of two queued mails
			// throws MessagingException, both are gone after the run and one was delivered. A
			// runtime exception while building a message ends the run and leaves that mail and the
			// rest queued.
			mailQueue.remove(mail.getKey());
		}
	}
}
