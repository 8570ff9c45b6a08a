/*
 * Starts the security layer on top of the user store service: startService takes the Redis service
 * from the config service, registers this service, the config and Redis in the static
 * ServiceHolder, subscribes a SecurityConfigChangeListener, installs the BouncyCastle provider and
 * runs setup. Setup reads the security config, collects security validators keyed by auth
 * identifier, builds two Redis-backed session managers, sets up the user service and deploys the
 * OAuth2 and SAML web components. setResourceConfigService and setDeploymentService must be called
 * before startService, because setup reads the resource config from ServiceHolder and deploys
 * through deploymentService.
 */
package com.adobe.amp.security;

import com.adobe.amp.oauth2.SecurityHeadersFilter;
import com.adobe.amp.security.session.RedisSessionManager;
import com.adobe.amp.security.util.SecurityUtils;
import com.adobe.amp.security.util.Utils;
import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.security.AMPSessionManager;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityValidator;
import com.adobe.amp.spi.security.SessionSettings;
import com.adobe.amp.spi.util.ServiceProviderUtils;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.FilterInfo;
import com.adobe.amp.spi.web.ServletInfo;
import com.adobe.amp.userstore.impl.UserStoreService;

import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.transport.servlet.CXFServlet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Core Security Service, used to manage sessions and security validators
 * 
 *
 */
public class SecurityServiceImpl extends UserStoreService {
  
  /** Log */
  private static Logger log = LogManager.getLogger(SecurityServiceImpl.class.getName());
  /**
   * The configuration.
   */
  private SecurityConfig securityConfig;
  /** Session manager */
  private AMPSessionManager portalSessionManager;
  /**
   * Built in loadSessionManagers with the same Redis service as the portal manager but separate
   * key prefixes; null until startService has run.
   */
  private AMPSessionManager oAuthSessionManager;
  /**
   * Registered Security Validator instances
   * 
   */
  private Map<String, SecurityValidator> secValidators = new HashMap<>();
  /**
   * Injected through setDeploymentService; addOAuth2Servlets calls it without a null check, so it
   * must be set before startService.
   */
  private DeploymentService deploymentService;
  /**
   * Only stored and returned; nothing in this class calls into it.
   */
  private ScriptService scriptService;

  /**
   * Start the security service
   */
  @Override
  public void startService() throws ServiceException {
    // Set up redis
    RedisService redisService = getConfigService().getRedisService();

    // Initialize our service holder
    ServiceHolder.setRedisService(redisService);
    // The holder is filled before setup so that code reading ServiceHolder during setup already
    // gets these instances.
    ServiceHolder.setSecurityService(this);
    ServiceHolder.setConfigService(getConfigService());

    // Subscribes to the "com.adobe.amp.pubsup.security" channel, handing the listener this service
    // instance.
    log.info(Messages.getString("SecurityServiceImpl.subscriberedispubsubstart"));
    redisService.subscribe("com.adobe.amp.pubsup.security", new SecurityConfigChangeListener(this));
    log.info(Messages.getString("SecurityServiceImpl.subscriberedispubsubcomplete"));
    
    // Security.addProvider appends the provider and does nothing (returns -1) if a provider of
    // that name is already installed, so a repeated start is harmless here.
    Security.addProvider(new BouncyCastleProvider());
    setup();
  }

  /**
   * Only delegates to the user store service; the Redis subscription and deployed components are
   * not touched.
   */
  @Override
  public void stopService() throws ServiceException {
    super.stopService();
  }

  /**
   * Run the security setup.
   * 
   * @throws ServiceException
   */
  private void setup() throws ServiceException {
	  // Must come first: loadSessionManagers reads timeouts and cookie names from securityConfig.
	  securityConfig = getConfigService().getSecurityConfig();

	  loadSecurityValidators();
	  loadSessionManagers();

	  setupUserService(Utils.getBundlesDirectory());
	  // Needs deploymentService to be set, or this throws a NullPointerException.
	  addOAuth2Servlets();
  }

