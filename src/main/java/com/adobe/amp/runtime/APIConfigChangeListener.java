/*
 * Receives cluster configuration-change events as an integer type plus a comma-separated message
 * and applies each one to this node through the ResourceConfigService. The message is split into
 * tokens, each known type checks for an exact token count, and organization tokens go through
 * getOrganization before the matching reload, delete, block or unblock call. Type 22 works
 * differently: it fetches logo bytes from the config service and writes them to a file under the
 * apim.home directory. Unknown types and messages with an unexpected token count are dropped
 * without any log entry.
 */
package com.adobe.amp.runtime;

import com.adobe.amp.spi.config.ConfigurationException;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.user.SecretKeyType;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.redis.RedisPubSubListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All changes to the API Configuration are propagated via PubSub events. Updating of changes on each
 * node happen via this listener.
 */
public class APIConfigChangeListener implements RedisPubSubListener {

	private ResourceConfigService configService;
	private static Logger log = LogManager.getLogger(APIConfigChangeListener.class.getName());
	/**
	 * Static, so every listener instance shares it. Each type 22 event overwrites it before use,
	 * so its value only matters within a single call.
	 */
	private static String logoAbsPath;

	public APIConfigChangeListener(ResourceConfigService resourceConfigServiceImpl) {
		this.configService = resourceConfigServiceImpl;
	}

