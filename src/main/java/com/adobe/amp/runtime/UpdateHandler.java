package com.adobe.amp.runtime;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.update.UpdateConfig;
import com.adobe.amp.spi.update.UpdateLevelConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the update feed at the URL of lib/update.xml and downloads the updates it links to,
 * through the proxy of the update settings when it is enabled.
 */
public class UpdateHandler {

	private static final Logger log = LogManager.getLogger(UpdateHandler.class.getName());
	private ConfigService configService;

	public UpdateHandler(ConfigService configService) {
		this.configService = configService;
	}

	/**
	 * Saves the feed as hf-updates/availableUpdates.xml of the server home and returns its updates
	 * for this version that are newer than this build; null when the feed can't be read.
	 */
	public List<UpdateLevelConfig> checkUpdates() {
		UpdateConfig updateConfig = configService.getUpdateConfig();
		Path feed = Paths.get(System.getProperty("apim.home"), "hf-updates", "availableUpdates.xml");
		try (InputStream in = open(updateConfig.getUrl())) {
			Files.createDirectories(feed.getParent());
			Files.copy(in, feed, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.error("Could not read the update feed " + updateConfig.getUrl(), e);
			return null;
		}
		return configService.getRelevantUpdates();
	}

	/**
	 * Saves the file at downloadLink as location, and removes it again unless its SHA-256 digest is
	 * the checksum (hexadecimal).
	 */
	public void download(String downloadLink, String location, String checksum) {
		Path file = Paths.get(location);
		try (InputStream in = open(downloadLink)) {
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			StringBuilder digest = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) {
				digest.append(String.format("%02x", b));
			}
			if (!digest.toString().equalsIgnoreCase(checksum)) {
				Files.delete(file);
				throw new SecurityException("The checksum of " + downloadLink + " does not match");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private InputStream open(String link) throws IOException {
		UpdateConfig updateConfig = configService.getUpdateConfig();
		URL url = new URL(link);
		URLConnection connection;
		if (updateConfig.getProxyenabled() && !url.getProtocol().equals("file")) {
			connection = url.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(updateConfig.getProxyhost(), Integer.parseInt(updateConfig.getProxyport()))));
			if (updateConfig.getProxyuser() != null && !updateConfig.getProxyuser().isEmpty()) {
				String credentials = updateConfig.getProxyuser() + ":" + updateConfig.getProxypswd();
				connection.setRequestProperty("Proxy-Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
		} else {
			connection = url.openConnection();
		}
		return connection.getInputStream();
	}
}