  private void loadSecurityValidators() {
    // Maps each service type to the instance that discovered validators may be given as a
    // dependency.
    Map<Class<? extends Service>, Service> availableServicesMap = new HashMap<>();
    availableServicesMap.put(SecurityService.class, this);
    availableServicesMap.put(ConfigService.class, this.getConfigService());
    // Comes from ServiceHolder, so it is null unless setResourceConfigService ran earlier.
    availableServicesMap.put(ResourceConfigService.class, ServiceHolder.getResourceConfigService());
    ((Map) availableServicesMap).put(RedisService.class, this.getConfigService().getRedisService());

    // Discovers SecurityValidator implementations and supplies them the services from the map.
    List<SecurityValidator> securityValidators = ServiceProviderUtils
        .getServiceProviders(SecurityValidator.class, availableServicesMap);

    // Add the SecurityValidators to our internal map
    String authIdentifier;
    for (SecurityValidator validator : securityValidators) {
      authIdentifier = validator.getAuthIdentifier();
      // Validators with a null or blank identifier are dropped; keys are trimmed, so " ldap " is
      // stored as "ldap", and a later validator with the same identifier replaces an earlier one.
      if (authIdentifier != null && !authIdentifier.trim().isEmpty()) {
        secValidators.put(authIdentifier.trim(), validator);
      }
    }
  }

  /**
   * Set up session managers
   */
  private void loadSessionManagers(){

    // Portal session settings
    SessionSettings portalSessionSettings = new SessionSettings(RedisKeyRegistry.getRedisPrefix("portalSession"));
    // Active-session tracking uses its own key prefix, separate from the per-session prefix above.
    portalSessionSettings.setRedisActiveSessionsKey(RedisKeyRegistry.getRedisPrefix("portalActiveSessions"));
    // The logged unit is seconds, taken from the portal timeout in the config.
    portalSessionSettings.setSessionLifetime(securityConfig.getPortalSessionTimeout());
    
    log.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityServiceImpl.portaltimeoutlog") + securityConfig.getPortalSessionTimeout() + Messages.getString("SecurityServiceImpl.seconds"));
    
    portalSessionSettings.setCookieName(securityConfig.getPortalCookieName());
    
    log.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityServiceImpl.portalcookie") + securityConfig.getPortalCookieName());
    
    // Both managers share one Redis service; only their SessionSettings differ.
    portalSessionManager = new RedisSessionManager(portalSessionSettings, getConfigService().getRedisService());

    // OAuth session settings
    SessionSettings oAuthSessionSettings = new SessionSettings(RedisKeyRegistry.getRedisPrefix("oauthSession"));
    // Mirrors the portal setup, with the OAuth prefixes, timeout and cookie name.
    oAuthSessionSettings.setRedisActiveSessionsKey(RedisKeyRegistry.getRedisPrefix("oauthActiveSessions"));
    oAuthSessionSettings.setSessionLifetime(securityConfig.getoAuthSessionTimeout());
    
    log.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityServiceImpl.oauthsessiontimeout") + securityConfig.getoAuthSessionTimeout() + Messages.getString("SecurityServiceImpl.seconds"));
    
    oAuthSessionSettings.setCookieName(securityConfig.getoAuthSessionCookieName());
    
    log.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityServiceImpl.oauthcookieprefix") + securityConfig.getoAuthSessionCookieName());
    
    oAuthSessionManager = new RedisSessionManager(oAuthSessionSettings, getConfigService().getRedisService());
  }

