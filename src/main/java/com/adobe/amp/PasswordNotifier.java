package com.adobe.amp;

import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationOptions;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.web.CoreConfig;
import com.adobe.amp.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends mail notifications to the user's mail id for password reset actions.
 *
 */
public class PasswordNotifier {

	public static final String PASSWORD_RESET_SUBJECT = "API Manager Reset Password";

	public static final String PASSWORD_RESET_COMPLETE_SUBJECT = "API Manager Reset Password Completed";

	public static final String RESET_PASSWORD = "portal/login/#/reset?code=";

	private static final Logger log = LogManager.getLogger(PasswordNotifier.class.getName());

	private NotificationService notificationService;

	private SecurityService securityService;

	private CoreConfig coreConfig;

	/**
	 * Constructor to inject Notification Service and Security Service.
	 *
	 * @param notificationService
	 *            NotificationService to inject
	 * @param securityService
	 *            SecurityService to inject
	 * @param config
	 *            CoreConfig used to build the reset link
	 */
	public PasswordNotifier(final NotificationService notificationService, final SecurityService securityService,
			final CoreConfig config) {
		this.notificationService = notificationService;
		this.securityService = securityService;
		this.coreConfig = config;
	}

	/**
	 * Sends the mail notification on account of reset password.
	 *
	 * @param organization
	 *            The organization of the user
	 * @param userName
	 *            It can be user name or user id
	 * @throws UserAccountException
	 *             In case of any exception while generating reset password code.
	 * @throws MalformedURLException
	 */
	public void resetPassword(final String organization, final String userName) throws UserAccountException, MalformedURLException {

		PortalUserStore portalUserStore = securityService.getPortalUserStore(organization);

		UserAccount account = portalUserStore.getInternalUser(userName);

		if (account == null) {
			log.info(PortalMessages.getString("PasswordNotifier.usernotexist"), new Object[] { userName });
			return;
		}
		String emailAddress = account.getEmail();
		if (emailAddress == null || !Utils.isValidEmailId(emailAddress)) {
			if (emailAddress == null || emailAddress.trim().length() == 0)
				log.info(PortalMessages.getString("PasswordNotifier.noemailid"), new Object[] { userName });
			else
				log.info(PortalMessages.getString("PasswordNotifier.invalidemailid"),
						new Object[] { userName, emailAddress });

			return;
		}
		String resetCode = portalUserStore.forgotPassword(userName); // Get reset password
																		// code
		int resetCodeValidity = securityService.getSecurityConfig().getPasswordResetCodeTimeout();
		NotificationOptions options = getNotificationOptions(emailAddress, PASSWORD_RESET_SUBJECT);
		try {
			String mailContent = TemplateEngine.getInstance().getResetPasswordTemplate(options, account,
					this.getResetPwdLink(), resetCodeValidity, resetCode);
			notificationService.sendMessage(getNotificationMessage(mailContent), options);
		} catch (Exception e) {
			log.error(PortalMessages.getString("PasswordNotifier.cantsendmail") + userName, e);
		}

	}

	/**
	 * Sends the mail notification on account of reset password completed.
	 *
	 * @param userAccount
	 *            UserAccount object.
	 */
	public void resetPasswordCompleted(final PortalUserAccount userAccount) {
		if (userAccount == null) {
			return;
		}

		String emailAddress = userAccount.getEmail();
		String userName = userAccount.getUserName();
		if (emailAddress == null || !Utils.isValidEmailId(emailAddress)) {
			if (emailAddress == null || emailAddress.trim().length() == 0)
				log.info(PortalMessages.getString("PasswordNotifier.noemailid_complete"), new Object[] { userName });
			else
				log.info(PortalMessages.getString("PasswordNotifier.invalidemailid_complete"),
						new Object[] { userName, emailAddress });
			return;
		}

		NotificationOptions options = getNotificationOptions(emailAddress, PASSWORD_RESET_COMPLETE_SUBJECT);
		try {
			String mailContent = TemplateEngine.getInstance().getResetPasswordCompleteTemplate(options, userAccount);
			notificationService.sendMessage(getNotificationMessage(mailContent), options);
		} catch (Exception e) {
			log.error(PortalMessages.getString("PasswordNotifier.cantsendcompletemail") + userName, e);
		}
	}

	/**
	 * Constructs a link to the reset password page
	 *
	 * @return the reset password link without the code
	 * @throws MalformedURLException
	 */
	public String getResetPwdLink() throws MalformedURLException {
		return getBaseURL() + RESET_PASSWORD;
	}

	// Gets the base URL for Portal.
	private String getBaseURL() throws MalformedURLException {

		URL domainURL = new URL(coreConfig.getDomainUrl());
		int domainPort = domainURL.getPort() == -1 ? domainURL.getDefaultPort() : domainURL.getPort();

		if (coreConfig.getHost().equalsIgnoreCase(domainURL.getHost())
				&& coreConfig.getProxyHttpPort().intValue() == domainPort) {
			return domainURL.getProtocol() + "://" + domainURL.getHost() + ":" + coreConfig.getPortalHttpPort() + "/";
		} else {
			return coreConfig.getDomainUrl().endsWith("/") ? coreConfig.getDomainUrl()
					: coreConfig.getDomainUrl() + "/";
		}
	}

	private static NotificationMessage getNotificationMessage(final String mailContent) {
		NotificationMessage message = new NotificationMessage();
		message.setContent(mailContent);
		message.setId(UUID.randomUUID().toString());
		message.setTimestamp(Calendar.getInstance().getTime().getTime());
		return message;
	}

	private static NotificationOptions getNotificationOptions(final String emailAddress, final String subject) {
		NotificationOptions options = new NotificationOptions();
		options.addEmail(emailAddress);
		options.setSubject(subject);
		options.setChannels(Collections.singletonList(2));
		return options;
	}
}
