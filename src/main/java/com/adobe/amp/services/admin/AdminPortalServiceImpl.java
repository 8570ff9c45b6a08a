/*
 * Serves the administrator REST endpoints at the root path. It reads and saves platform settings
 * (caching, mail, security, Redis, listener details, metrics, debug logging and clustering),
 * reports license and hotfix status, and manages client applications. Each handler fetches a
 * service from the inherited base class, delegates to it, and wraps the outcome in a JAX-RS
 * Response. The class-level annotation requires the administrator role, and handlers annotated
 * with both roles also admit orgadmin, scoping their data by getUserOrganization(). Stored
 * passwords go out as a fixed twelve-asterisk mask, and the same mask coming back in means keep
 * the stored password.
 */
package com.adobe.amp.services.admin;

import com.adobe.amp.PortalMessages;
import com.adobe.amp.UserLoginServiceImpl;
import com.adobe.amp.lic.LicenseValidate;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.UpdateStatusDTO;
import com.adobe.amp.spi.cluster.models.ClusterNode;
import com.adobe.amp.spi.log.InvertedMarker;
import com.adobe.amp.spi.log.LogConfig;
import com.adobe.amp.spi.log.LogService;
import com.adobe.amp.spi.metrics.MetricConfig;
import com.adobe.amp.spi.models.CachingConfigDAO;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.models.user.SecretKeyType;
import com.adobe.amp.spi.notification.MailConfigDAO;
import com.adobe.amp.spi.portal.AdminPortalService;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.security.RolesAllowed;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.userstore.UserStorePair;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;
import com.adobe.amp.spi.web.CoreConfig;
import com.adobe.amp.spi.web.ListenerServerDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Path;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * Any handler without its own RolesAllowed inherits this administrator-only rule; handlers that
 * list both roles widen it to orgadmin as well.
 */
@Path("/")
@RolesAllowed({ "administrator" })
public class AdminPortalServiceImpl extends UserLoginServiceImpl implements AdminPortalService {

	// Gives the base class both roles that endpoints here accept, as a fixed-size list.
	@Override
	protected List<String> getAllowedRoles() {
		return Arrays.asList("administrator", "orgadmin");
	}

	/**
	 * The keystores of the administrator's organization, which its user-store scripts read.
	 */
	@Override
	protected KeyManager getKeyManager() {
		// Null when the caller has no organization, so code that uses the key manager must
		// tolerate null.
		return getUserOrganization() == null ? null : getResourceConfigService().getOrganizationKeyManager(getUserOrganization());
	}

