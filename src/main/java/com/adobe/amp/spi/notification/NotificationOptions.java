package com.adobe.amp.spi.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * How a message is sent: the channels (2 is mail), the mail recipients and the subject.
 */
public class NotificationOptions {

    private final List<String> emails = new ArrayList<>();
    private String subject;
    private List<Integer> channels = new ArrayList<>();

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
}
