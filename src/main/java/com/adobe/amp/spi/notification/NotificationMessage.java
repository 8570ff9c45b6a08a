/*
 * A message shown to a portal user, or the body of a mail, with id, text, timestamp, read flag and
 * organization. clone gives a shallow copy; because every field is a string or a primitive, the
 * copy's fields can be changed without touching the original.
 */
package com.adobe.amp.spi.notification;

/**
 * A notification shown to a portal user, or the body of a mail.
 */
public class NotificationMessage implements Cloneable {

    private String id;
    private String content;
    private long timestamp;
    /**
     * A new message starts unread, since a boolean field defaults to false.
     */
    private boolean read;
    private String organization;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Unlike MailConfigDAO.clone, this still declares CloneNotSupportedException, so callers
        // must catch it even though the class is Cloneable.
        return super.clone();
    }
}