	@Override
	@RolesAllowed({ "administrator", "orgadmin" })
	public Response getLoginStatus() {
		String user = getUser();
		// A missing user answers 401 with the localized login-required message instead of
		// throwing.
		if (null == user) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(getUnAuthorizedResponse(PortalMessages.getString("UserLoginServiceImpl.requiredlogin"))).build();
		} else {
			// The lookup is scoped to the caller's organization, so a user of the same name in
			// another organization is not returned.
			ApiUser apiUser = getResourceConfigService().getApiUser(getUserOrganization(), user);
			return Response.ok(apiUser).build();
		}

	}

	@Override
	@RolesAllowed({ "administrator", "orgadmin" })
	public Response logout(String amp_token) {
		// With no token there is no session to end, so the call succeeds without touching any
		// cookie.
		if (amp_token != null) {
			getSecurityService().getPortalSessionManager().removeSession(amp_token);
		} else {
			return Response.ok().build();
		}
		String portalServerPath = getPortalContextPath();

		// Each cookie has an empty value and max-age 0 so the client drops it; the path must match
		// where it was set, e.g. a context path of "/" gives "/analytics", "/amp", "/portal" and
		// "/admin".
		NewCookie metricsCookie = new NewCookie("AMPSESSIONID", "", (portalServerPath + "analytics"), null, "", 0, false);
		NewCookie apiCookie = new NewCookie("AMPSESSIONID", "", (portalServerPath + "amp"), null, "", 0, false);
		NewCookie publisherCookie = new NewCookie("AMPSESSIONID", "", (portalServerPath + "portal"), null, "", 0, false);
		NewCookie adminCookie = new NewCookie("AMPSESSIONID", "", (portalServerPath + "admin"), null, "", 0, false);
		return Response.ok().cookie(metricsCookie, apiCookie, publisherCookie,adminCookie).build();
	}

	@Override
	public Response setCachingConfig(CachingConfigDAO config) {
		try {
			// A failed save becomes a bare 500 with no body.
			getConfigService().getCachingConfig().save(config);
		} catch (ServiceException e) {
			return Response.serverError().build();
		}
		return Response.ok().build();
	}
	
	@Override
	public Response checkRemainingExpiryDay() {
		// VerifyLicense runs first so that the static daysRemaining field is read after
		// verification.
		LicenseValidate.VerifyLicense();
		int remainingDays = LicenseValidate.daysRemaining;
		// Only a positive count other than -100 yields a body: 15 returns the remaining-days DTO,
		// while 0, a negative count or -100 give an empty 200.
		if(remainingDays != -100 && remainingDays > 0)
			return Response.ok().entity(UpdateStatusDTO.getRemainingDays(remainingDays)).build();
		else
			return Response.ok().build();
	}

	@Override
	public Response getCachingConfig() {
		try {
			CachingConfigDAO config = getConfigService().getCachingConfig().getCachingConfigDAO();
			return Response.ok(config).build();
		} catch (ServiceException e) {
			return Response.serverError().build();
		}
	}

	@Override
	public Response getClusterNodes() {
		// Passes false where getClusterNodeStatus passes true; a null result becomes an empty list
		// so the response always carries a list.
		List<ClusterNode> nodes = getClusterService().getClusterNodes(false);
		if (nodes == null) {
			nodes = Collections.emptyList();
		}
		return Response.ok(nodes).build();
	}

	@Override
	@RolesAllowed({ "administrator", "orgadmin" })
	public Response getMailConfig() throws ServiceException {

		MailConfigDAO mailConfig = getConfigService().getMailConfig().getMailConfigDAO(getUserOrganization());

		// A non-empty password is masked on the copy made by clone(), leaving the object the
		// service returned unmasked; a null or empty password is sent as is.
		if (mailConfig != null) {
			String password = mailConfig.getPassword();
			if (password != null && password.length() > 0) {
				mailConfig = mailConfig.clone();
				mailConfig.setPassword("************");
			}

		}
		return Response.ok(mailConfig).build();
	}

	@Override
	@RolesAllowed({ "administrator", "orgadmin" })
	public Response setMailConfig(MailConfigDAO mailConfig) throws ServiceException {
		String userOrganization = getUserOrganization();
		MailConfigDAO savedMailConfig = getConfigService().getMailConfig().getMailConfigDAO(userOrganization);
		// The organization is forced to the caller's, so a request body naming another
		// organization cannot save into it.
		mailConfig.setOrganization(userOrganization);

		String password = mailConfig.getPassword();
		// The mask that getMailConfig sends means the password is unchanged, so it is replaced
		// with the stored one before saving.
		if (password != null && password.equals("************")) {
			if (savedMailConfig != null) {
				mailConfig.setPassword(savedMailConfig.getPassword());
			}
		}

		getConfigService().getMailConfig().save(mailConfig);
		return Response.ok().build();
	}

	@Override
	public Response getSecurityConfig() {
		SecurityConfig settings = getSecurityService().getSecurityConfig();
		return Response.ok().entity(settings).build();
	}

	@Override
	public Response setSecurityConfig(SecurityConfig config) {
		getSecurityService().getSecurityConfig().save(config);
		// Answers with the config as read back after the save rather than echoing the request
		// body.
		return Response.ok().entity(getSecurityService().getSecurityConfig()).build();
	}

	@Override
	public Response updateRedisConfig(RedisClientConfig config) throws Exception {
		String redisPassword = config.getPassword();
		boolean migrated = false;
		// The mask means keep the current password, taken from the live client config before
		// anything is persisted.
		if (redisPassword != null && redisPassword.equals("************")) {
			config.setPassword(getRedisService().getClientConfig().getPassword());
		}
		// The settings are persisted before migration runs, and the migration result is checked
		// only at the end, so the new settings are applied even when migration returns false.
		getConfigService().getRedisClientConfig().updateRedisSetting(config, true);
		if (config.isMigrate()) {
			migrated = getConfigService().migrateRedis(config);
		}
		getConfigService().getRedisService().getConfig().updateRedisConfig(config);
		// Updating Redis Client Config
		getRedisService().getClientConfig().setHost(config.getHost());
		getRedisService().getClientConfig().setPort(config.getPort());
		if (redisPassword != null && !redisPassword.equals("************")) {
			getRedisService().getClientConfig().setPassword(config.getPassword());
		}
		getRedisService().getClientConfig().setTimeout(config.getTimeout());
		// A requested migration that returned false yields 500, after the settings above have
		// already been applied.
		if(config.isMigrate() && !migrated) {
			return Response.serverError().build();
		}
		return Response.ok(config).build();
	}

	@Override
	public Response getRedisConfig() throws Exception {
		RedisClientConfig redisConfig = getRedisService().getClientConfig();
		String password = redisConfig.getPassword();
		// Masks a non-empty password on a clone; with no password the live object itself is
		// returned and its cluster flag is set directly on it.
		if (password != null && password.length() > 0) {
			redisConfig = redisConfig.clone();
			redisConfig.setPassword("************");
		}
		redisConfig.setCluster(getRedisService().isCluster());
		return Response.ok(redisConfig).build();
	}

	@Override
	public Response setProxyServerDetails(ListenerServerDetails proxyServerDetails) throws Exception {
		// The host is stored on the core config apart from the details object, and
		// getProxyServerDetails reads it back from there.
		getConfigService().getCoreConfig().setHost(proxyServerDetails.getHost());
		getConfigService().getCoreConfig().setProxyServerDetails(proxyServerDetails);
		return Response.ok().build();
	}

	@Override
	@RolesAllowed({ "administrator", "orgadmin" })
	public Response getProxyServerDetails() throws Exception {
		ListenerServerDetails proxyServerDetails = getDeploymentService().getConfig().getProxyServerDetails();
		// Copies the core config's host onto the returned details object so the client sees it in
		// one place.
		proxyServerDetails.setHost(getDeploymentService().getConfig().getHost());
		return Response.ok(proxyServerDetails).build();
	}

	@Override
	public Response setPortalServerDetails(ListenerServerDetails portalServerDetails) throws Exception {
		getServiceRepository().getConfigService().getCoreConfig().setPortalServerDetails(portalServerDetails);
		return Response.ok().build();
	}

	@Override
	public Response getPortalServerDetails() throws Exception {
		CoreConfig config = getDeploymentService().getConfig();
		ListenerServerDetails portalServerDetails = config.getPortalServerDetails();
		return Response.ok(portalServerDetails).build();
	}

	@Override
	public Response getMetricConfig() throws Exception {
		MetricConfig config = getMetricService().getConfig();
		return Response.ok(config).build();
	}

	@Override
	public Response addMetricConfig(MetricConfig metricConfig) throws Exception {
		// Copies each tunable field onto the live config rather than replacing the object, so any
		// setting not listed here keeps its current value; the same object is then saved and
		// handed back to the service.
		MetricConfig config = getMetricService().getConfig();
		config.setClusterName(metricConfig.getClusterName());
		config.setClientType(metricConfig.getClientType());
		config.setRemoteServers(metricConfig.getRemoteServers());
		config.setSniff(metricConfig.isSniff());
		config.setMaxActionsPerBulkRequest(metricConfig.getMaxActionsPerBulkRequest());
		config.setMaxConcurrentBulkRequests(metricConfig.getMaxConcurrentBulkRequests());
		config.setMaxVolumePerBulkRequest(metricConfig.getMaxVolumePerBulkRequest());
		config.setFlushInterval(metricConfig.getFlushInterval());
		config.setStatsInterval(metricConfig.getStatsInterval());
		config.setRefreshInterval(metricConfig.getRefreshInterval());
		config.setSocketTimeOut(metricConfig.getSocketTimeOut());
		config.setConnetctionTimeOut(metricConfig.getConnetctionTimeOut());
		config.save();
		getMetricService().setConfig(config);
		return Response.ok().build();
	}

	@Override
	public Response getDebugLogConfig() throws Exception {
		LogService logService = getLogService();
		return Response.ok(logService.getConfig().getDebugRootMarker()).build();
	}

	@Override
	public Response setDebugLogConfig(InvertedMarker rootMarker) throws Exception {
		LogService logService = getLogService();
		LogConfig config = logService.getConfig();
		config.setDebugRootMarker(rootMarker);
		// reconfigure applies the new marker to logging before save persists it.
		logService.reconfigure();
		config.save();
		return Response.ok().build();
	}

	@Override
	public Response isClusterEnabled() {
		boolean enabled = getClusterService().isClusterEnabled();
		return Response.ok(enabled).build();
	}

	@Override
	public Response setClusterEnabled(String enabled) {
		try {
			// parseBoolean does not throw: only "true" in any letter case enables clustering, so
			// "yes" or null gives false; the catch covers failures from the cluster service.
			boolean flag = Boolean.parseBoolean(enabled);
			getClusterService().setClusterEnabled(flag);
		} catch (Exception e) {
			return Response.serverError().build();
		}
		return Response.ok().build();

	}

	@Override
	public Response removeClusterNodes(List<ClusterNode> nodes) {

		getClusterService().removeNodes(nodes);
		return Response.ok().build();
	}

	@Override
	public Response getClusterNodeStatus() {
		// Passes true where getClusterNodes passes false; null again becomes an empty list.
		List<ClusterNode> nodes = getClusterService().getClusterNodes(true);
		if (nodes == null) {
			nodes = Collections.emptyList();
		}
		return Response.ok(nodes).build();
	}

	// Pairs a Redis client config with a flag saying whether Redis runs as a cluster.
	public static class RedisConfigDTO {

		private boolean isCluster;
		private RedisClientConfig redisConfig;

		public RedisConfigDTO(boolean isCluster, RedisClientConfig redisConfig) {
			super();
			this.isCluster = isCluster;
			this.redisConfig = redisConfig;
		}

		public boolean isCluster() {
			return isCluster;
		}

		public void setCluster(boolean isCluster) {
			this.isCluster = isCluster;
		}

		public RedisClientConfig getRedisConfig() {
			return redisConfig;
		}

		public void setRedisConfig(RedisClientConfig redisConfig) {
			this.redisConfig = redisConfig;
		}

	}

	// Marks whether a provider entry came from a user store or a SAML identity provider.
	private enum ProviderType {
		USERSTORE, SAML_IDP
	}

	// One entry in the list returned by getAllLogicalUserProviders.
	public static class UserProviderDTO {

		private ProviderType type;
		private String storeName;
		private String storeId;

		public ProviderType getType() {
			return type;
		}

		public void setType(ProviderType type) {
			this.type = type;
		}

		/**
		 * Name and id go through the setters; for SAML entries both hold the provider's map key.
		 */
		public UserProviderDTO(ProviderType type, String name, String id) {
			super();
			this.type = type;
			this.setStoreName(name);
			this.setStoreId(id);
		}

		public String getStoreName() {
			return storeName;
		}

		public void setStoreName(String storeName) {
			this.storeName = storeName;
		}

		public String getStoreId() {
			return storeId;
		}

		public void setStoreId(String storeId) {
			this.storeId = storeId;
		}

	}

	@Override
	@RolesAllowed({ "administrator", "orgadmin" })
	public Response getAllLogicalUserProviders() throws Exception {

		List<UserProviderDTO> dto = new ArrayList<>();
		// User stores are added first, then SAML providers; a null or empty source is skipped, so
		// the result may be empty but is never null.
		List<UserStorePair> userStores = getSecurityService().getUserStores(getUserOrganization());
		if (userStores != null && userStores.size() > 0) {
			userStores.forEach((pair) -> {
				dto.add(new UserProviderDTO(ProviderType.USERSTORE, pair.getStoreName(), pair.getStoreId()));
			});
		}

		Map<String, SAMLIdpConfiguration> idps = getSecurityService().getFederationProviderService(getUserOrganization()).getAllSAMLIdentityProviders();

		if (idps != null && idps.size() > 0) {
			// Only map keys are used, so each SAML provider appears once with its key as both name
			// and id, in the map's iteration order.
			List<String> idpNames = idps.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());
			idpNames.forEach((name) -> {
				dto.add(new UserProviderDTO(ProviderType.SAML_IDP, name, name));
			});

		}
		return Response.ok().entity(dto).build();
	}

	
	// Deletes the file if it exists and swallows any exception, so a failed delete never changes
	// the response.
	private void removeFile(String filepath){
		try {
			final java.nio.file.Path path = Paths.get(filepath);
			Files.deleteIfExists(path);
		} catch (final Exception e) {
			
		}
	}
	
	@Override
	public Response checkUpdateStatus() {
		String grootHome = System.getProperty("apim.home");
		// The status file sits at <apim.home>/hf-updates/hotfix.txt.
		if (new File(grootHome + File.separator + "hf-updates" + File.separator + "hotfix.txt").exists()) {
			BufferedReader br = null;

			try {
				br = new BufferedReader(new FileReader(grootHome + File.separator + "hf-updates" + File.separator + "hotfix.txt"));
				// Only the first line is read; an empty file is treated as an empty status.
				String status = br.readLine();
				if (status == null) {
					status = "";
				}
				// Matching is by substring in this order, e.g. a line "STATUS: FAILURE" takes the
				// second branch; each recognized status deletes the file so it is reported once,
				// and SUCCESS alone returns an empty 200.
				if (status.contains("SUCCESS")) {
					br.close();
					removeFile(grootHome + File.separator + "hf-updates" + File.separator + "hotfix.txt");
					return Response.ok().build();
				} else if (status.contains("FAILURE")) {
					br.close();
					removeFile(grootHome + File.separator + "hf-updates" + File.separator + "hotfix.txt");
					return Response.ok().entity(UpdateStatusDTO.getStatus(Messages.getString("UpdateStatus.1"))).build();
				} else if (status.contains("UNINSTALL_FAILED")){
					br.close();
					removeFile(grootHome + File.separator + "hf-updates" + File.separator + "hotfix.txt");
					return Response.ok().entity(UpdateStatusDTO.getStatus(Messages.getString("UpdateStatus.2"))).build();
				} else if(status.contains("UNINSTALL_SUCCEED")) {
					br.close();
					removeFile(grootHome + File.separator + "hf-updates" + File.separator + "hotfix.txt");
					return Response.ok().entity(UpdateStatusDTO.getStatus(Messages.getString("UpdateStatus.3"))).build();
				} else {
					// An unrecognized status also deletes the file and falls through to the
					// default message at the end.
					br.close();
					removeFile(grootHome + File.separator + "hf-updates" + File.separator + "hotfix.txt");
				}
			} catch (FileNotFoundException e) {
				Response.ok().entity(UpdateStatusDTO.getStatus(Messages.getString("UpdateStatus.4"))).build();
			} catch (IOException e) {
				return Response.ok().entity(UpdateStatusDTO.getStatus(Messages.getString("UpdateStatus.4"))).build();
			} finally {
				// Closing again here is harmless after the explicit close in each branch and
				// covers the exits where no branch closed the reader.
				if (br != null) {
					try {
						br.close();
					} catch (IOException ce) {
					}
				}
			}
		}
		// Reached when no status file exists or its status was unrecognized, giving the same
		// message as a read error.
		return Response.ok().entity(UpdateStatusDTO.getStatus(Messages.getString("UpdateStatus.4"))).build();
	}
	
    @Override
    public Response getApplication(String clientId) {
        ApiUserApplication app = getResourceConfigService().getApplication(clientId);
        // An application outside the caller's allowed organizations gets the same 404 as a missing
        // one, so the response does not show whether the client id exists.
        if (app != null && isUserAllowed(app.getOrganization())) {
            return Response.ok(app).build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }
    
    
    @Override
    public Response updateAppKeys(String clientId, String keyType, String environment, String newKey) {
        // An unknown environment and key-type pair yields null and so a 404, the same as a missing
        // or disallowed application.
        SecretKeyType secretKeyType = SecretKeyType.get(environment, keyType);
        if (secretKeyType != null) {
        	ApiUserApplication app = getResourceConfigService().getApplication(clientId);
        	if (app != null && isUserAllowed(app.getOrganization())) {
        		// The app is returned as it was looked up, after the key update is delegated.
        		getResourceConfigService().updateApplicationKey(app, newKey, secretKeyType, true);
        		return Response.ok(app).build();
        	}
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response blockApplication(String clientId) {
        ApiUserApplication app = getResourceConfigService().getApplication(clientId);
        if (app != null && isUserAllowed(app.getOrganization())) {
        	// Blocks by client id after the organization check and returns the object looked up
        	// before the change.
        	getResourceConfigService().blockApplication(clientId, true);
            return Response.ok(app).build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response unblockApplication(String clientId) {
        ApiUserApplication app = getResourceConfigService().getApplication(clientId);
        if (app != null && isUserAllowed(app.getOrganization())) {
        	// Mirrors blockApplication: the same organization check, then unblocks by client id.
        	getResourceConfigService().unblockApplication(clientId, true);
            return Response.ok(app).build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }
    
    @Override
    public Response ping(){
    	return Response.ok().build();
    }
}
