/*
 * Loads identity-connector bundles from a directory and registers the connector templates they
 * provide. Each jar is paired with side files that share its name (.properties labels, a .mapping
 * attribute file, .form files). The portal connector's template is kept apart from the external
 * ones, and custom stores found as service providers are added to the external ones. User store
 * operations are delegated to a UserStoreManager, and each successful change is announced on a
 * Redis pub/sub channel. A subclass wires everything up through setupUserService, which runs these
 * steps in order: driver IDs, bundles, configuration DAO, portal store, system admin. The class
 * also keeps one federation provider service per organization, created lazily.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.security.ServiceHolder;
import com.adobe.amp.security.util.Utils;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.CustomReadOnlyUserStore;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigDAO;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.UserStorePair;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.federation.FederationProviderSevice;
import com.adobe.amp.spi.userstore.federation.saml.FederationProviderConfigPersistenceHandler;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;
import com.adobe.amp.spi.userstore.federation.saml.SAMLSpConfiguration;
import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.BundleSet;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;
import com.adobe.amp.spi.util.SecurityUtils;
import com.adobe.amp.spi.util.ServiceProviderUtils;
import com.adobe.amp.userstore.impl.util.LocaleUtil;
import com.adobe.amp.userstore.saml.FederationProviderServiceImpl;
import com.adobe.amp.userstore.saml.RedisFederationProviderConfigPersistenceHandler;
import com.adobe.amp.userstore.saml.SAMLFederationServiceImpl;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.identityconnectors.framework.api.ConnectorInfo;
import org.identityconnectors.framework.api.ConnectorInfoManager;
import org.identityconnectors.framework.api.ConnectorInfoManagerFactory;
import org.identityconnectors.framework.api.ConnectorKey;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;

/**
 * Abstract base; storeManager stays null until a DAO is supplied, so every delegating user store
 * method below needs setUserStoreConfigDAO or the two-argument constructor to have run first.
 */
public abstract class UserStoreService extends AbstractService implements SecurityService {

    private static final Logger log = LogManager.getLogger(UserStoreService.class.getName());

    /**
     * Name of the file, looked up in the configuration directory, that can seed or reset the
     * system administrator; the next two constants are its property keys.
     */
    public static final String PASSWORD_PROPERTIES = "password.properties";
    public static final String ADMIN_USERNAME = "adminname";
    public static final String ADMIN_PASSWORD = "adminpassword";

    /**
     * Shared factory; each bundle gets its own local ConnectorInfoManager from it in
     * addBundlesFrom.
     */
    private final ConnectorInfoManagerFactory connectorsFactory = ConnectorInfoManagerFactory.getInstance();
    /**
     * Raw connector infos from every loaded bundle; when two bundles expose the same key, the
     * first one loaded is kept.
     */
    private final Map<ConnectorKey, ConnectorInfo> connectorsInfo = new HashMap<ConnectorKey, ConnectorInfo>();
    /**
     * Templates for every selectable store type: bundle connectors other than the portal one, plus
     * custom providers; a later put with the same identifier replaces the earlier template.
     */
    private final Map<ConnectorIdentifier, UserStoreConfigTemplate> extConnectorsInfo = 
        new HashMap<ConnectorIdentifier, UserStoreConfigTemplate>();
    /**
     * Identifiers that come from custom providers rather than from bundles; getCustomUserStore and
     * isCustomConnector consult this set.
     */
    private final Set<ConnectorIdentifier> customStoreIdentifiers = new HashSet<ConnectorIdentifier>();
    /**
     * Set only when a loaded connector's identifier equals portalConnectorIdentifier; if it is
     * still null after loading, checkPortalStoreBundle fails setup.
     */
    private UserStoreConfigTemplate portalConfigTemplate;
    
    private UserStoreManager storeManager;
    /**
     * Identifier used to recognise the portal's own connector among the loaded bundle connectors.
     */
    private ConnectorIdentifier portalConnectorIdentifier;

