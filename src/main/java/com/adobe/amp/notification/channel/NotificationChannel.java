package com.adobe.amp.notification.channel;

import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationOptions;

/**
 * A way to deliver notification messages, such as mail.
 */
public interface NotificationChannel {

	void send(NotificationMessage message, NotificationOptions conf);
}
