/*
 * Supports the hot-fix updater: reads the update settings, builds proxy details with the password
 * decrypted, downloads the feed or an installer, checks a file's SHA-256, parses the XML feed,
 * keeps the updates above the installed build, and writes the properties the installers read.
 * Download, parse and write failures are logged and become null, an empty list or nothing, so
 * callers must check.
 */
package com.adobe.pms.utils;

import com.adobe.pms.bean.ProxyInfo;
import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;
import com.adobe.pms.config.Constants;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.updatepmt.UpdateServiceImpl;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers of the hot-fix updater. The update feed is XML: an updates element holding one update
 * element per update, with the id, buildNo, fileName, downloadLink and checksum (SHA-256, hex) of
 * its installer jar.
 */
public class UpdateUtil {
	private static final Logger LOG = LogManager.getLogger(UpdateUtil.class);

	private UpdateUtil() {
	}

	/**
	 * A relative PMS_HOME resolves against the working directory, so the installers get an
	 * absolute install path.
	 */
	public static String getPMTHome() {
		return new File(Constants.PMS_HOME).getAbsolutePath();
	}

	/** The java executable that runs the installers. */
	public static String getJavaHome() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	public static UpdateConfig getUpdateSettings() {
		return ServiceFactory.getConfigService().getGenericConfigurationData("default").getUpdateConfig();
	}

	public static ProxyInfo getProxyInfoFromUpdateConfig(UpdateConfig updateConfig) {
		// No settings or a blank host means no proxy, and downloadContent then connects directly.
		if (updateConfig == null || CommonUtil.isStringEmpty(updateConfig.getProxyHost())) {
			return null;
		}
		// The stored password is decrypted here; a value without the {AES} prefix passes through
		// unchanged.
		return new ProxyInfo(updateConfig.getProxyHost(), updateConfig.getProxyPort(), updateConfig.getProxyUsername(),
				CommonUtil.decryptPassword(updateConfig.getProxyPassword()));
	}

	/**
	 * GETs url, through the proxy when one is given; null when the request fails.
	 */
	public static HttpResponse downloadContent(String url, ProxyInfo proxy) {
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (proxy != null) {
			builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
			// Credentials are scoped to the proxy's host and port and set only when a username is
			// given.
			if (!CommonUtil.isStringEmpty(proxy.getUsername())) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
						new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		CloseableHttpClient client = builder.build();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// With no body there is no stream whose close could release the client, so it is
			// closed now.
			if (response.getEntity() == null) {
				client.close();
				return response;
			}
			// The client is closed with the content stream, which the caller reads and closes.
			response.setEntity(new HttpEntityWrapper(response.getEntity()) {
				@Override
				public InputStream getContent() throws IOException {
					return new FilterInputStream(super.getContent()) {
						@Override
						public void close() throws IOException {
							try {
								super.close();
							} finally {
								// In finally, so the client is closed even when closing the
								// content stream throws.
								client.close();
							}
						}
					};
				}
			});
			return response;
		} catch (IOException e) {
			LOG.error("cannot download " + url, e);
			try {
				client.close();
			} catch (IOException ignored) {
			}
			return null;
		}
	}

	public static String getChecksum(String path) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		StringBuilder hex = new StringBuilder();
		// Reads the whole file into memory; each byte becomes two lowercase hex digits, so 0x0A
		// gives "0a", -1 gives "ff", and the 32-byte digest gives 64 characters to compare with
		// the feed's checksum.
		for (byte b : digest.digest(Files.readAllBytes(Paths.get(path)))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Writes hf-updates/hotfix.properties, the answers the installers read in silent mode.
	 */
	public static void writeToPropertiesFile() {
		Properties props = new Properties();
		props.setProperty("INSTALLER_UI", "silent");
		props.setProperty("USER_INSTALL_DIR", getPMTHome());
		// The hf-updates folder must already exist; a failed write is only logged, so the caller
		// is not told.
		try (OutputStream out = Files.newOutputStream(Paths.get(getPMTHome(), "hf-updates", "hotfix.properties"))) {
			props.store(out, null);
		} catch (IOException e) {
			LOG.error("cannot write hotfix.properties", e);
		}
	}

	public static List<UpdateInfo> convertXmlToUpdateInfo(InputStream inputStream) {
		try {
			List<UpdateInfo> updates = new XmlMapper().readValue(inputStream, new TypeReference<List<UpdateInfo>>() {
			});
			// A null result and a read failure both give an empty list, so callers never receive
			// null.
			return updates == null ? new ArrayList<>() : updates;
		} catch (IOException e) {
			LOG.error("cannot read the update list", e);
			return new ArrayList<>();
		}
	}

	/**
	 * The updates newer than the installed update level.
	 */
	public static List<UpdateInfo> filterRelevantUpdates(List<UpdateInfo> updates) {
		if (updates == null) {
			return new ArrayList<>();
		}
		UpdateInfo installed = UpdateServiceImpl.getInstance().getUpdateLevel();
		// Without an installed level the base is build 0, so every update with a positive buildNo
		// is kept; with build 5 installed, feed builds 4, 5 and 6 leave only 6. A buildNo that is
		// not an integer throws NumberFormatException.
		int installedBuild = installed == null ? 0 : Integer.parseInt(installed.getBuildNo());
		return updates.stream().filter(update -> Integer.parseInt(update.getBuildNo()) > installedBuild)
				.collect(Collectors.toList());
	}
}