	/**
	 * The type picks the action, and the token order inside message is fixed per type. For
	 * example, type 1 with "orders,v2,null" reloads API orders, version v2, in the default
	 * organization.
	 */
	public void processMessage(int type, String message) {
		log.debug("Pub/Sub: API Configuration changed ");
		// Tokenizing runs before the switch, so even unknown types pay for the parse. Every branch
		// then reads from this list.
		List<String> tokens = parseMessage(message);
		switch (type) {
		case 1:
			// A short or long message fails this check and skips the case silently. The same
			// pattern guards every branch below.
			if (tokens.size() == 3) {
				String apiName = tokens.get(0);
				String version = tokens.get(1);
				String organization = tokens.get(2);
				log.info("Configuration changed for API " + apiName + " version " + version + " organization"
						+ organization);
				// In this branch the organization is resolved only after the log line, so the log
				// shows the raw token, while branch 2 logs the resolved value.
				organization = getOrganization(organization);
				configService.reloadApiMetadata(organization, apiName, version);
				log.info("Successfully updated API " + apiName + " version " + version);
			}
			break;
		case 2:
			if (tokens.size() == 3) {
				String apiName = tokens.get(0);
				String version = tokens.get(1);
				String organization = tokens.get(2);
				organization = getOrganization(organization);
				log.info("Configuration changed for API " + apiName + " version " + version + " organization"
						+ organization);
				configService.deleteApi(organization, apiName, version, false);
				log.info("Successfully deleted API " + apiName + " version " + version);

			}
			break;
		case 3:
			// This message carries only the API name and no organization, so getOrganization is
			// not applied.
			if (tokens.size() == 1) {
				String apiName = tokens.get(0);
				log.info("Configuration changed for API " + apiName);
				configService.deleteApiMetaDataAllVersions(apiName, false);
				log.info("Successfully deleted all versions of API " + apiName);
			}
			break;
		case 4:
			if (tokens.size() == 2) {
				String userName = tokens.get(0);
				String organization = tokens.get(1);
				organization = getOrganization(organization);
				log.info("Configuration changed for User " + userName);
				configService.reloadApiUser(organization, userName, false);
				log.info("Successfully updated user " + userName);
			}
			break;
		// Types 5 and 6 take the same token layout and make the same reload call.
		case 5:
		case 6:
			if (tokens.size() == 3) {
				String userName = tokens.get(0);
				String applicationName = tokens.get(1);
				String organization = tokens.get(2);
				organization = getOrganization(organization);
				log.info("Configuration changed for Application " + applicationName);
				configService.reloadApplication(organization, userName, applicationName);
				log.info("Successfully updated Application " + applicationName);
			}
			break;
		case 7:
			if (tokens.size() == 3) {
				String userName = tokens.get(0);
				String applicationName = tokens.get(1);
				String organization = tokens.get(2);
				organization = getOrganization(organization);
				log.info("Configuration changed for Application " + applicationName);
				configService.deleteApplication(organization, userName, applicationName, false);
				log.info("Successfully deleted Application " + applicationName);
			}
			break;
		case 8:
			if (tokens.size() == 1) {
				// Blocking only logs when the service reports a change. A false result is neither
				// logged nor retried.
				boolean result = configService.blockApplication(tokens.get(0), false);
				if (result)
					log.info("Successfully Blocked the Application " + tokens.get(0));
			}
			break;
		case 9:
			if (tokens.size() == 1) {
				boolean result = configService.unblockApplication(tokens.get(0), false);
				if (result)
					log.info("Successfully unBlocked the Application " + tokens.get(0));
			}
			break;
		case 10:
			if (tokens.size() == 4) {
				// Enum valueOf needs an exact constant name and throws IllegalArgumentException
				// for anything else. Nothing here catches it, so it escapes processMessage.
				SecretKeyType keyType = SecretKeyType.valueOf(tokens.get(0));
				String userName = tokens.get(1);
				String applicationName = tokens.get(2);
				String organization = tokens.get(3);
				organization = getOrganization(organization);

				log.info("Configuration changed for Application " + applicationName);
				configService.reloadApplication(organization, userName, applicationName, keyType);
				log.info("Successfully deleted Application " + applicationName);
			}
			break;
		case 11:
			if (tokens.size() == 4) {
				String userName = tokens.get(0);
				String clientId = tokens.get(1);
				String subscriptionName = tokens.get(2);
				String organization = tokens.get(3);
				organization = getOrganization(organization);
				log.info("Configuration changed for Subscription ");
				configService.reloadSubsciption(organization, userName, clientId, subscriptionName);
				log.info("Successfully updated Subscription ");
			}
			break;
		case 12:
			if (tokens.size() == 4) {
				String userName = tokens.get(0);
				String clientId = tokens.get(1);
				String subscriptionName = tokens.get(2);
				String organization = tokens.get(3);
				organization = getOrganization(organization);
				log.info("Configuration changed for Subscription ");
				configService.updateSubsciption(organization, userName, clientId, subscriptionName);
				log.info("Successfully updated Subscription ");
			}
			break;
		case 13:
			// Six tokens are expected: subscriber, client id, API name, version, owner
			// organization and target organization. Both organizations are resolved separately.
			if (tokens.size() == 6) {
				String subscriber = tokens.get(0);
				String clientId = tokens.get(1);
				String apiName = tokens.get(2);
				String version = tokens.get(3);
				String ownerorganization = tokens.get(4);
				ownerorganization = getOrganization(ownerorganization);
				String targetOrganization = tokens.get(5);
				targetOrganization = getOrganization(targetOrganization);
				log.info("Configuration changed for Subscription ");
				configService.deleteSubscription(ownerorganization, subscriber, clientId, targetOrganization, apiName,
						version, false);
				log.info("Successfully deleted Subscription ");
			}
			break;
		case 22:
			if (tokens.size() == 3) {
				String apiname = tokens.get(0);
				String apiversion = tokens.get(1);
				String organization = tokens.get(2);
				organization = getOrganization(organization);
				log.info("Storing the API logo in the nodes");
				// The key is the organization prefix, then "apiMetaDataLogo:", then name_version.
				// For example, API orders version v2 gives prefix + "apiMetaDataLogo:orders_v2".
				String key = MultitenancyConstants.getOrganizationPrefix(organization) + "apiMetaDataLogo"
						+ ":" + apiname + '_' + apiversion;
				byte[] imageBytes = configService.fetchApiLogo(key.getBytes());
				try {
					// Without this system property there is no base directory.
					// ConfigurationException is thrown here and is not an IOException, so the
					// catch below does not handle it.
					String apimHome = System.getProperty("apim.home");
					if (null == apimHome) {
						throw new ConfigurationException("Failed to replicate api logo, Groot Home is not set");
					}

					File logoPath = new File(apimHome + File.separator + "wwwroot" + File.separator + "portal"
							+ File.separator + "images" + File.separator + "logo");
					// The canonical form resolves symbolic links and dot segments. If that fails,
					// the absolute path is used, which still serves as the containment base.
					try {
						logoAbsPath = logoPath.getCanonicalPath();
					} catch (IOException e) {
						logoAbsPath = logoPath.getAbsolutePath();
					}
					String logoFilePath = logoAbsPath + File.separator + apiname + '_' + apiversion;
					// The API name and version come straight from the message. Resolving the
					// combined path shows where the file would really land.
					String logoCanonicalPath = new File(logoFilePath).getCanonicalPath();
					// The trailing separator makes a sibling directory such as "logoX" fail the
					// prefix test. A path that resolves outside the directory is logged and
					// nothing is written.
					if (!logoCanonicalPath.startsWith(logoAbsPath + File.separator)) {
						log.error("API logo path for API " + apiname + " version " + apiversion
								+ " is outside the logo directory");
					} else {
						writeFileFromByte(imageBytes, logoFilePath);
					}
				} catch (IOException e) {
					log.error("Failed to store the logo for API " + apiname + " version " + apiversion, e);
				}
			}
			break;
		case 23:
			if (tokens.size() == 3) {
				String apiname = tokens.get(0);
				String apiversion = tokens.get(1);
				String organization = tokens.get(2);
				organization = getOrganization(organization);
				log.info("Deleting the API logo in the nodes");
				configService.deleteApiLogo(organization, apiname, apiversion, false);
			}
			break;

		case 25:
			if (tokens.size() == 2) {
				String userName = tokens.get(0);
				String organization = tokens.get(1);
				organization = getOrganization(organization);
				log.info("Deleting User " + userName);
				configService.deleteUser(organization, userName, false);
				log.info("Successfully deleted the user " + userName);
			}
			break;
		// This type has two shapes. Three tokens reload a user keystore, and two tokens reload an
		// organization keystore. Any other count is ignored.
		case 27:
			if (tokens.size() == 3) {
				String userName = tokens.get(0);
				String keyStoreName = tokens.get(1);
				String organization = getOrganization(tokens.get(2));
				log.info("Reloading KeyStore " + keyStoreName + " for User " + userName);
				configService.reloadUserKeyStore(organization, userName, keyStoreName);
				log.info("Successfully reloaded the keystore " + keyStoreName);
			} else if (tokens.size() == 2) {
				String keyStoreName = tokens.get(0);
				String organization = getOrganization(tokens.get(1));
				log.info("Reloading KeyStore " + keyStoreName + " of Organization " + organization);
				configService.reloadOrgKeyStore(organization, keyStoreName);
				log.info("Successfully reloaded the keystore " + keyStoreName);
			}
			break;
		case 28:
			if (tokens.size() == 3) {
				String userName = tokens.get(0);
				String policyId = tokens.get(1);
				String organization = tokens.get(2);
				organization = getOrganization(organization);
				log.info("Reloading Policy " + policyId + " for User " + userName);
				configService.reloadUserPolicy(organization, userName, policyId);
				log.info("Successfully reloaded the policy " + policyId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * StringTokenizer skips empty tokens, so "a,,b" yields two tokens, not three. A message with a
	 * blank field therefore fails the size checks above.
	 */
	private List<String> parseMessage(String message, String deLimit) {
		StringTokenizer tokens = new StringTokenizer(message, deLimit);
		List<String> tokenList = new ArrayList<>();
		while (tokens.hasMoreTokens()) {
			tokenList.add(tokens.nextToken());
		}
		return tokenList;
	}

	/**
	 * Every event in this listener uses a comma as the only delimiter. A field that contains a
	 * comma would shift all later tokens.
	 */
	private List<String> parseMessage(String message) {
		return parseMessage(message, ",");
	}

	/**
	 * A sender with no organization writes it as the text "null": that is the default
	 * organization.
	 */
	private String getOrganization(String organization) {
		// Null and empty values also map to the default organization, not only the text "null".
		if (organization == null || organization.isEmpty() || organization.equals("null")) {
			return MultitenancyConstants.DEFAULT_ORGANIZATION;
		}
		return organization;
	}

	private void writeFileFromByte(byte[] filedata, String path) throws IOException {
		File file = new File(path);
		// Parent directories and the empty file are created only when the parent is missing. If
		// the parent exists, the stream below creates the file.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs(); // ensure parent directory...
			file.createNewFile(); // now the file is there fo sure.
		}
		FileOutputStream fileOuputStream = null;
		try {

			// Opening the stream without append replaces any earlier logo at this path.
			fileOuputStream = new FileOutputStream(path);
			fileOuputStream.write(filedata);
			fileOuputStream.flush();
		} finally {
			if (fileOuputStream != null) {
				try {
					fileOuputStream.close();
				} catch (IOException e) {
					// A close failure is only logged, but a write failure propagates to the
					// caller's IOException handler.
					log.error("Error : Error while writing image bytes to file", e);
				}
			}
		}
	}

}
