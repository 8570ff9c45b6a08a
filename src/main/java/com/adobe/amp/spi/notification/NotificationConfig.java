package com.adobe.amp.spi.notification;

import com.adobe.amp.spi.config.ConfigurationNode;
import com.adobe.amp.spi.models.user.NotificationSettings;

import java.util.Map;

/**
 * The notifications node of config.xml, for the notification service: its attributes are the
 * notification settings of a user who saved none (mail="true": notifications go out by mail too).
 */
public class NotificationConfig {

    private final ConfigurationNode notificationNode;

    public NotificationConfig(ConfigurationNode notificationNode) {
        this.notificationNode = notificationNode;
    }

    public NotificationSettings getDefaultSettings() {
        NotificationSettings settings = new NotificationSettings();
        Map<String, Object> attributes = notificationNode.getAllAttributes();
        if (attributes != null) {
            attributes.forEach(settings::setSetting);
        }
        return settings;
    }
}
