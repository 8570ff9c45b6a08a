package com.adobe.pms.mail;

import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.updatepmt.UpdateServiceImpl;
import com.adobe.pms.utils.UpdateUtil;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mails the updates that are newer than the installed level to the update settings' address,
 * through the SMTP server of mail.smtp.host and mail.smtp.port in pms.properties.
 */
public class UpdateMailTask implements Runnable {
	private static final Logger LOG = LogManager.getLogger(UpdateMailTask.class);

	public UpdateMailTask() {
	}

	@Override
	public void run() {
		try {
			List<UpdateInfo> updates = UpdateServiceImpl.getInstance().checkUpdates();
			// With no updates nothing is sent, and the mail settings are never read.
			if (updates.isEmpty()) {
				return;
			}
			UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
			Properties props = new Properties();
			Properties config = ServiceFactory.getConfigService().getPMSConfig().getProperties();
			// Only host and port are set, so the session uses no authentication or encryption
			// settings.
			props.setProperty("mail.smtp.host", config.getProperty("mail.smtp.host", "127.0.0.1"));
			props.setProperty("mail.smtp.port", config.getProperty("mail.smtp.port", "25"));
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(updateConfig.getFromEmail()));
			// InternetAddress.parse accepts a comma-separated list, so the to address may name
			// several recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(updateConfig.getToEmail()));
			message.setSubject(Messages.getString("UpdateMailTask.subject"));
			message.setText(Messages.getString("UpdateMailTask.body") + "\n"
					+ updates.stream().map(UpdateInfo::getId).collect(Collectors.joining("\n")));
			Transport.send(message);
		} catch (Exception e) {
			LOG.error("cannot mail the available updates", e);
		}
	}
}
