/*
 * Storage goes through a NotificationPersistenceManager that is created in startService and used
 * by every storage method, so the service must be started first. createNotificationOptions picks
 * the channels for one user and notification type. sendMessage then stores the message for channel
 * 1 and hands it to the mail channel provider for channel 2. The remaining methods read, overwrite
 * or delete the stored messages by organization, user and notification type.
 */
package com.adobe.amp.notification;

import com.adobe.amp.notification.channel.mail.MailChannelProvider;
import com.adobe.amp.notification.channel.mail.MailSettings;
import com.adobe.amp.runtime.persistence.ApiUserPersistencehandler;
import com.adobe.amp.runtime.persistence.NotificationPersistenceManager;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.notification.MailConfigDAO;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationOptions;
import com.adobe.amp.spi.notification.NotificationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps each user's notifications in Redis, where the portal lists them (channel 1), and mails
 * them through the mail channel (channel 2) when the user's notification settings ask for mail
 * ("mail": true, or the defaults of config.xml) and a mail server is set.
 */
public class NotificationServiceImpl extends AbstractService implements NotificationService {
	private static Logger log = LogManager.getLogger(NotificationServiceImpl.class.getName());

	/**
	 * Channel ids put into NotificationOptions by createNotificationOptions and tested again in
	 * sendMessage.
	 */
	private static final int PORTAL_CHANNEL = 1;
	private static final int MAIL_CHANNEL = 2;

	private NotificationPersistenceManager notifications;

	@Override
	public void startService() throws ServiceException {
		// The manager works on the Redis service of the configuration and is kept for the
		// service's lifetime.
		notifications = new ApiUserPersistencehandler(getConfigService().getRedisService())
				.getNotificationPersistenceManager();
	}

	@Override
	public void stopService() throws ServiceException {
	}

	@Override
	public NotificationMessage createMessage(String user, int messageType, String content) {
		return NotificationUtil.createMessage(user, messageType, content);
	}

	@Override
	public NotificationOptions createNotificationOptions(ApiUser user, String notificationType, int messageType) {
		NotificationOptions options = new NotificationOptions();
		options.setUserName(user.getUserName());
		options.setNotificationType(notificationType);
		List<Integer> channels = new ArrayList<Integer>();
		// Every options object gets the portal channel; mail is only ever added to it.
		channels.add(PORTAL_CHANNEL);
		// The user's own settings for this type take precedence, and only without them do the
		// configured defaults apply.
		NotificationSettings settings = user.getNotificationSettings(notificationType);
		if (settings == null) {
			settings = getDefaultNotificationSettings(notificationType);
		}
		String email = user.getProfile().getEmail();
		MailConfigDAO mailConfig = new MailSettings(getConfigService()).getMailConfig();
		// String.valueOf lets the "mail" value be a Boolean or a String. Both true and "TRUE" give
		// true, while an absent value becomes "null" and so false. All four conditions must hold
		// before mail is added.
		if (Boolean.parseBoolean(String.valueOf(settings.getSettings().get("mail"))) && email != null
				&& mailConfig != null && mailConfig.getServer() != null) {
			options.addEmail(email);
			channels.add(MAIL_CHANNEL);
		}
		options.setChannels(channels);
		return options;
	}

	@Override
	public void sendMessage(NotificationMessage message, NotificationOptions options) {
		// The portal copy is saved before any mail is attempted, so a mail failure afterwards does
		// not lose the notification.
		if (options.getChannels().contains(PORTAL_CHANNEL)) {
			notifications.save(message.getOrganization(), options.getUserName(), message, options.getNotificationType());
		}
		if (options.getChannels().contains(MAIL_CHANNEL)) {
			try {
				MailChannelProvider.getInstance(getConfigService(), getConfigService().getRedisService()).send(message,
						options);
			} catch (ServiceException e) {
				// A mail failure is only logged, so the caller still returns normally.
				log.error("Failed to send mail notification - ", e);
			}
		}
	}

	@Override
	public List<NotificationMessage> getNotifications(String organization, String user, String notificationType) {
		return notifications.load(organization, user, notificationType);
	}

	@Override
	public void updateNotifications(String organization, String user, NotificationMessage message,
			String notificationType) {
		// Uses the same save as the portal branch of sendMessage, keyed the same way.
		notifications.save(organization, user, message, notificationType);
	}

	@Override
	public void deleteNotification(String organization, String user, String messageId, String notificationType) {
		// messageId is the UUID that NotificationUtil gives each message when it is created.
		notifications.deleteNotification(organization, user, messageId, notificationType);
	}

	@Override
	public NotificationSettings getDefaultNotificationSettings(String notificationType) {
		try {
			// Any ServiceException while reading the notification configuration yields a fresh
			// NotificationSettings instead of failing the caller.
			return getConfigService().getNotificationConfig().getDefaultSettings();
		} catch (ServiceException e) {
			return new NotificationSettings();
		}
	}
}
