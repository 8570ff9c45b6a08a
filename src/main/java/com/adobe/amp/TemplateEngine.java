package com.adobe.amp;

import com.adobe.amp.spi.notification.NotificationOptions;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.io.File;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class TemplateEngine {

	// Reset Password Mail template
	private static final String RESETPASSWORD_VM = "resetpassword.vm";

	// Reset Password Completed mail template
	private static final String RESETPASSWORD_COMPLETE_VM = "resetpassword_complete.vm";

	private VelocityEngine velocityEngine;

	private static TemplateEngine templateEngine = null;

	// Lazily creates the shared instance.
	public static TemplateEngine getInstance() {
		synchronized (TemplateEngine.class) {
			if (templateEngine == null) {
				templateEngine = new TemplateEngine();
			}
			return templateEngine;
		}
	}

	private TemplateEngine() {
		loadVelocityEngine();
	}

	protected void loadVelocityEngine() {
		velocityEngine = new VelocityEngine(getProperties(getTemplateDirectory()));
		velocityEngine.init();
	}

	private String getTemplateDirectory() {
		String ampHome = System.getProperty("apim.home");
		String templateDir = ampHome + File.separator + "conf" + File.separator + "templates" + File.separator;
		return templateDir;
	}

	private Properties getProperties(final String templateDirectory) {
		Properties properties = new Properties();
		properties.put("resource.loader", "file");
		properties.put("file.resource.loader.path", templateDirectory);
		properties.put("file.resource.loader.cache", Boolean.TRUE);
		properties.put("file.resource.loader.modificationCheckInterval", "180");// In seconds
		return properties;
	}

	/**
	 * Gets Reset Password Mail Velocity template
	 *
	 * @param options
	 *            NotificationOptions in Portal
	 * @param account
	 *            {@code UserAccount} for reset password
	 * @param resetLink
	 *            {@code String} password reset link for Mail
	 * @param resetCodeValidaty
	 *            Expiry time in Seconds
	 * @param code
	 *            {@code String} token for Password Reset
	 * @return Mail Template in {@code String}
	 */
	public String getResetPasswordTemplate(final NotificationOptions options, final UserAccount account,
			final String resetLink, final int resetCodeValidaty, final String code) {
		Template emailTemplate = velocityEngine.getTemplate(RESETPASSWORD_VM, "UTF-8");
		if (emailTemplate != null) {
			VelocityContext context = new VelocityContext();

			context.put("user", account);
			String expiry = DurationFormatUtils.formatDurationWords(resetCodeValidaty * 1000L, true, true);
			context.put("reset", new PasswordResetDrop(resetLink, code, resetCodeValidaty, expiry));
			StringWriter writer = new StringWriter();
			emailTemplate.merge(context, writer);

			String emailSubject = (String) context.get("subject");

			if (emailSubject != null && emailSubject.trim().length() > 0) {
				options.setSubject(emailSubject);
			}
			return writer.toString();
		}
		return null;
	}

	/**
	 * Gets Reset Password Completed Velocity template
	 *
	 * @param options
	 *            NotificationOptions in Portal
	 * @param account
	 *            {@code UserAccount} for reset password completed
	 * @return Mail Template in {@code String}
	 */
	public String getResetPasswordCompleteTemplate(final NotificationOptions options, final UserAccount account) {
		Template emailTemplate = velocityEngine.getTemplate(RESETPASSWORD_COMPLETE_VM, "UTF-8");
		if (emailTemplate != null) {
			VelocityContext context = new VelocityContext();
			context.put("user", account);
			StringWriter writer = new StringWriter();
			emailTemplate.merge(context, writer);

			String emailSubject = (String) context.get("subject");

			if (emailSubject != null && emailSubject.trim().length() > 0) {
				options.setSubject(emailSubject);
			}
			return writer.toString();
		}
		return null;
	}

}
