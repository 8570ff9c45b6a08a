package com.adobe.amp.spi.notification;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.NotificationSettings;

import java.util.List;

/**
 * Keeps the portal notifications of each user and sends messages through the channels (such as
 * mail) that the options name. The notification type is one of
 * com.adobe.amp.notification.{publisher,consumer,admin,internal}.
 */
public interface NotificationService extends Service {

    NotificationMessage createMessage(String user, int messageType, String content);

    NotificationOptions createNotificationOptions(ApiUser user, String notificationType, int messageType);

    void sendMessage(NotificationMessage message, NotificationOptions options);

    List<NotificationMessage> getNotifications(String organization, String user, String notificationType);

    void updateNotifications(String organization, String user, NotificationMessage message, String notificationType);

    void deleteNotification(String organization, String user, String messageId, String notificationType);

    NotificationSettings getDefaultNotificationSettings(String notificationType);
}
