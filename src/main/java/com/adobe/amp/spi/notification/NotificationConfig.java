package com.adobe.amp.spi.notification;

import com.adobe.amp.spi.config.ConfigurationNode;

/**
 * The notifications node of config.xml, for the notification service.
 */
public class NotificationConfig {

    private final ConfigurationNode notificationNode;

    public NotificationConfig(ConfigurationNode notificationNode) {
        this.notificationNode = notificationNode;
    }
}
