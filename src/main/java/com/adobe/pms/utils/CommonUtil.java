/*
 * Shared helpers: blank-string checks, names of the daily request-data index, and AES-GCM
 * protection of the update proxy password with a key file created on first use.
 * encryptGenericSettingsPassword and decryptPassword share the {AES} prefix and the layout of the
 * stored value, so they must change together.
 */
package com.adobe.pms.utils;

import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.config.Constants;
import com.adobe.pms.settings.GenericSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtil {
	/** Request data goes to one index a day (UTC), request-data-yyyy-MM-dd. */
	public static final String REQUEST_INDEX_PREFIX = "request-data-";
	/**
	 * UTC, so getDayIndex(0) gives request-data-1970-01-01 whatever the server's time zone, and
	 * 86400000 gives request-data-1970-01-02.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
	private static final String ENCRYPTED = "{AES}";

	private CommonUtil() {
	}

	public static boolean isStringEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static String getCurrentDayIndex() {
		return getDayIndex(System.currentTimeMillis());
	}

	public static String getDayIndex(long timeMillis) {
		return REQUEST_INDEX_PREFIX + DAY.format(Instant.ofEpochMilli(timeMillis));
	}

	/**
	 * Encrypts the update proxy password with the monitor's key (config/pmt.key), unless it is
	 * encrypted already.
	 */
	public static void encryptGenericSettingsPassword(GenericSettings genericSettings) {
		UpdateConfig updateConfig = genericSettings.getUpdateConfig();
		// Skipping values that already carry the prefix lets this run on every save without
		// encrypting twice.
		if (updateConfig == null || isStringEmpty(updateConfig.getProxyPassword())
				|| updateConfig.getProxyPassword().startsWith(ENCRYPTED)) {
			return;
		}
		try {
			// A fresh random 12-byte nonce per call, so the same password encrypts differently
			// each time; GCM must never reuse a nonce with one key.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(updateConfig.getProxyPassword().getBytes(StandardCharsets.UTF_8));
			// Stored as {AES} then Base64 of the nonce followed by ciphertext and its 16-byte tag,
			// so a 5-byte password gives 12+5+16=33 bytes, 44 Base64 characters.
			updateConfig.setProxyPassword(ENCRYPTED + Base64.getEncoder()
					.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The reverse of encryptGenericSettingsPassword; a value it did not encrypt is returned as is.
	 */
	public static String decryptPassword(String value) {
		if (value == null || !value.startsWith(ENCRYPTED)) {
			return value;
		}
		try {
			byte[] data = Base64.getDecoder().decode(value.substring(ENCRYPTED.length()));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes are the nonce; the rest, ciphertext plus tag, is decrypted, and a
			// wrong key or altered value fails the tag check and ends in IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, 12));
			return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Synchronized so two first calls cannot both generate and write different keys. Deleting
	 * config/pmt.key makes a new key on next use, after which stored passwords no longer decrypt.
	 */
	private static synchronized SecretKey getKey() throws Exception {
		Path file = Paths.get(Constants.PMS_HOME, "config", "pmt.key");
		try {
			if (!Files.exists(file)) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				Files.write(file, generator.generateKey().getEncoded());
			}
			return new SecretKeySpec(Files.readAllBytes(file), "AES");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
