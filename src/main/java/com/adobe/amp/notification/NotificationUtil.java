package com.adobe.amp.notification;

import com.adobe.amp.spi.notification.NotificationMessage;

import java.util.UUID;

/**
 * Builds notification messages, each with an id of its own and the time it was made.
 */
public class NotificationUtil {

	private NotificationUtil() {
	}

	/**
	 * The user and the message type say whom and what the message is for; the message keeps its
	 * content only.
	 */
	public static NotificationMessage createMessage(String user, int messageType, String content) {
		NotificationMessage message = new NotificationMessage();
		message.setId(UUID.randomUUID().toString());
		message.setContent(content);
		message.setTimestamp(System.currentTimeMillis());
		return message;
	}
}
