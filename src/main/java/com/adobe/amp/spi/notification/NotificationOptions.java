package com.adobe.amp.spi.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * How a message is sent: the channels (1 is the user's portal notifications, 2 is mail), the user
 * and notification type it is kept under, the mail recipients and the subject.
 */
public class NotificationOptions {

    private final List<String> emails = new ArrayList<>();
    private String subject;
    private List<Integer> channels = new ArrayList<>();
    private String userName;
    private String notificationType;

    public void addEmail(String email) {
        emails.add(email);
    }

    public List<String> getEmails() {
        return emails;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setChannels(List<Integer> channels) {
        this.channels = channels;
    }

    public List<Integer> getChannels() {
        return channels;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }
}
