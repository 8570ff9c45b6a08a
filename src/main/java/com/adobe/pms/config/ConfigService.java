/*
 * Loads config/pms.properties under PMS_HOME into a PMTConfig once, at construction, and builds
 * the SSL key store settings from it. It keeps this monitor's id in config/pmt.id. It also reads
 * and writes generic_settings documents in the configuration index through ElasticSearchClient.
 */
package com.adobe.pms.config;

import com.adobe.pms.bean.SSLConfig;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.utils.CommonUtil;
import com.adobe.pms.utils.JSONReaderWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.core.Response;

/**
 * The monitor's configuration: config/pms.properties and config/pmt.id of its home, and the
 * generic settings documents in the configuration index.
 */
public class ConfigService {
	private final PMTConfig pmsConfig;
	private boolean sslEnabled;
	private String pmtId;

	public ConfigService() {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(Constants.PMS_HOME, "config", "pms.properties"))) {
			props.load(in);
		} catch (IOException e) {
			// A missing or unreadable properties file is rethrown unchecked, so construction fails
			// rather than leaving a service without settings.
			throw new UncheckedIOException(e);
		}
		pmsConfig = new PMTConfig(props);
	}

	public PMTConfig getPMSConfig() {
		return pmsConfig;
	}

	/**
	 * Null when no key store is configured.
	 */
	public SSLConfig getSSLConfig() {
		Properties props = pmsConfig.getProperties();
		String keyStore = props.getProperty("ssl.keystore");
		if (CommonUtil.isStringEmpty(keyStore)) {
			return null;
		}
		// A relative ssl.keystore such as keys/pms.p12 becomes PMS_HOME/keys/pms.p12. An absolute
		// path is kept as it is, because Path.resolve returns an absolute argument unchanged.
		return new SSLConfig(Paths.get(Constants.PMS_HOME).resolve(keyStore).toString(),
				props.getProperty("ssl.keystore.password", ""), props.getProperty("ssl.keystore.type", "PKCS12"));
	}

	public void setSSLEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * The id of this monitor, made on its first start and kept in config/pmt.id.
	 */
	public synchronized String getPmtId() {
		// The method is synchronized so that concurrent first calls cannot each generate and write
		// a different id. Later calls return the cached value without touching the file.
		if (pmtId == null) {
			Path file = Paths.get(Constants.PMS_HOME, "config", "pmt.id");
			try {
				if (Files.exists(file)) {
					// Trimming keeps surrounding whitespace or a trailing newline in the file out
					// of the id.
					pmtId = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
				} else {
					pmtId = UUID.randomUUID().toString();
					// Files.write fails when the config folder does not exist, and the failure
					// surfaces as an UncheckedIOException.
					Files.write(file, pmtId.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return pmtId;
	}

	public GenericSettings getGenericConfigurationData(String id) {
		String source = ElasticSearchClient.INSTANCE.getSource("configuration", "generic_settings", id);
		// When getSource returns null, this returns null instead of deserializing.
		return source == null ? null : JSONReaderWriter.deserialize(source, GenericSettings.class);
	}

	/**
	 * body is an update request: {"doc": ..., "doc_as_upsert": true}.
	 */
	public Response setGenericConfigurationData(String body, String id) {
		org.elasticsearch.client.Response response = ElasticSearchClient.INSTANCE.updateDocument("configuration",
				"generic_settings", id, body);
		// A null response from updateDocument becomes HTTP 500. Otherwise the datastore's own
		// status code, such as 200 or 201, is passed on with no body.
		if (response == null) {
			return Response.serverError().build();
		}
		return Response.status(response.getStatusLine().getStatusCode()).build();
	}
}
