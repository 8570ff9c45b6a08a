package com.adobe.pms.alerts;

/**
 * The channels an alert is sent through; the names are stored as the action names of an alert.
 */
public enum NotificationType {
	SlackNotification, sendmail
}
