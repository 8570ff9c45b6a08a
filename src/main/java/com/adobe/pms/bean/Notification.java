/*
 * A mutable Jackson bean for one stored alert. Null fields are left out of the JSON it writes, and
 * unknown fields in JSON it reads are ignored. displayName, clusterId, groupId, mailSubject and
 * mailBody have getters but no setters, so code can read these values as they came from JSON but
 * cannot change them.
 */
package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An alert as stored in alerts/notification/<alertId>.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification {
	private UUID alertId;
	/**
	 * The id of another alert that this one refers to. It is null when there is none, and it is
	 * then left out of the JSON.
	 */
	private UUID relatedAlertId;
	private String name;
	private String displayName;
	private String type;
	private String alertState;
	private String instanceId;
	private String clusterId;
	private String groupId;
	private String snapshotName;
	private String mailSubject;
	private String mailBody;
	private List<String> p;
	/**
	 * read, recoveryAlert, sendMail, slack and timeStamp are primitives and are never null, so
	 * NON_NULL inclusion always writes them, including false or 0.
	 */
	private boolean read;
	private boolean recoveryAlert;
	private boolean sendMail;
	private boolean slack;
	private long timeStamp;
	/**
	 * Each map is one action of the alert, and the action names come from NotificationType
	 * (SlackNotification or sendmail). A null list is left out of the JSON.
	 */
	private List<Map<String, String>> actions;

	public UUID getAlertId() {
		return alertId;
	}

	public void setAlertId(UUID alertId) {
		this.alertId = alertId;
	}

	public UUID getRelatedAlertId() {
		return relatedAlertId;
	}

	public void setRelatedAlertId(UUID relatedAlertId) {
		this.relatedAlertId = relatedAlertId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAlertState() {
		return alertState;
	}

	public void setAlertState(String alertState) {
		this.alertState = alertState;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getClusterId() {
		return clusterId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public String getMailBody() {
		return mailBody;
	}

	public List<String> getP() {
		return p;
	}

	public void setP(List<String> p) {
		this.p = p;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isRecoveryAlert() {
		return recoveryAlert;
	}

	public void setRecoveryAlert(boolean recoveryAlert) {
		this.recoveryAlert = recoveryAlert;
	}

	public boolean isSendMail() {
		return sendMail;
	}

	public void setSendMail(boolean sendMail) {
		this.sendMail = sendMail;
	}

	public boolean isSlack() {
		return slack;
	}

	public void setSlack(boolean slack) {
		this.slack = slack;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public List<Map<String, String>> getActions() {
		return actions;
	}

	public void setActions(List<Map<String, String>> actions) {
		this.actions = actions;
	}
}