    /**
     * Redis key whose string value is the user name recorded as the default administrator.
     */
    private static final String DEFAULT_ADMIN_KEY = RedisKeyRegistry.getRedisPrefix("defaultAdmin");
    /**
     * Concurrent map so getFederationProviderService can read it without locking; entries are
     * added under a lock and never removed here.
     */
    private Map<String, FederationProviderSevice> orgVsFederationService = new ConcurrentHashMap<>();
    
	/**
	 * Leaves bundles and storeManager unset; setupUserService supplies both later.
	 */
	public UserStoreService() {
        portalConnectorIdentifier =
            new ConnectorIdentifier("com.adobe.aap.userstore.bundles.redis", "1.0",
                                    "com.adobe.aap.userstore.bundles.redis.RedisConnector");
    }
    
    /**
     * Bundles are loaded first, so this throws before a manager is built if the directory is
     * invalid or has no portal connector.
     */
    public UserStoreService(String bundlesDirectory, UserStoreConfigDAO storeDAO)
        throws IOException, UserStoreServiceException {
        portalConnectorIdentifier =
            new ConnectorIdentifier("com.adobe.aap.userstore.bundles.redis", "1.0",
                                    "com.adobe.aap.userstore.bundles.redis.RedisConnector");
        setBundleDirectory(bundlesDirectory);
        storeManager = new UserStoreManagerImpl(this, storeDAO);
    }
    
    /**
     * Scans the jars, registers their connectors, adds custom stores, then requires the portal
     * template. The maps are not cleared, so a second call adds to what is already loaded.
     */
    public void setBundleDirectory(String bundlesDirectory) throws UserStoreServiceException, IOException {
        File bundlesDir = getBundlesDirectory(bundlesDirectory);
        BundleSet[] bundleJarUrls = getBundleSets(bundlesDir);
        addBundlesFrom(bundleJarUrls);
        
        loadCustomUserStores();
        
        checkPortalStoreBundle();
    }
    
    /**
     * A null, empty or whitespace-only path, a missing path and a plain file are each rejected;
     * the same message is logged and then thrown.
     */
    protected File getBundlesDirectory(String bundlesDirectory) throws UserStoreServiceException {
        if (bundlesDirectory == null || bundlesDirectory.trim().equals("")) {
        	log.error(Messages.getString("UserStoreService.invalidbundledirectory"));
            throw new UserStoreServiceException(Messages.getString("UserStoreService.invalidbundledirectory"));
        }

        File bundlesDir = new File(bundlesDirectory);
        if (!bundlesDir.exists()) {
        	log.error(Messages.getString("UserStoreService.connbundledirectory") + bundlesDirectory + Messages.getString("UserStoreService.notexists"));
            throw new UserStoreServiceException(Messages.getString("UserStoreService.connbundledirectory") + bundlesDirectory + Messages.getString("UserStoreService.notexists"));
        }

        if (!bundlesDir.isDirectory()) {
        	log.error(Messages.getString("UserStoreService.connbundledirectory") + bundlesDirectory + Messages.getString("UserStoreService.notvaliddir"));
            throw new UserStoreServiceException(Messages.getString("UserStoreService.connbundledirectory") + bundlesDirectory + Messages.getString("UserStoreService.notvaliddir"));
        }

        return bundlesDir;
    }

    public void setUserStoreConfigDAO(UserStoreConfigDAO configDAO) throws UserStoreServiceException {
        this.storeManager = new UserStoreManagerImpl(this, configDAO);
    }

