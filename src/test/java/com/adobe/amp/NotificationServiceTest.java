/*
 * Starts a local SMTP server as a child process that stores mail in a maildir under a JUnit temp
 * directory. It then saves a mail config for the organization default, pointing at that server,
 * and starts the notification service. One test stores, lists, marks as read and deletes a
 * notification, then polls the maildir for the mail sent with it. The other test checks the
 * channels chosen when a user's settings turn mail off. stop removes the saved config field from
 * Redis.
 */
package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.notification.MailConfigDAO;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationOptions;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.notification.NotificationServiceProvider;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the local Redis and an SMTP server of Debian's python3-aiosmtpd that keeps the
 * mails it gets in a maildir.
 */
class NotificationServiceTest {

	/**
	 * A fixed port. If it is taken, start's wait loop runs out after about 10 s and continues
	 * without failing.
	 */
	private static final int SMTP_PORT = 23525;
	private static final String TYPE = "com.adobe.amp.notification.consumer";

	@TempDir
	static Path mailDir;
	private static Process smtp;
	private static ConfigService config;
	private static NotificationService notifications;

	@BeforeAll
	static void start() throws Exception {
		// The mailbox handler writes into a maildir, which needs these three subdirectories to
		// exist first.
		for (String dir : new String[] { "tmp", "new", "cur" }) {
			Files.createDirectory(mailDir.resolve(dir));
		}
		smtp = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + SMTP_PORT, "-c",
				"aiosmtpd.handlers.Mailbox", mailDir.toString()).inheritIO().start();
		config = new ConfigServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
		config.start();
		MailConfigDAO mail = new MailConfigDAO();
		mail.setOrganization("default");
		mail.setServer("127.0.0.1");
		mail.setPort(SMTP_PORT);
		mail.setDefaultFromEmailAddress("gateway@localhost");
		config.getMailConfig().save(mail);
		notifications = new NotificationServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
		notifications.start();
		// Polls up to 100 × 100 ms until the SMTP server accepts a connection, leaving at the
		// first success.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", SMTP_PORT)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Deletes the field default of the mail config hash that start saved, so the config does
		// not outlast the test.
		config.getRedisService().deleteHashFields("CONFIG:MAIL_CONFIG", "default");
		smtp.destroy();
		config.stop();
	}

	private static ApiUser user(String name, NotificationSettings settings) {
		PortalUserAccount account = new PortalUserAccount();
		account.setUserName(name);
		account.setEmail(name + "@localhost");
		ApiUser user = new ApiUser(account);
		user.setNotificationSettings(settings);
		return user;
	}

	@Test
	void aNotificationIsKeptListedReadDeletedAndMailed() throws Exception {
		// A random name keeps the listing to this test's notification.
		String name = "notify-" + UUID.randomUUID();
		NotificationMessage message = notifications.createMessage(name, 2, "API v1 is deprecated");
		message.setOrganization("default");
		NotificationOptions options = notifications.createNotificationOptions(user(name, null), TYPE, 2);
		options.setSubject("Lifecycle " + name);
		notifications.sendMessage(message, options);

		List<NotificationMessage> listed = notifications.getNotifications("default", name, TYPE);
		assertEquals(1, listed.size());
		assertEquals("API v1 is deprecated", listed.get(0).getContent());
		assertFalse(listed.get(0).isRead());
		// Works on a clone, so the listed object is left alone. updateNotifications is what stores
		// the read flag.
		NotificationMessage read = (NotificationMessage) listed.get(0).clone();
		read.setRead(true);
		notifications.updateNotifications("default", name, read, TYPE);
		assertTrue(notifications.getNotifications("default", name, TYPE).get(0).isRead());
		notifications.deleteNotification("default", name, message.getId(), TYPE);
		assertTrue(notifications.getNotifications("default", name, TYPE).isEmpty());

		String mail = null;
		// Polls the new directory up to 50 times at 100 ms intervals. The ternary keeps an earlier
		// match when a later file's subject differs.
		for (int i = 0; i < 50 && mail == null; i++) {
			try (Stream<Path> files = Files.list(mailDir.resolve("new"))) {
				for (Path f : (Iterable<Path>) files::iterator) {
					String text = Files.readString(f);
					mail = text.contains("Subject: Lifecycle " + name) ? text : mail;
				}
			}
			Thread.sleep(100);
		}
		assertTrue(mail != null && mail.contains("To: " + name + "@localhost") && mail.contains("API v1 is deprecated"), mail);
	}

	@Test
	void noMailForAUserWhoseSettingsSayNo() {
		NotificationSettings settings = new NotificationSettings();
		settings.setSetting("mail", false);
		NotificationOptions options = notifications.createNotificationOptions(user("notify-quiet", settings), TYPE, 2);
		// With mail off, only channel 1 is left.
		assertEquals(Collections.singletonList(1), options.getChannels());
	}
}
