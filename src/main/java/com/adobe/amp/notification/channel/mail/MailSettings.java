/*
 * Turns an organization's mail configuration, read through ConfigService, into the Properties a
 * JavaMail session takes. getMailProperties fetches that organization's MailConfigDAO through
 * getMailConfig and maps its server, timeout, credentials, TLS flag and port onto JavaMail keys.
 * Most of these keys are built from the configured protocol name.
 */
package com.adobe.amp.notification.channel.mail;

import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.notification.MailConfigDAO;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailSettings {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MAIL_HOST = "mail.host";
    private static final String MAIL_TIMEOUT = "mail.timeout";
    private static final String MAIL_CONNECTION_TIMEOUT = "mail.connectiontimeout";
    private static final String MAIL_START_TLS = "mail.smtp.starttls.enable";

    public String contentType = "text/html";
    public String charset;
    private ConfigService configService;

    public MailSettings(ConfigService configService) {
        this.configService = configService;
    }

    public Properties getMailProperties(String organization) {
        Properties p = new Properties();
        MailConfigDAO mailConfig = getMailConfig(organization);

        String server = mailConfig.getServer();
        String protocol = mailConfig.getProtocol();

        int timeout = mailConfig.getTimeout();
        String userName = mailConfig.getUserName();
        String password = mailConfig.getPassword();
        boolean useTLS = mailConfig.isUseTLS();

        int port = mailConfig.getPort();

        if (server != null) {
            p.put(MAIL_HOST, server);
            if (protocol != null) {
                p.put("mail." + protocol + ".host", server);
            }
        }

        // The timeout is taken in seconds and -1 means unset. For example, 30 with protocol "smtp"
        // gives "30000" under both mail.smtp.timeout and mail.smtp.connectiontimeout; with no
        // protocol the unscoped keys are used.
        if (timeout != -1 && protocol != null) {
            int miliseconds = timeout * 1000;
            p.put("mail." + protocol + ".timeout", Integer.toString(miliseconds));
            p.put("mail." + protocol + ".connectiontimeout", Integer.toString(miliseconds));
        } else if (timeout != -1) {
            int miliseconds = timeout * 1000;
            p.put(MAIL_TIMEOUT, Integer.toString(miliseconds));
            p.put(MAIL_CONNECTION_TIMEOUT, Integer.toString(miliseconds));
        }

        // Only the auth flag is set here; the user name and password are not placed in the
        // properties.
        if (userName != null && password != null) {
            p.put("mail." + protocol + ".auth", "true");
        }

        // The STARTTLS key is always the SMTP one, whatever protocol is configured.
        if (useTLS) {
            p.put(MAIL_START_TLS, "true");
        }

        // Port and sendpartial are set in every case; sendpartial lets a message still go to the
        // valid recipients when some addresses are rejected.
        p.setProperty("mail." + protocol + ".port", "" + port);
        p.setProperty("mail." + protocol + ".sendpartial", "true");
        return p;
    }

    /**
     * The settings of the default organization.
     */
    public MailConfigDAO getMailConfig() {
        return getMailConfig("default");
    }

    /**
     * A ServiceException is logged with its cause and null is returned.
     */
    public MailConfigDAO getMailConfig(String organization) {
        try {
            return configService.getMailConfig().getMailConfigDAO(organization);
        } catch (ServiceException e) {
            LOGGER.error("Could not load mail configuration for organization " + organization, e);
        }

        return null;
    }

}