    /**
     * The filter does two jobs in a single listFiles pass: it returns only jars and collects side
     * files into the three lists. All side files are therefore known before the loop attaches
     * them. Extensions match case-insensitively because the name is lowercased. Example: ldap.jar,
     * ldap_fr.properties, ldap.mapping and ldap.form in the directory give one BundleSet for
     * ldap.jar carrying all three side files. Returns null when there are no jars or listing
     * fails.
     */
    protected BundleSet[] getBundleSets(File bundlesDir) throws IOException {
        final List<File> customLabelsFiles = new LinkedList<File>();
        final List<File> attributeMappingFiles = new LinkedList<File>();
        final List<File> formFiles = new LinkedList<File>();
        FileFilter jarFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean isBundle = false;
                if (!file.isDirectory()) {
                    String fileName = file.getName().toLowerCase();
                    if (fileName.endsWith(".jar")) {
                        isBundle = true;
                    } else if (fileName.endsWith(".properties")) {
                        customLabelsFiles.add(file);
                    } else if (fileName.endsWith(".mapping")) {
                        attributeMappingFiles.add(file);
                    } else if (fileName.endsWith(".form")) {
                        formFiles.add(file);
                    }
                }
                return isBundle;
            }
            
        };
        
        File[] bundleJarFiles = bundlesDir.listFiles(jarFilter);
        if (null != bundleJarFiles && bundleJarFiles.length > 0) {
            BundleSet[] bundles = new BundleSet[bundleJarFiles.length];
            log.info(Messages.getString("UserStoreService.scandirectoryforjars") + bundlesDir.getAbsolutePath());
            for (int i = 0; i < bundleJarFiles.length; i++) {
                String jarFullName = bundleJarFiles[i].getName();
                log.info(Messages.getString("UserStoreService.foundjar") + jarFullName);
                // Drops the extension, so ldap.jar gives the base name ldap, which the side files
                // are matched against.
                String jarName = jarFullName.substring(0, jarFullName.lastIndexOf(".")); 
                bundles[i] = new BundleSet(bundleJarFiles[i].toURI().toURL());
                addCustomLabelsToBundle(customLabelsFiles, jarName, bundles[i]);
                addMappingsToBundle(attributeMappingFiles, jarName, bundles[i]);
                addFormsToBundle(formFiles, jarName, bundles[i]);
            }
            
            return bundles;
        }
    	
        // With null, addBundlesFrom does nothing and checkPortalStoreBundle then throws.
        return null;
    }
    
    /**
     * Matching is by prefix, and whatever follows the jar name becomes the locale string. For jar
     * ldap, ldap_fr_FR.properties gives _fr_FR, and ldap.properties gives an empty locale string.
     * Every matching file is attached, not just the first.
     */
    private void addCustomLabelsToBundle(List<File> customLabelsFiles, String jarName, BundleSet bundle) {
        for (File labelFile: customLabelsFiles) {
            String labelFileWithExt = labelFile.getName();
            String lableFileName = labelFileWithExt.substring(0, labelFileWithExt.lastIndexOf(".")); 
            if (lableFileName.startsWith(jarName)) {
                String localeString = lableFileName.substring(jarName.length());
                Locale locale = LocaleUtil.fromLocaleString(localeString);
                log.info(Messages.getString("UserStoreService.loadinglabels") + jarName + Messages.getString("UserStoreService.forlocale") + localeString + Messages.getString("UserStoreService.fromfile") + labelFile.getName());
                Map<String, String> labels = Utils.toMap(labelFile);
                // A labels file that cannot be read into a map is skipped rather than failing the
                // bundle.
                if (null != labels) {
                    bundle.addCustomLabel(locale, labels);
                }
            }
        }
    }

    /**
     * Same prefix and locale rule as the labels, but the form file itself is attached and its
     * contents are not read here.
     */
    private void addFormsToBundle(List<File> formFiles, String jarName, BundleSet bundle) {
        for (File formFile: formFiles) {
            String formFileWithExt = formFile.getName();
            String formFileName = formFileWithExt.substring(0, formFileWithExt.lastIndexOf(".")); 
            if (formFileName.startsWith(jarName)) {
                String localeString = formFileName.substring(jarName.length());
                Locale locale = LocaleUtil.fromLocaleString(localeString);
                log.info(Messages.getString("UserStoreService.loadingform") + jarName + Messages.getString("UserStoreService.forlocale") + localeString + Messages.getString("UserStoreService.fromfile") + formFile.getName());
                bundle.addFormFile(locale, formFile);
            }
        }
    }

    /**
     * Unlike labels and forms, a mapping needs an exact name match (ldap.mapping for ldap.jar),
     * and only the first match is used because of the break.
     */
    private void addMappingsToBundle(List<File> attributeMappingFiles, String jarName, BundleSet bundle) {
        for (File mappingFile: attributeMappingFiles) {
            String mappingFileWithExt = mappingFile.getName();
            String mappingFileName = mappingFileWithExt.substring(0, mappingFileWithExt.lastIndexOf(".")); 
            if (!mappingFileName.equals(jarName)) {
                continue;
            }
            
            log.info(Messages.getString("UserStoreService.loadmappings") + jarName + Messages.getString("UserStoreService.fromfile") + mappingFile.getName());
            Properties mappings = Utils.loadProperties(mappingFile);
            if (null != mappings) {
                // Mapping keys are looked up case-insensitively from here on.
                bundle.setDefaultAttributeMapping(Utils.newCaseInsensitveMap(mappings));
            }
            
            break;
        }
    }
    
    /**
     * Each bundle is loaded in its own local manager. A ConfigurationException skips only that
     * bundle, and the rest still load.
     */
    protected void addBundlesFrom(BundleSet[] bundles) {
        if (null != bundles && bundles.length > 0) {
            for (BundleSet bundle : bundles) {
                ConnectorInfoManager infoManager;
				try {
					log.info(Messages.getString("UserStoreService.loadbundle") + bundle.getBundle());
					infoManager = connectorsFactory.getLocalManager(new URL[] { bundle.getBundle() });
				} catch (ConfigurationException e1) {
					log.error(Messages.getString("UserStoreService.problemloadingbundle") + bundle.getBundle(), e1);
					log.error(Messages.getString("UserStoreService.skipbundle") + bundle.getBundle());
					continue;
				}
                List<ConnectorInfo> infos = infoManager.getConnectorInfos();
                if (infos != null) {
                    for (ConnectorInfo info : infos) {
                        loadConnector(info, bundle);
                    }
                }
            }
        }
    }

    /**
     * Custom providers are treated like bundle connectors for template listing, and are also
     * marked so they can be told apart later.
     */
    protected void loadCustomUserStores() {
        for (CustomReadOnlyUserStore provider : getAllCustomStores()) {
            ConnectorIdentifier id = provider.getConnectorIdentifier();
            this.extConnectorsInfo.put(id, provider.getConfigTemplate());
            this.customStoreIdentifiers.add(id);
        }
    }

    /**
     * Builds the services handed to each provider: Redis, scripting and this security service. The
     * raw Map cast lets the Redis entry in despite the map's declared generic types. Nothing is
     * cached, so each call performs a new provider lookup.
     */
    protected List<CustomReadOnlyUserStore> getAllCustomStores() {
        Map<Class<? extends Service>, Service> servicesMap = new HashMap<Class<? extends Service>, Service>();
        ((Map) servicesMap).put(RedisService.class, this.getConfigService().getRedisService());
        servicesMap.put(ScriptService.class, this.getScriptService());
        servicesMap.put(SecurityService.class, this);
        return ServiceProviderUtils.getServiceProviders(CustomReadOnlyUserStore.class, servicesMap);
    }
    
    /**
     * Setup cannot continue without the portal connector, because setupPortalUserStore reads its
     * default config.
     */
    private void checkPortalStoreBundle() throws UserStoreServiceException {
        if (null == portalConfigTemplate) {
        	log.error(Messages.getString("UserStoreService.noredisbundle"));
            throw new UserStoreServiceException(Messages.getString("UserStoreService.noredisconnector"));
        }
    }

    /**
     * The raw info is registered before template mapping is attempted. If mapping fails, that
     * connector's info stays in connectorsInfo, but no template is added.
     */
    private void loadConnector(ConnectorInfo info, BundleSet bundle) {
        ConnectorKey currentConnectorKey = info.getConnectorKey();
        if (!connectorsInfo.containsKey(currentConnectorKey)) {
            connectorsInfo.put(currentConnectorKey, info);
        }

        UserStoreConfigTemplate extInfo;
		try {
			extInfo = ObjectMapper.map(info, bundle);
		} catch (UserStoreServiceException e) {
			log.error(Messages.getString("UserStoreService.skipbundle") + bundle.getBundle(), e);
			return;
		}
        addToConnectorInfo(extInfo);
    }

    /**
     * The portal template is never put into extConnectorsInfo, so it does not appear in
     * getUserStoreConfigTemplates or getConnectorIdentifiers. If several connectors match, the
     * last one wins.
     */
    private void addToConnectorInfo(UserStoreConfigTemplate extInfo) {
        ConnectorIdentifier connectorIdentifier = extInfo.getIdentifier();
        if (connectorIdentifier.equals(portalConnectorIdentifier)) {
            this.portalConfigTemplate = extInfo;
        } else {
            this.extConnectorsInfo.put(connectorIdentifier, extInfo);
        }
    }

    /**
     * Builds an equal key from the three parts; returns null when no loaded bundle provided that
     * connector.
     */
    public ConnectorInfo getConnectorInfo(String bundleName, String bundleVersion, String connectorName) {
        ConnectorKey key = new ConnectorKey(bundleName, bundleVersion, connectorName);
        return connectorsInfo.get(key);
    }

	@Override
    public UserStoreConfigTemplate getUserStoreConfigTemplate(ConnectorIdentifier identifier) {
        return this.extConnectorsInfo.get(identifier);
    }
    
	@Override
    public UserStoreConfigTemplate getPortalStoreConfigTemplate() {
        return this.portalConfigTemplate;
    }

	@Override
    public Collection<UserStoreConfigTemplate> getUserStoreConfigTemplates() {
        return this.extConnectorsInfo.values();
    }
    
    /**
     * Returns the loaded connector info for the given connector key.
     * @param connectorKey
     */
    public ConnectorInfo getUnderlyingConnectorInfo(ConnectorKey connectorKey) {
        return connectorsInfo.get(connectorKey);
    }
    
    @Override
    public Collection<ConnectorIdentifier> getConnectorIdentifiers() {
        return this.extConnectorsInfo.keySet();
    }

	@Override
    public void reloadUserStore(String organization, String storeId) throws UserStoreServiceException {
        this.storeManager.reloadUserStore(organization, storeId);
    }

	@Override
    public boolean deleteUserStore(String organization, String storeId) throws UserStoreServiceException {
        boolean result = this.storeManager.deleteUserStore(organization, storeId);
        if (result) {
            this.getConfigService().getRedisService()
                .publish("com.adobe.amp.pubsup.security",
                         20,
                         storeId + "," + organization);
        }
        return result;
    }

	@Override
    public Map<String, ReadOnlyUserStore> getAllUserStores() {
        return this.storeManager.getAllUserStores();
    }

	@Override
    public List<UserStorePair> getUserStores(String organization) {
        return this.storeManager.getUserStores(organization);
    }

	@Override
    public ReadOnlyUserStore getUserStore(String id) {
        return this.storeManager.getUserStore(id);
    }

	@Override
    public void TestUserStore(String id) throws UserStoreServiceException {
        this.storeManager.TestUserStore(id);
    }

	@Override
    public UserStoreConfig getUserStoreConfig(String id) {
        return this.storeManager.getUserStoreConfig(id);
    }

	@Override
    public ReadOnlyUserStore getUserStoreByLogonIdentifier(String logonIdentifier) {
        return this.storeManager.getUserStoreByLogonIdentifier(logonIdentifier);
    }

	@Override
    public ReadOnlyUserStore getUserStoreByLogonIdentifier(String organization, String logonIdentifier) {
        return this.storeManager.getUserStoreByLogonIdentifier(organization, logonIdentifier);
    }

	@Override
    public ReadOnlyUserStore addUserStore(UserStoreConfig configToAdd) throws UserStoreServiceException {
        ReadOnlyUserStore userStore = this.storeManager.addUserStore(configToAdd);
        
        this.getConfigService().getRedisService()
            .publish("com.adobe.amp.pubsup.security",
                     18,
                     userStore.getId() + "," + configToAdd.getOrganization());
        return userStore;
        
    }

	@Override
    public boolean updateUserStore(UserStoreConfig configToUpdate, String storeId) throws UserStoreServiceException {
        boolean result = this.storeManager.updateUserStore(configToUpdate, storeId);
        if (result) {
            this.getConfigService().getRedisService()
                .publish("com.adobe.amp.pubsup.security",
                         19,
                         storeId + "," + configToUpdate.getOrganization());
        }
        return result;
    }

    /**
     * The set check avoids a provider lookup for identifiers that are not custom. A match re-runs
     * getAllCustomStores and returns the first provider with an equal identifier, or null.
     */
    CustomReadOnlyUserStore getCustomUserStore(ConnectorIdentifier identifier) {
        if (this.customStoreIdentifiers.contains(identifier)) {
            for (CustomReadOnlyUserStore provider : getAllCustomStores()) {
                if (identifier.equals(provider.getConnectorIdentifier())) {
                    return provider;
                }
            }
        }
        return null;
    }
    
    /**
     * True only for identifiers registered by loadCustomUserStores.
     */
    boolean isCustomConnector(ConnectorIdentifier identifier) {
        return this.customStoreIdentifiers.contains(identifier);
    }
    
	@Override
	public PortalUserStore getPortalUserStore(String organizationName) {
		if (organizationName != null && !organizationName.isEmpty()
				&& !organizationName.equals("default")) {
			OrganizationPortalUserStoreImpl organizationPortalUserStoreImpl = 
					(OrganizationPortalUserStoreImpl) storeManager.getPortalUserStore(organizationName); 
			organizationPortalUserStoreImpl.setRedisClient(this.getConfigService().getRedisService());
			return organizationPortalUserStoreImpl;
		} else {
			return storeManager.getPortalUserStore();
		}

	}
	
    /**
     * @return the FederationProviderSevice for default organization
     */
    @Override
    public FederationProviderSevice getFederationProviderService() {
    	// Same cache as the per-organization variant, under the key "default".
    	return getFederationProviderService("default");
    }
    
    /**
     * @return the FederationProviderSevice for given organization
     */
    @Override
    public FederationProviderSevice getFederationProviderService(String organization) {
    	FederationProviderSevice existingService = orgVsFederationService.get(organization);
		if (existingService == null) {
            synchronized (this) {
                existingService = orgVsFederationService.get(organization);
                if ((existingService == null)) {
		    		RedisService redisService = this.getConfigService().getRedisService();
		            FederationProviderConfigPersistenceHandler<SAMLIdpConfiguration> idpPersistenceHandler = 
		            								new RedisFederationProviderConfigPersistenceHandler<SAMLIdpConfiguration>(organization, redisService, SAMLIdpConfiguration.class);
		            FederationProviderConfigPersistenceHandler<SAMLSpConfiguration> spPersistenceHandler = new RedisFederationProviderConfigPersistenceHandler<SAMLSpConfiguration>(organization, redisService, SAMLSpConfiguration.class);
		            SAMLFederationServiceImpl samlFederationProviderService =  new SAMLFederationServiceImpl(idpPersistenceHandler, spPersistenceHandler);
		            samlFederationProviderService.setKeyManager(ServiceHolder.getResourceConfigService().getOrganizationKeyManager(organization));
		            existingService = new FederationProviderServiceImpl(samlFederationProviderService, this.getConfigService());
	                orgVsFederationService.put(organization, existingService);               
                }
            }
    	}
        return existingService;
    }
    
    /**
     * The order matters. The DAO is built after bundles load, setupPortalUserStore needs both the
     * portal template and storeManager, and setupSystemAdmin needs the portal store. Every checked
     * failure is rethrown as a ServiceException with the cause kept.
     */
    protected void setupUserService(String bundleDirectory) throws ServiceException {
        try {
            initMacromediaDrivers();
            setBundleDirectory(bundleDirectory);
            setUserStoreConfigDAO(new RedisUserStoreConfigDAOImpl(getConfigService().getRedisService(), this));
            setupPortalUserStore();
            setupSystemAdmin();
        } catch (UserStoreServiceException | IOException | UserAccountException e) {
            throw new ServiceException(e.getMessage(), e);
        } 
    }
    
    /**
     * Acts only when the password file exists as a regular file. After the admin step it deletes
     * the file; if deletion fails, it rewrites the file with adminpassword set to an empty value
     * so the password does not remain in it.
     */
    private void setupSystemAdmin() throws UserAccountException {
        String passwordPropsFile = Utils.getConfDirectory() + PASSWORD_PROPERTIES;
        File passwordProps = new File(passwordPropsFile);
        Properties properties = null;
        if (passwordProps.exists() && !passwordProps.isDirectory()) {
            properties = Utils.loadProperties(passwordProps);
            log.info(Messages.getString("UserStoreService.loadpasswordprops"));
            createSystemAdmin(properties);
            boolean deleted = passwordProps.delete();
            if (!deleted) {
                properties.setProperty(ADMIN_PASSWORD, "");
                try (FileOutputStream out = new FileOutputStream(passwordProps)) {
                    properties.store(out, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Blank name or password does nothing. A missing account with no recorded default admin
     * creates the account and records it. An existing account whose name equals the recorded
     * default admin (ignoring case) and has the administrator role gets its password reset.
     * Example: with adminname=admin, no user and no record, admin is created; a later file with
     * adminname=admin and a new password resets it. Any other combination changes nothing.
     */
    private void createSystemAdmin(Properties properties) throws UserAccountException {
        if (properties != null) {
            String userName = properties.getProperty(ADMIN_USERNAME);
            String password = properties.getProperty(ADMIN_PASSWORD);
            if (Utils.isBlank(userName) || Utils.isBlank(password)) {
                return;
            }
            
            userName = userName.trim();
            String defaultAdminUsername = getDefaultAdmin();
            UserAccount account = getPortalUserStore(null).getInternalUser(userName);
            
            if (account == null && (null == defaultAdminUsername || defaultAdminUsername.trim().isEmpty())) {
                UserAccount defaultAdmin = getDefaultUserAccount(userName.trim(), password.trim());
                log.info(Messages.getString("UserStoreService.defaultadmincreate") + userName);
                getPortalUserStore(null).addUser(defaultAdmin);
                setDefaultAdmin(userName);
                log.info(Messages.getString("UserStoreService.defaultadmincreatecomplete") + userName + Messages.getString("UserStoreService.tologinportal"));
            } else if (account != null && userName.equalsIgnoreCase(defaultAdminUsername)) {
                // Roles are fetched and set on the account before the administrator check, which
                // reads them from the account.
                List<UserRole> userRoles = getPortalUserStore(null).getUserRoles(defaultAdminUsername);
                account.setRolesList(userRoles);
                if (SecurityUtils.isAdministrator(account)) {
                    log.info(Messages.getString("UserStoreService.passwordResetStart"), defaultAdminUsername);
                    getPortalUserStore(null).changePassword(userName, password, true);
                    log.info(Messages.getString("UserStoreService.passwordResetComplete"), defaultAdminUsername);
                }
            }
        }
    }

    @Override
    public String getDefaultAdmin() {
        // Returns whatever string is stored under DEFAULT_ADMIN_KEY; createSystemAdmin treats null
        // or blank as no default admin recorded.
        return getConfigService().getRedisService().getString(DEFAULT_ADMIN_KEY);
    }
    
    private void setDefaultAdmin(String userName) {
        getConfigService().getRedisService().setString(DEFAULT_ADMIN_KEY, userName);
    }
    
    /**
     * Builds an enabled account with fixed first and last names and the administrator, publisher
     * and subscriber roles.
     */
    private UserAccount getDefaultUserAccount(String userName, String password) {
        UserAccount defaultAdmin = new UserAccount();
        defaultAdmin.setUserName(userName);
        defaultAdmin.setFirstName("System");
        defaultAdmin.setLastName("Administrator");
        defaultAdmin.setAccountEnabled(true);
        defaultAdmin.setPassword(password);
        defaultAdmin.setRoles(Arrays.asList("administrator", "publisher", "subscriber"));
        return defaultAdmin;
    }
    
    /**
     * The portal store uses the same Redis server as the rest of the service. Host, port,
     * password, timeout and database are copied from the live client config into the template's
     * default config, and all five properties must exist there. The attribute mapping is adjusted
     * after the config is handed to the manager, and then the Redis client is attached to the
     * resulting portal store.
     */
    protected void setupPortalUserStore() throws UserStoreServiceException {
        UserStoreConfig redisConfig = getPortalStoreConfigTemplate().getDefaultConfig();
        
        Map<String, ConfigProperty> configProps = redisConfig.getConfigProps();
        RedisService redisService = getConfigService().getRedisService();
        RedisClientConfig redisClientConfig = redisService.getClientConfig();
        configProps.get("host").setValue(redisClientConfig.getHost());
        configProps.get("port").setValue(redisClientConfig.getPort());
        configProps.get("password").setValue(redisClientConfig.getPassword());
        configProps.get("timeout").setValue(redisClientConfig.getTimeout());
        configProps.get("database").setValue(redisClientConfig.getDatabase());
        
        log.info(Messages.getString("UserStoreService.settingupredis") + redisClientConfig.getHost() + ":" + redisClientConfig.getPort());
        storeManager.setPortalUserStore(redisConfig);
        AttributeMapping mapping = redisConfig.getAttributeMapping();
        mapping.setAccountEnabled("enabled");
        mapping.setLastLoggedInAt("lastloggedinat");
        PortalUserStore portalUserStore = getPortalUserStore(null);
        portalUserStore.setRedisClient(redisService);
    }
    
    /**
     * Only the manager exception's message is carried into the ServiceException.
     */
    public void saveAllUserStores() throws ServiceException {
        try {
            this.storeManager.saveAllUserStores();
        } catch (UserStoreServiceException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    // Sets the driver IDs of the Macromedia JDBC drivers
    private void initMacromediaDrivers() {
        macromedia.jdbc.MacromediaDriver.setSybaseID("JRun4u2");
        macromedia.jdbc.MacromediaDriver.setOracleID("JRun4u2");
        macromedia.jdbc.MacromediaDriver.setInformixID("JRun4u2");
        macromedia.jdbc.MacromediaDriver.setDB2ID("JRun4u2");
        macromedia.jdbc.MacromediaDriver.setSQLServerID("JRun4u2");
        macromedia.jdbc.MacromediaDriver.setSequeLinkID("JRun4u2");
        macromedia.jdbc.MacromediaDriver.setMySQLID("JRun4u2");
    }
    
    @Override
    public void stopService() throws ServiceException {
        this.getConfigService().getRedisService().unSubscribe("com.adobe.amp.pubsup.security");
    }
}