  /**
   * Re-encrypt any secured data if the encryption seed has been changed
   */
  @Override
  public void migrateEncryptionKeys() throws ServiceException {
    // Does nothing unless the config flags a pending migration.
    if (securityConfig.requiresKeyMigration()) {
      log.info(Messages.getString("SecurityServiceImpl.encryptionseedmigratestart")); 

      // Migrate applications
      log.info(Messages.getString("SecurityServiceImpl.resaveapikeysstart"));  
      // Each step resaves one group of stored data; if any throws, the later steps, the flag clear
      // and the publish are skipped, so the flag stays set.
      ServiceHolder.getResourceConfigService().saveAllApplications();
      log.info(Messages.getString("SecurityServiceImpl.resaveapikeyscomplete"));  
      
      // Migrate userstores
      log.info(Messages.getString("SecurityServiceImpl.resaveuserstoresstart"));  
      saveAllUserStores();
      log.info(Messages.getString("SecurityServiceImpl.resaveuserstorecomplete"));  

      // Migrate mail config
      log.info(Messages.getString("SecurityServiceImpl.resavemailconfigstart"));  
      getConfigService().getMailConfig().resave();
      log.info(Messages.getString("SecurityServiceImpl.resavemailconfigcomplete"));  
      
      // Migrate discovery config
      log.info(Messages.getString("SecurityServiceImpl.resavediscoveryconfigstart"));  
      getConfigService().getDiscoveryConfig().resaveDiscoveryConfig();
      log.info(Messages.getString("SecurityServiceImpl.resavediscoveryconfigcomplete"));  
      
      // Migrate content service keystores
      log.info(Messages.getString("SecurityServiceImpl.resavekeystoresstart")); 
      ServiceHolder.getResourceConfigService().resaveUserKeyStores();
      log.info(Messages.getString("SecurityServiceImpl.resavekeystorescomplete"));  

      // Clear migration flag
      securityConfig.migrationCompleted();

      // Publish the encryption seed on the admin config channel
      log.debug(Messages.getString("SecurityServiceImpl.publishseedstart"));
      // The flag is cleared before the seed is published on the admin config channel.
      getConfigService().getRedisService().publish("com.adobe.amp.pubsup.adminconfig", 24, securityConfig.getEncryptionSeed());
      log.debug(Messages.getString("SecurityServiceImpl.publishseedend"));
    }
  }
  
  /**
   * Add oauth2 servlets
   */
  protected void addOAuth2Servlets() {
		log.info(Messages.getString("SecurityServiceImpl.oauth2deploystart")); //$NON-NLS-1$

    // true targets the runtime application; the later !runtime calls target the portal.
    boolean runtime = true;
		
    Map<String, String> initParams = new HashMap<>();
    // A space-separated list of regular expressions for file extensions that the CXF servlet
    // serves as static resources.
    initParams.put("static-resources-list", "^/(.*)\\.html$ ^/(.*)\\.css$ ^/(.*)\\.js$ ^/(.*)\\.png$ ^/(.*)\\.jpg$ ^/(.*)\\.otf$ ^/(.*)\\.ttf$ ^/(.*)\\.woff$ ^/(.*)\\.eot$ ^/(.*)\\.json$");

    // Add Servlet
    ServletInfo.Builder oauth2Builder = new ServletInfo.Builder(CXFServlet.class)
    		.name("OAuth2 Servlet")
    		.mapping("/oauth2/*")
    		.loadOnStartup(1)
    		.setAppName("runtime")
    		.addAllInitParams(initParams);
    deploymentService.addServlet(oauth2Builder.build());
    
    // [3] Add Filter
    FilterInfo.Builder securityHeadersFilter = FilterInfo
            .newRuntimeFilter("securityheadersFilter", SecurityHeadersFilter.class)
            .mapping("/oauth2/auth/*");
    deploymentService.addFilter(securityHeadersFilter.build());
    
    // [4] Add Initializer Parameter (specify OAuth Configuration)
    deploymentService.addInitParameterer("contextConfigLocation", "classpath:com/adobe/amp/oauth2/oauthconfig.xml", runtime);
    
    // [5] Add Filter for saml paths only
    FilterInfo.Builder builder = FilterInfo
        .newRuntimeFilter("samlFilter", DelegatingFilterProxy.class)
        .mapping("/oauth2/saml/*");
    // DelegatingFilterProxy forwards to the Spring bean named after the filter, "samlFilter", from
    // the context loaded from oauthconfig.xml.
    deploymentService.addFilter(builder.build());

    // [6] Add Spring Listener (deploy ContextLoaderListener and RequestContextListener as listeners)
    deploymentService.addListener(ContextLoaderListener.class, runtime);
    // ContextLoaderListener builds the Spring context from contextConfigLocation;
    // RequestContextListener exposes the current request to Spring beans.
    deploymentService.addListener(RequestContextListener.class, runtime);
    
    // The runtime deployment is finished here; the remaining calls set up the portal side.
    log.info(Messages.getString("SecurityServiceImpl.oauth2deploycomplete")); 
    
    // Add the saml filter to the portal
    deploymentService.addInitParameterer("contextConfigLocation", "classpath:com/adobe/amp/userstore/saml/samlstoreconfig.xml", !runtime);
    FilterInfo.Builder newPortalFilter = FilterInfo.newPortalFilter("samlFilter", DelegatingFilterProxy.class)
        .mapping("/amp/saml/*");
    deploymentService.addFilter(newPortalFilter.build());

    // [6] Add Spring Listener (deploy again for the portal)
    deploymentService.addListener(ContextLoaderListener.class, !runtime);
    // The listeners are registered a second time so the portal builds its own context.
    deploymentService.addListener(RequestContextListener.class, !runtime);
  }

