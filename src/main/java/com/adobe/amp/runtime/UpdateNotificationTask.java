package com.adobe.amp.runtime;

import com.adobe.amp.notification.channel.mail.MailChannel;
import com.adobe.amp.notification.channel.mail.MailChannelProvider;
import com.adobe.amp.productinfo.Version;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.update.UpdateConfig;
import com.adobe.amp.spi.update.UpdateLevelConfig;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Check for new updates and mail them to the configured email addresses.
 */
public class UpdateNotificationTask implements Runnable {
	private static final Logger log = LogManager.getLogger(UpdateNotificationTask.class.getName());
	private ConfigService configService;
	private UpdateHandler updatehandler;

	public UpdateNotificationTask(ConfigService configService, UpdateHandler updatehandler) {
		this.configService = configService;
		this.updatehandler = updatehandler;
	}

	/**
	 * run cannot throw checked exceptions, so both are caught here, and the run ends without
	 * sending mail.
	 */
	@Override
	public void run() {
		try {
			startUpdateMailNotification();
		} catch (ServiceException e) {
			log.error("Update mail notification failed", e);
		} catch (JsonProcessingException e) {
			log.error("Update mail notification failed", e);
		}
	}

	/**
	 * Function to build the body of the mail that will be sent to configured email
	 * address with the details of the new update available
	 * 
	 * @param updates
	 *            list of new updates to be mailed to the email list
	 * @return Built updates message in string format to be added in the mail body
	 */
	private String buildMessage(List<UpdateLevelConfig> updates) {
		StringBuilder sb = new StringBuilder();
		// The mail body is HTML with <br/> line breaks. The version part reads
		// "<version>,0,<update level>,<build>".
		sb.append(updates.size() + " update(s) available for ColdFusion API Manager (version: "
				+ Version.getVersionString() + "," + "0" + "," + Version.getUpdatelevel() + "," + Version.getBuild()
				+ ")<br/><br/>");
		for (UpdateLevelConfig update : updates) {
			sb.append("<b>" + update.getTitle() + "</b>" + " (" + update.getPublishDate() + "):<br/>");
			sb.append(update.getDescription() + "<br/><br/>");
		}
		sb.append("Login to API Manager Administrator to get more details and install updates.<br/>");
		return sb.toString();
	}

	/**
	 * Function to send out mails to the configured email list with new update
	 * information details.
	 * 
	 * @throws ServiceException
	 * @throws JsonProcessingException
	 */
	private void startUpdateMailNotification() throws ServiceException, JsonProcessingException {
		UpdateConfig updateConfig = configService.getUpdateConfig();
		// Recipients may be separated by commas or semicolons, so "a;b,c" gives three entries.
		// Interior empty entries are kept and trailing ones are dropped.
		String[] mailList = updateConfig.getToEmail().split("[,;]");
		List<UpdateLevelConfig> relevantUpdates = updatehandler.checkUpdates();
		// Mail is sent only when at least one update is found. A null or empty result sends
		// nothing.
		if (relevantUpdates != null && !relevantUpdates.isEmpty()) {
			MailChannel mailChannel = (MailChannel) MailChannelProvider.getInstance(configService,
					configService.getRedisService());
			mailChannel.sendMail(Arrays.asList(mailList), updateConfig.getFromEmail(), buildMessage(relevantUpdates),
					"New update(s) avaialble for API Manager");
		}
	}
}