  /**
   * Generate a Key that is suitable for use as an api key or application key
   */
  @Override
  public String generateAppKey() {
    // Delegates entirely to SecurityUtils.generateRandom.
    return SecurityUtils.generateRandom();
  }

  /**
   * The session manager for portal sessions
   */
  @Override
  public AMPSessionManager getPortalSessionManager() {
    // Null before startService.
    return portalSessionManager;
  }

  /**
   * The Session manager for oauth sessions
   */
  @Override
  public AMPSessionManager getOAuthSessionManager() {
    // Null before startService.
    return oAuthSessionManager;
  }

  /**
   * Get the Security Configuration
   * 
   * @return The security settings
   */
  @Override
  public SecurityConfig getSecurityConfig() {
    return securityConfig;
  }

  /**
   * Write the security settings
   * 
   * @param settings
   */
  @Override
  public void setSecurityConfig(SecurityConfig settings) {
    // Only the session lifetimes are pushed into the existing managers; new cookie names are not
    // applied to them. Calling this before startService throws a NullPointerException because the
    // managers do not exist yet.
    securityConfig = settings;

    // Update session settings
    portalSessionManager.getSessionSettings().setSessionLifetime(securityConfig.getPortalSessionTimeout());
    oAuthSessionManager.getSessionSettings().setSessionLifetime(securityConfig.getoAuthSessionTimeout());
  }

  /**
   * Get a security validator for the given authType
   * 
   * @param authType The authType to get the security validator for (eg:ldap)
   * @return The Security Validator to use
   */
  @Override
  public SecurityValidator getSecurityValidator(String authType) {
    // Exact key lookup on trimmed identifiers, so the caller must pass a trimmed value; returns
    // null when no validator matches.
    return secValidators.get(authType);
  }
  
  @Override
  public void setResourceConfigService(ResourceConfigService resourceConfigService) {
    // Kept only in ServiceHolder rather than in a field; loadSecurityValidators reads it from
    // there.
    ServiceHolder.setResourceConfigService(resourceConfigService);
  }

  @Override
  public void setDeploymentService(DeploymentService deploymentService) {
    // Must be called before startService, since setup deploys through it.
    this.deploymentService = deploymentService;
  }

  @Override
  public void setScriptService(ScriptService scriptService) {
    // Stored for later retrieval through getScriptService only.
    this.scriptService = scriptService;
  }

  @Override
  public ScriptService getScriptService() {
    // Returns null if setScriptService was never called.
    return this.scriptService;
  }
}
