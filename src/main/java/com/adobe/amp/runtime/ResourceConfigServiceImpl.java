package com.adobe.amp.runtime;

import com.adobe.amp.policies.GlobalPolicyResolver;
import com.adobe.amp.policies.PolicyManagerImpl;
import com.adobe.amp.runtime.persistence.ApiMetadataPersistenceHandler;
import com.adobe.amp.runtime.persistence.ApiUserPersistencehandler;
import com.adobe.amp.runtime.persistence.KeyManagerImpl;
import com.adobe.amp.runtime.persistence.KeyManagerPersistenceHandler;
import com.adobe.amp.runtime.persistence.NotificationPersistenceManager;
import com.adobe.amp.runtime.persistence.NotificationSettingsPersistenceManager;
import com.adobe.amp.runtime.persistence.RedisPolicyPersistenceHandler;
import com.adobe.amp.runtime.persistence.SubscriptionPersistenceHandler;
import com.adobe.amp.runtime.publish.ApiMetadataAndResourceMapping;
import com.adobe.amp.runtime.publish.ApiServiceContainer;
import com.adobe.amp.runtime.publish.ResourceNotFoundException;
import com.adobe.amp.runtime.publish.ResourceServiceData;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceListener;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ContextNameAlreadyExistsException;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.events.ResourceConfigEvent;
import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceEventType;
import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceType;
import com.adobe.amp.spi.listeners.ResourceConfigListener;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.api.APIEventData;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiIdentifier;
import com.adobe.amp.spi.models.api.ApiLifecycleEnum;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.EndpointAuthType;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.models.user.SecretKeyType;
import com.adobe.amp.spi.multitenancy.bean.Organization;
import com.adobe.amp.spi.multitenancy.exception.MultiTenancyException;
import com.adobe.amp.spi.notification.MailConfig;
import com.adobe.amp.spi.notification.MailConfigDAO;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationOptions;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.policies.PolicyManager;
import com.adobe.amp.spi.policies.PolicyProvider;
import com.adobe.amp.spi.policies.PolicyResolver;
import com.adobe.amp.spi.portal.PortalConstants;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.update.UpdateConfig;
import com.adobe.amp.spi.update.UpdateLevelConfig;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.util.SecurityUtils;
import com.adobe.amp.spi.util.ServiceProviderUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The organization-to-container map and both user maps are static and so shared by every instance
 * of this class; the context map, the three subscription indexes, the organization key managers
 * and the listener table belong to one instance.
 */
public class ResourceConfigServiceImpl extends AbstractService implements ResourceConfigService {

    private static final Logger log = LogManager.getLogger();
    /**
     * Roles whose stored notifications clearUserNotifications loads and deletes one by one when a
     * user is removed from the store.
     */
    private static final String[] NOTIFY_ROLES = { "com.adobe.amp.notification.publisher",
            "com.adobe.amp.notification.consumer", "com.adobe.amp.notification.admin" };
    /**
     * Redis pub/sub channel on which each persisted change is announced with a numeric code and a
     * comma-separated payload; startService subscribes this service to it with an
     * APIConfigChangeListener.
     */
    public static final String CONFIGURATION_CHANGE_CHANNEL = "com.adobe.amp.pubsup.configuration_change";

    private NotificationService notificationService;

    private SecurityService securityService;

    /**
     * Public path prefix of the proxy, kept with a leading and trailing slash by
     * setProxyContextPath unless it is exactly "/"; resolveService strips it from request URIs and
     * changeEndPointUrlforSoapToRest compares endpoint contexts against it.
     */
    private String proxyContextPath = "/api/";

    private String FORWRD_SLASH = "/";

    /**
     * The persistence handlers below are created in init and stay null until startService runs, so
     * store-backed calls made before then cannot work.
     */
    private ApiMetadataPersistenceHandler apiMetadataPersistenceHandler;
    private ApiUserPersistencehandler apiUserPersistencehandler;
    private SubscriptionPersistenceHandler subscriptionPersistenceHandler;
    private NotificationSettingsPersistenceManager notificationSettingsManager;
    private NotificationPersistenceManager notificationManager;
    private UpdateHandler updateHandler;

    /**
     * Maps each organization name to the container of its API versions;
     * loadPublishedServicesFromDB seeds one per stored organization plus "default", and
     * saveApiMetadata adds one for any other non-null organization it meets.
     */
    private static Map<String, ApiServiceContainer> domainToApiServiceContainer = new ConcurrentHashMap<>();
    /**
     * Fallback returned by resolveApiServiceContainerForDomain for a null or unknown organization;
     * since saveApiMetadata creates a container for every unknown non-null organization, only APIs
     * saved with a null organization end up here.
     */
    private ApiServiceContainer defaultDomianApiServiceContainer = new ApiServiceContainer();
    /**
     * Maps an API's context, or its name when it has none, to the container holding it, so
     * resolveService can pick a container from the first path segment of a request; a later API
     * with the same context replaces the entry.
     */
    private Map<String, ApiServiceContainer> contextApiServiceContainer = new ConcurrentHashMap<>();
    /**
     * Organization name to user name to ApiUser; the outer map is synchronized and each inner map
     * is a ConcurrentHashMap created on first use for that organization.
     */
    private static Map<String, Map<String, ApiUser>> organizationUsers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Flat user-name index used by the notification-settings methods; it is keyed by name alone,
     * without the organization.
     */
    private static Map<String, ApiUser> users = new ConcurrentHashMap<>();
    /**
     * Subscription index by API id and then app key; resolveSubscription reads it first, and
     * cleanTryOutSubscription walks only this index.
     */
    private Map<ApiIdentifier, Map<String, ApiUserSubscription>> apiVsSubscription = new ConcurrentHashMap<>();
    /**
     * Subscription index by API id and then OAuth client id; canAddSubscription,
     * resolveSubscriptionByClientId and getApplicationIdsSubscribed read it.
     */
    private Map<ApiIdentifier, Map<String, ApiUserSubscription>> clientIdVsSubscription = new ConcurrentHashMap<>();
    /**
     * Subscription index by API id and then sandbox app key, consulted by resolveSubscription only
     * when the app-key index has no match.
     */
    private Map<ApiIdentifier, Map<String, ApiUserSubscription>> sandboxKeyVsSubscription = new ConcurrentHashMap<>();
    /**
     * Application store built in init; applications live here and also on their owning ApiUser,
     * and createApplication, updateApplication and deleteApplication keep both sides in step.
     */
    private ApplicationContainer appContainer;
    /**
     * User store id to the ids of APIs that selected it; saveApiMetadata adds entries and
     * deleteApi removes them, dropping a set once it is empty.
     */
    private Map<String, Set<ApiIdentifier>> userStoreVsApi = new ConcurrentHashMap<>();

    /**
     * Built only after the stored APIs and users are loaded in startService, so getPolicyResolver
     * returns null before then.
     */
    private PolicyResolver policyResolver = null;

    /**
     * Plain HashMap keyed by event; notifyListeners looks up with a newly built event object, so a
     * listener is found only when that object equals the one it was registered with.
     */
    private Map<ResourceConfigEvent, List<ResourceConfigListener>> configListeners = new HashMap<ResourceConfigEvent, List<ResourceConfigListener>>();
    /**
     * One organization-level key manager per organization name, created at load time and by
     * addNewOrganization.
     */
    private Map<String, KeyManager> orgVsKeyManagers = new ConcurrentHashMap<String, KeyManager>();

    /**
     * Single-thread scheduler for update-notification checks; checkForAPIMUpdates shuts down any
     * previous one before creating a new one, and stopService shuts it down.
     */
    private ScheduledExecutorService updateExecutorService;
    /**
     * Started at the end of startService and stopped in stopService; it is given this service at
     * construction.
     */
    private TryOutPlanCleaner cleanerScheduler;

    /**
     * setSecurityService is needed before this runs, since the provider scan passes
     * securityService on and the load reads every organization's user store through it.
     */
    @Override
    public void startService() throws ServiceException {
        // Must run first: the load below and every store-backed method use the handlers created
        // here.
        init();
        scanPolicyProviders();
        // Fills the in-memory registries; a failing user store aborts startup with a
        // ServiceException.
        loadPublishedServicesFromDB();
        policyResolver = new GlobalPolicyResolver(this);
        // The subscription is made only after the load, so change messages from other nodes are
        // applied to registries that are already populated.
        getConfigService().getRedisService().subscribe(CONFIGURATION_CHANGE_CHANNEL,
                new APIConfigChangeListener(this));
        cleanerScheduler = new TryOutPlanCleaner(this);
        cleanerScheduler.start();
        // Schedules or stops the periodic update-notification task depending on the mail and
        // update settings.
        checkForAPIMUpdates();
    }

    /**
     * All handlers share the one RedisService of the config service; the subscription,
     * notification-settings, notification and application handlers are obtained from the user
     * handler rather than built separately.
     */
    private void init() {
        apiMetadataPersistenceHandler = new ApiMetadataPersistenceHandler(getConfigService().getRedisService());
        apiUserPersistencehandler = new ApiUserPersistencehandler(getConfigService().getRedisService());
        subscriptionPersistenceHandler = apiUserPersistencehandler.getSubscriptionPersistenceHandler();
        notificationSettingsManager = apiUserPersistencehandler.getNotificationSettingsPersistenceManager();
        notificationManager = apiUserPersistencehandler.getNotificationPersistenceManager();
        appContainer = new ApplicationContainer(getConfigService(),
                apiUserPersistencehandler.getApplicationPersistenceHandler());
        updateHandler = new UpdateHandler(getConfigService());
    }

    /**
     * Builds the set of services a policy provider may depend on and registers each discovered
     * provider under its category key in PolicyManager.policyCategoriesMap, which is reached
     * through the type and so is static.
     */
    private void scanPolicyProviders() throws ServiceException {
        Map<Class<? extends Service>, Service> availableServicesMap = new HashMap<Class<? extends Service>, Service>();
        availableServicesMap.put(SecurityService.class, securityService);
        availableServicesMap.put(ConfigService.class, this.getConfigService());
        availableServicesMap.put(ResourceConfigService.class, this);
        ((Map) availableServicesMap).put(RedisService.class, this.getConfigService().getRedisService());
        List<PolicyProvider> providers = ServiceProviderUtils.getServiceProviders(PolicyProvider.class,
                availableServicesMap);
        for (PolicyProvider policyProvider : providers) {
            // Providers without metadata have no category key and are skipped silently.
            if (policyProvider.getMetadata() != null) {
                String policyCategory = policyProvider.getMetadata().getCategoryKey();

                // The first provider found for a category key wins; a later one with the same key
                // is logged and ignored, and a key left in the static map by an earlier start
                // counts as taken too.
                if (PolicyManager.policyCategoriesMap.containsKey(policyCategory)) {
                    log.error("Can not Register Duplicate Policy Provider for the Category Key " + policyCategory);
                    continue;
                }
                PolicyManager.policyCategoriesMap.put(policyCategory, policyProvider);
            }
        }
    }

    /**
     * Normalizes the path to start and end with a slash: "gw" becomes "/gw" and then "/gw/", "/gw"
     * becomes "/gw/", and "/" is kept as is; the checks read the argument while the appends build
     * on the field, and a null argument throws at the equals call.
     */
    @Override
    public void setProxyContextPath(String pContextPath) {
        proxyContextPath = pContextPath;
        if (!pContextPath.equals("/")) {
            if (!pContextPath.startsWith(FORWRD_SLASH)) {
                proxyContextPath = FORWRD_SLASH + pContextPath;
            }
            if (!pContextPath.endsWith(FORWRD_SLASH)) {
                proxyContextPath = proxyContextPath + FORWRD_SLASH;
            }
        }
    }

    /**
     * Loads every stored organization plus "default" in two passes: the first creates an empty
     * container for each so saveApiMetadata finds them, the second loads APIs, then users with
     * their applications and subscriptions and notification settings, then the organization key
     * manager.
     */
    private void loadPublishedServicesFromDB() throws ServiceException {
        Set<String> organizations = apiMetadataPersistenceHandler
                .getOrganizationsNames();
        // Adds "default" so its APIs and users load whether or not it is among the stored
        // organization names.
        organizations.add("default");
        for (String organization : organizations) {
            domainToApiServiceContainer.put(organization, new ApiServiceContainer());
        }
        for (String organization : organizations) {

            Set<String> services = apiMetadataPersistenceHandler.getAllApis(organization);
            // A null API set means the organization has nothing published, and only its users are
            // loaded.
            if (services != null) {
                for (String serviceName : services) {
                    List<ApiMetadata> metadataVersions = apiMetadataPersistenceHandler.
                            fetchAllversions(organization, serviceName);
                    // Every stored version is loaded; soap-to-rest endpoints whose context differs
                    // from the current proxy path are rewritten first, and only then is the
                    // metadata saved back to the store.
                    for (ApiMetadata metadata : metadataVersions) {
                        boolean saveToDB = changeEndPointUrlforSoapToRest(metadata);
                        // A failure on one API version is logged and the rest keep loading; a
                        // context clash is logged with its context name.
                        try {
                            saveApiMetadata(serviceName, metadata, saveToDB);
                        } catch (ContextNameAlreadyExistsException cnaee) {
                            log.error(Messages.getString("ContextName_exists"), new Object[] { cnaee.getContextName(), cnaee });
                        } catch (Exception e) {
                            log.error(Messages.getString("API_load_error"), new Object[] { serviceName, e });
                        }
                    }
                }
            }
            // A user store failure, unlike an API failure, stops the whole load.
            List<PortalUserAccount> allUsers = null;
            try {
                // The default organization's users come from the user store selected with a null
                // organization.
                if (organization.equals("default")) {
                    allUsers = securityService.getPortalUserStore(null).getAllUsers();
                } else {
                    allUsers = securityService.getPortalUserStore(organization).getAllUsers();
                }
            } catch (UserAccountException e) {
                throw new ServiceException(e);
            }
            // Users must be registered before their applications, and APIs before subscriptions,
            // because createApplication needs the ApiUser and addSubscription returns false when
            // the target API is not loaded.
            for (PortalUserAccount user : allUsers) {
                ApiUser apiUser = prepareApiUser(user);
                String userName = user.getUserName();
                for (ApiUserApplication application : appContainer.getAll(organization, userName)) {
                    // Loaded with saveToDB false so records just read are not written back.
                    createApplication(userName, application, false);
                    List<ApiUserSubscription> subscriptions = subscriptionPersistenceHandler
                            .getAllSubscriptions(organization, userName, application.getClientId());
                    for (ApiUserSubscription subscription : subscriptions) {
                        // Flags: not written to the store, added even when the API is deprecated
                        // or retired, and no lifecycle notification sent.
                        addSubscription(subscription, false, true, false);
                    }
                }
                NotificationSettings settings = notificationSettingsManager.load(userName);
                apiUser.setNotificationSettings(settings);
            }
            // Each organization, default included, gets its key manager after its users are
            // loaded; an existing entry is replaced.
            orgVsKeyManagers.put(organization,
                    new KeyManagerImpl(new KeyManagerPersistenceHandler(getConfigService().getRedisService(),
                            new KeyManagerPersistenceHandler.RedisOrganizationKeyRetriever(organization)),
                            getConfigService()));
        }
    }

    /**
     * Registers the user in both user maps before attaching managers, so a key manager failure is
     * only logged and leaves the user registered without one; the policy manager is always
     * attached.
     */
    private ApiUser prepareApiUser(PortalUserAccount user) {
        ApiUser apiUser = new ApiUser(user);
        populateOrganizationUsers(user, apiUser);
        RedisService redisService = getConfigService().getRedisService();
        try {
            apiUser.setKeyManager(new KeyManagerImpl(
                    new KeyManagerPersistenceHandler(redisService, new KeyManagerPersistenceHandler.RedisUserKeyRetriever(apiUser)),
                    getConfigService()));
        } catch (Exception e) {
            log.error(Messages.getString("KeyManagerLoadErrorForUser"), new Object[] { user.getUserName(), user.getOrganizationName() });
            log.error(e);
        }
        apiUser.setPolicyManager(new PolicyManagerImpl(new RedisPolicyPersistenceHandler(redisService, apiUser)));
        return apiUser;
    }

    /**
     * Users with a null or empty organization name go into the "default" bucket; the inner map is
     * created on first use, and the user is also put into the flat users map by name.
     */
    private void populateOrganizationUsers(PortalUserAccount user, ApiUser apiUser) {
        String organizationName = user.getOrganizationName();
        if (organizationName != null && !organizationName.isEmpty()) {
            Map<String, ApiUser> orgUsers = organizationUsers.get(organizationName);
            if (orgUsers == null) {
                orgUsers = new ConcurrentHashMap<>();
                organizationUsers.put(organizationName, orgUsers);
            }
            orgUsers.put(user.getUserName(), apiUser);
        } else {
            Map<String, ApiUser> defultOrgUser = organizationUsers.get("default");
            if (defultOrgUser == null) {
                defultOrgUser = new ConcurrentHashMap<>();
                organizationUsers.put("default", defultOrgUser);
            }
            defultOrgUser.put(user.getUserName(), apiUser);
        }
        users.put(user.getUserName(), apiUser);
    }

    private boolean changeEndPointUrlforSoapToRest(ApiMetadata metadata) {
        boolean saveToDB = false;
        // Only metadata whose type is exactly "soaptorest" is examined; all other APIs return
        // false unchanged.
        if (metadata.getType() != null && metadata.getType().equals("soaptorest")) {
            List<ApiEndpoint> endPoints = metadata.getEndpoints();
            for (int endPointIndex = 0; endPointIndex < endPoints.size(); endPointIndex++) {
                ApiEndpoint endPoint = endPoints.get(endPointIndex);
                // An endpoint whose URL cannot be parsed is left unchanged and does not set the
                // save flag.
                try {
                    String url = endPoint.getUrl();
                    String urlPath = new URL(url).getPath();
                    // Keeps the path up to and including the slash before "/soaptoRest/", which is
                    // the context the endpoint was published under.
                    String context = urlPath.substring(0, urlPath.indexOf("/soaptoRest/") + 1);
                    if (!context.equals(proxyContextPath)) {
                        saveToDB = true;
                        String oldContext = context + "soaptoRest/";
                        String newContext = proxyContextPath + "soaptoRest/";
                        // replaceFirst changes only the first occurrence and reads oldContext as a
                        // regular expression.
                        url = url.replaceFirst(oldContext, newContext);
                        endPoint.setUrl(url);
                    }
                } catch (MalformedURLException e) {
                }
            }
        }

        return saveToDB;
    }

    /**
     * Either field can still be null when startService did not reach the step that creates it,
     * hence the checks.
     */
    @Override
    public void stopService() throws ServiceException {
        if (updateExecutorService != null) {
            updateExecutorService.shutdown();
        }
        if (cleanerScheduler != null) {
            cleanerScheduler.stop();
        }
    }

    /**
     * Public variant that always writes to the store and publishes the change.
     */
    @Override
    public void saveApiMetadata(String name, ApiMetadata metadata) throws ContextNameAlreadyExistsException {
        saveApiMetadata(name, metadata, true);
    }

    /**
     * Updates the metadata and notifies all the subscribers who are affected
     * with the changes
     */
    @Override
    public void updateApiMetadata(ApiMetadata metadata, String oldapiName, String oldapiVersion) {
        // Both the old entry and the new one are resolved through the organization of the new
        // metadata.
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain(metadata.getOrganization());
        // With no old version given, the version of the entry getApiMetadataByService returns for
        // the old name is used; a version that is still null is looked up as the empty string,
        // matching how saveApiMetadata stores it.
        if (oldapiVersion == null) {
            ApiMetadata apimetadata = apiServiceContainer.getApiMetadataByService(oldapiName).getApiMetadata();
            oldapiVersion = apimetadata.getApiVersion();
        }

        if (oldapiVersion == null) {
            oldapiVersion = "";
        }
        ApiMetadataAndResourceMapping apiMetadataAndResourceMapping = apiServiceContainer.getApiMetadataByService(oldapiName, oldapiVersion);
        // The subscriptions are copied first because the deleteApi call below removes them from
        // the mapping and the indexes.
        List<ApiUserSubscription> currentSubscriptions = new LinkedList<>(apiMetadataAndResourceMapping.getAllSusbcriptions());
        // Check for tier rate limit and throttle change
        Map<String, ApiTier> changedApiTiers = new HashMap<String, ApiTier>();
        List<ApiTier> currentApiTiers = apiMetadataAndResourceMapping.getApiMetadata().getTiers();
        // Collects old tiers whose rate or throttle limit differs from the tier of the same name
        // in the new metadata, keyed by tier name.
        for (ApiTier currentTier : currentApiTiers) {
            if (currentTier.hasRateLimitOrThrottleLimitChanged(metadata.getTier(currentTier.getName()))) {
                changedApiTiers.put(currentTier.getName(), currentTier);
            }
        }
        // Removes the old entry, its store record and its subscriptions without sending delete
        // notifications, then saves and publishes the new metadata.
        deleteApi(metadata.getOrganization(), oldapiName, oldapiVersion, true, false);
        saveApiMetadata(metadata.getName(), metadata, true);
        // Local set that shadows the static users map; it makes each user get at most one
        // lifecycle notification, from the first subscription met for that user.
        Set<String> users = new HashSet<String>();
        for (ApiUserSubscription apiUserSubscription : currentSubscriptions) {
            try {
                // Notify each user only once
                String user = apiUserSubscription.getUser();
                String organization = apiUserSubscription.getOwnerOrganization();
                boolean sendNotif = !users.contains(user);
                users.add(user);
                // Send notification only for "subscribed" status subscription
                if (!apiUserSubscription.getStatus().equals("subscribed")) {
                    sendNotif = false;
                }
                // Re-adds each subscription with the store write on and the non-published guard
                // off, so subscriptions are kept even when the new metadata is deprecated or
                // retired.
                addSubscription(apiUserSubscription, true, true, sendNotif);
                // Check the tier that is changed.
                // If subscription is unsubscribed then not required to send
                // notification
                if (apiUserSubscription.getStatus().equals("subscribed")
                        && changedApiTiers.containsKey(apiUserSubscription.getTier())) {
                    // Plan-change notices go to every subscribed user whose tier changed,
                    // independently of the once-per-user rule above.
                    ApiTier tier = changedApiTiers.get(apiUserSubscription.getTier());
                    ApiTier newTier = metadata.getTier(tier.getName());
                    String notifyMessage;
                    // A rate limit change takes precedence; only when the rate is unchanged is the
                    // throttle change reported, and a tier missing from the new metadata shows "-"
                    // for its new limit and unit.
                    if (tier.hasRateLimitChanged(newTier)) {
                        notifyMessage = MessageFormat.format(Messages.getString("SLAPlanChng"), tier.getName(),
                                "rate", tier.getRateLimit(), tier.getRateLimitUnit(),
                                newTier == null ? "-" : newTier.getRateLimit(),
                                newTier == null ? "-" : newTier.getRateLimitUnit(), metadata.getName());
                    } else {
                        notifyMessage = MessageFormat.format(Messages.getString("SLAPlanChng"), tier.getName(),
                                "throttle", tier.getThrottleLimit(), tier.getThrottleLimitUnit(),
                                newTier == null ? "-" : newTier.getThrottleLimit(),
                                newTier == null ? "-" : newTier.getThrottleLimitUnit(), metadata.getName());
                    }

                    // The recipient ApiUser for the options is looked up in the subscription's
                    // owning organization, while the message carries the API's organization.
                    NotificationMessage message = notificationService.createMessage(user,
                            5, notifyMessage);
                    message.setOrganization(metadata.getOrganization());

                    NotificationOptions conf = notificationService
                            .createNotificationOptions(getApiUser(organization, user),
                                    "com.adobe.amp.notification.consumer",
                                    5);
                    notificationService.sendMessage(message, conf);
                }
            } catch (Exception e) {
                // A subscription that cannot be added again is logged, and the others go on.
                log.error(e);
            }
        }
        // The update event is fired once, after all subscriptions are back, on top of the add
        // event saveApiMetadata already fired.
        notifyResourceEvent(ResourceConfigEvent.ResourceType.API, ResourceConfigEvent.ResourceEventType.UPDATE, metadata);
    }

    /**
     * Adds the API metadata. It is persisted to Redis only if saveToDB is true
     *
     * @param serviceName
     * @param metadata
     * @param saveToDB
     * @throws ContextNameAlreadyExistsException
     */
    private void saveApiMetadata(String serviceName, ApiMetadata metadata, boolean saveToDB)
            throws ContextNameAlreadyExistsException {
        // Example: for a new organization "org1" the resolve call returns the fallback container,
        // which is then replaced by a container created and stored for "org1", so the API never
        // lands in the fallback container; a null organization keeps the fallback.
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain(metadata.getOrganization());
        if (metadata.getOrganization() != null && !domainToApiServiceContainer.containsKey(metadata.getOrganization())) {
            apiServiceContainer = domainToApiServiceContainer.computeIfAbsent(metadata.getOrganization(), org -> new ApiServiceContainer());
        }
        apiServiceContainer.setApiService(metadata);
        // A blank or null store id adds nothing to the user store index; otherwise the API id
        // joins a synchronized set created on first use.
        String storeId = metadata.getUserstoreselected();
        if ((storeId != null) && !storeId.trim().isEmpty()) {
            Set<ApiIdentifier> apis = userStoreVsApi.get(storeId);
            if (apis == null) {
                apis = Collections.synchronizedSet(new HashSet<ApiIdentifier>());
                userStoreVsApi.put(storeId, apis);
            }
            apis.add(metadata.getApiId());
        }
        // Only a persisting save writes the store and publishes; the initial load and reloads pass
        // false, so they neither rewrite nor re-announce what they read.
        if (saveToDB) {
            // A null version is stored and published as the empty string, the same key deleteApi
            // and updateApiMetadata fall back to.
            String version = (metadata.getApiVersion() != null) ? metadata.getApiVersion() : "";
            apiMetadataPersistenceHandler.saveApi(metadata.getOrganization(), serviceName, version, metadata);
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 1,
                    serviceName + "," + version + "," + metadata.getOrganization());
        }
        // The add event fires on every save, including loads and reloads.
        notifyResourceEvent(ResourceType.API, ResourceConfigEvent.ResourceEventType.ADD, metadata);

        // Example: metadata with context "orders" becomes reachable at /api/orders/... through
        // resolveService; without a context its name is used instead.
        String contextName = metadata.getContext();
        if (contextName == null) {
            contextName = metadata.getName();
        }
        contextApiServiceContainer.put(contextName, apiServiceContainer);
    }

    /**
     * Looks only in the default organization's container and returns whichever entry
     * getApiMetadataByService(name) yields, or null when the name is unknown.
     */
    @Override
    public ApiMetadata getApiMetaData(String name) {
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain("default");
        ApiMetadataAndResourceMapping apiMetadataInfo = apiServiceContainer.getApiMetadataByService(name);
        if (apiMetadataInfo == null) {
            return null;
        } else {
            return apiMetadataInfo.getApiMetadata();
        }
    }

    @Override
    public ApiMetadata getApiMetaData(ApiIdentifier apiId) {
        return getApiMetaData(apiId.getOrganization(), apiId.getApiName(), apiId.getVersion());
    }

    @Override
    public ApiMetadata getApiMetaData(String organization, String name, String version) {
        // An unknown or null organization falls back to the container for APIs without one, so a
        // miss returns null rather than failing.
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain(organization);
        ApiMetadataAndResourceMapping apiMetadataInfo = apiServiceContainer.getApiMetadataByService(name, version);
        if (apiMetadataInfo == null) {
            return null;
        } else {
            return apiMetadataInfo.getApiMetadata();
        }
    }

    /**
     * Returns the mapping that carries the metadata together with its subscriptions and resources,
     * or null; the subscription methods use it to keep the API side in step.
     */
    private ApiMetadataAndResourceMapping getApiMetaDataAndResourceMapping(String organization, String name,
            String version) {
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain(organization);
        return apiServiceContainer.getApiMetadataByService(name, version);
    }

    @Override
    public List<ApiMetadata> getApiMetaDataAllVersions(String apiName) {
        // TODO Need to implement
        return null;
    }

    @Override
    public Collection<ApiMetadata> getApiMetaDataForVisibility(String visibility) {
        // Filters the combined list of every container; null entries are skipped.
        List<ApiMetadata> apis = new ArrayList<ApiMetadata>();
        List<ApiMetadata> allApis = getAllApis();
        for (ApiMetadata apiMetadata : allApis) {
            if ((apiMetadata != null) && apiMetadata.getVisibility().equals(visibility)) {
                apis.add(apiMetadata);
            }
        }
        return apis;
    }

    /**
     * Walks every version of every service in the organization's container and keeps those whose
     * owner id equals the given owner; deleteUser uses it to remove a publisher's APIs.
     */
    @Override
    public Collection<ApiMetadata> getAllApiMetadataForPublisher(String organization, String owner) {
        List<ApiMetadata> apis = new ArrayList<ApiMetadata>();
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain(organization);
        List<String> serviceNames = apiServiceContainer.getAllServices();
        for (String serviceName : serviceNames) {
            List<ApiMetadata> apiMetadatas = apiServiceContainer.getAllApiMetadataForAService(serviceName);
            for (ApiMetadata apiMetadata : apiMetadatas) {
                if ((apiMetadata != null) && apiMetadata.getOwnerid().equals(owner)) {
                    apis.add(apiMetadata);
                }
            }
        }
        return apis;
    }

    @Override
    public boolean isKeyStoreInUse(String organization, String owner, String keyStoreName) {
        // Only when the user is known and their key manager holds the keystore are the owner's
        // APIs scanned; otherwise false.
        ApiUser user = getApiUser(organization, owner);
        if ((user != null) && user.getKeyManager().isKeystoreExists(keyStoreName)) {
            return _isKeyStoreInUse(organization, owner, keyStoreName, null);
        } else {
            return false;
        }
    }

    @Override
    public boolean isKeyStoreAliasInUse(String organization, String owner, String keyStoreName, String alias) {
        ApiUser user = getApiUser(organization, owner);
        // A null alias, an unknown user or an alias absent from the keystore gives false without
        // scanning the APIs.
        if ((user != null) && (alias != null) && user.getKeyManager().isAliasExists(keyStoreName, alias)) {
            return _isKeyStoreInUse(organization, owner, keyStoreName, alias);
        } else {
            return false;
        }
    }

    /**
     * Scans the organization's container for APIs owned by owner and returns at the first match.
     */
    protected boolean _isKeyStoreInUse(String organization, String owner, String keyStoreName, String alias) {
        // A non-null alias selects the alias check, otherwise the keystore check; APIs of other
        // owners are never considered.
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain(organization);
        List<String> serviceNames = apiServiceContainer.getAllServices();
        Boolean result = false;
        for (String serviceName : serviceNames) {
            List<ApiMetadata> apiMetadatas = apiServiceContainer.getAllApiMetadataForAService(serviceName);
            for (ApiMetadata apiMetadata : apiMetadatas) {
                if ((apiMetadata != null) && owner.equals(apiMetadata.getOwnerid())) {
                    if (alias != null) {
                        result = isKeyStoreAliasInUse(apiMetadata, keyStoreName, alias);
                    } else {
                        result = isKeyStoreInUse(apiMetadata, keyStoreName);
                    }
                    if (result) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A keystore counts as in use when it is the truststore of the API, or its client-auth
     * keystore while the endpoint auth type is CLIENTAUTH.
     */
    protected boolean isKeyStoreInUse(ApiMetadata api, String keyStoreName) {
        return (((api.getEndpointauthtype() == EndpointAuthType.CLIENTAUTH) && keyStoreName.equals(api.getClientauthkeystorename()))
                || keyStoreName.equals(api.getTruststorename()));
    }

    /**
     * The alias matches ignoring case and only for CLIENTAUTH endpoints; truststore use is not
     * checked here.
     */
    protected boolean isKeyStoreAliasInUse(ApiMetadata api, String keyStoreName, String alias) {
        return ((api.getEndpointauthtype() == EndpointAuthType.CLIENTAUTH) && keyStoreName.equals(api.getClientauthkeystorename())
                && alias.equalsIgnoreCase(api.getClientauthkeyalias()));
    }

    /**
     * Deletes from the default organization, resolving the version of the current entry, with
     * store removal and subscriber notifications.
     */
    @Override
    public void deleteApi(String serviceName) {
        deleteApi("default", serviceName, null, true);
    }

    /**
     * deleteFromDB also decides whether subscribers are notified.
     */
    public void deleteApi(String serviceName, boolean deleteFromDB) {
        deleteApi("default", serviceName, null, deleteFromDB);
    }

    /**
     * Always removes from the store and notifies subscribers.
     */
    @Override
    public void deleteApi(String organization, String serviceName, String version) {
        deleteApi(organization, serviceName, version, true, true);
    }

    /**
     * Uses one flag for both, so a memory-only delete sends no notifications.
     */
    @Override
    public void deleteApi(String organization, String serviceName, String version, boolean deleteFromDB) {
        deleteApi(organization, serviceName, version, deleteFromDB, deleteFromDB);
    }

    /***
     * Deletes the API metadata and its associated subscriptions and send
     * notification if sendNotification is true.
     *
     * @param organization
     * @param serviceName
     * @param version
     * @param deleteFromDB
     * @param sendNotification
     *            - If true, send notification messages for subscribed users.
     *            Notification message need not be send if deleteApi is called
     *            for editing APIs
     */
    private void deleteApi(String organization, String serviceName, String version, boolean deleteFromDB,
            boolean sendNotification) {
        // With no version given, the version of the current entry for the name is used, and a
        // still-null version becomes the empty string, matching how saveApiMetadata stores it.
        ApiServiceContainer apiServiceContainer = resolveApiServiceContainerForDomain(organization);
        if (version == null) {
            ApiMetadata apimetadata = apiServiceContainer.getApiMetadataByService(serviceName).getApiMetadata();
            version = apimetadata.getApiVersion();
        }
        if (version == null) {
            version = "";
        }
        ApiMetadataAndResourceMapping apiMetadataAndResourceMapping = apiServiceContainer
                .getApiMetadataByService(serviceName, version);
        // The subscribed client ids are copied before any subscription is removed, because
        // getApplicationIdsSubscribed returns the live key set of the client-id index, which
        // deleteSubscription empties; the copy travels in the delete event.
        Set<String> applicationIds = (null != apiMetadataAndResourceMapping)
                ? new HashSet<String>(getApplicationIdsSubscribed(apiMetadataAndResourceMapping.getApiMetadata().getApiId()))
                : Collections.<String>emptySet();
        if (null != apiMetadataAndResourceMapping) {
            if (null != apiMetadataAndResourceMapping.getAllSusbcriptions()) {
                // The subscriptions are copied because deleteSubscription removes each one from
                // the mapping's own collection while this loop runs; a failure on one subscription
                // does not stop the others.
                List<ApiUserSubscription> subscriptionsToBeDeleted = new LinkedList<>(apiMetadataAndResourceMapping.getAllSusbcriptions());
                Iterator<ApiUserSubscription> subscriptionsIterator = subscriptionsToBeDeleted.iterator();
                while (subscriptionsIterator.hasNext()) {
                    ApiUserSubscription apiUserSubscription = subscriptionsIterator.next();
                    try {
                        deleteSubscription(apiUserSubscription.getOwnerOrganization(), apiUserSubscription.getUser(), apiUserSubscription.getApplicationName(),
                                apiUserSubscription.getApiId(), true, sendNotification);
                    } catch (Exception e) {
                    }
                }
            }
            if (null != apiMetadataAndResourceMapping.getApiMetadata()) {
                ApiMetadata metadata = apiMetadataAndResourceMapping.getApiMetadata();
                // Takes the API out of the user store index and drops the store id once no API
                // selects it.
                String storeId = metadata.getUserstoreselected();
                if ((storeId != null) && !storeId.trim().isEmpty()) {
                    Set<ApiIdentifier> apis = userStoreVsApi.get(storeId);
                    if (apis != null) {
                        apis.remove(metadata.getApiId());
                        if (apis.size() == 0) {
                            userStoreVsApi.remove(storeId);
                        }
                    }
                }
            }
        }
        // Soap proxy records are removed only on a store delete, and only when the API was found
        // and is a soap proxy.
        if ((deleteFromDB) && (null != apiMetadataAndResourceMapping) && apiMetadataAndResourceMapping.getApiMetadata().isSoapProxy()) {
            deleteSoapProxy(serviceName, version);
        }
        // The container entry is removed even when no mapping was found.
        apiServiceContainer.removeApiService(serviceName, version);
        if (deleteFromDB) {
            apiMetadataPersistenceHandler.deleteApi(organization, serviceName, version);
            // Payload is "name,version,organization", the same shape saveApiMetadata publishes.
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 2,
                    serviceName + "," + version + "," + organization);
        }

        // No delete event fires when nothing was found under that name and version.
        if (null != apiMetadataAndResourceMapping) {
            APIEventData eventData = new APIEventData(apiMetadataAndResourceMapping.getApiMetadata(), applicationIds);
            notifyResourceEvent(ResourceConfigEvent.ResourceType.API, ResourceEventType.DELETE, eventData);
        }
    }

    /**
     * Removes "/name/version" from the "soapproxy:apis" set and, only when that removed something,
     * deletes the hash under the same key; true only when both happen, and any other outcome is
     * logged as an error.
     */
    private boolean deleteSoapProxy(String apiName, String apiVersion) {
        boolean deleted = false;
        RedisService redisService = getConfigService().getRedisService();
        String apiName_version = "/" + apiName + "/" + apiVersion;
        long deleteFromSet = redisService.deleteFromSet("soapproxy:apis", apiName_version);
        if (deleteFromSet > 0) {
            deleted = redisService.deleteHash(apiName_version);
        }
        if (!deleted) {
            log.error(Messages.getString("SoapProxy_deletion_error"));
        }
        return deleted;
    }

    @Override
    public List<ApiMetadata> deleteApiMetaDataAllVersions(String apiName) {
        return deleteApiMetaDataAllVersions(apiName, true);
    }

    @Override
    public List<ApiMetadata> deleteApiMetaDataAllVersions(String apiName, boolean deleteFromDB) {
        // Only the stored versions are removed and the change published with the bare API name;
        // the in-memory containers keep their entries.
        if (deleteFromDB) {
            apiMetadataPersistenceHandler.deleteAllVersions(apiName);
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 3, apiName);
        }
        // TODO: Handle return type properly
        return null;
    }

    /**
     * Returns the list of all the APIs available in the runtime.
     *
     * @return
     */
    @Override
    public List<ApiMetadata> getAllApis() {
        // Concatenates the API versions of every organization container and then the fallback
        // container into a new list on each call.
        List<ApiMetadata> apis = new LinkedList<>();
        domainToApiServiceContainer.forEach((domain, container) -> apis.addAll(getAllApis(container)));
        apis.addAll(getAllApis(defaultDomianApiServiceContainer));
        return apis;
    }

    /**
     * Lists every version of every service in the given container.
     */
    public List<ApiMetadata> getAllApis(ApiServiceContainer container) {
        List<ApiMetadata> apis = new LinkedList<>();
        for (String serviceName : container.getAllServices()) {
            apis.addAll(container.getAllApiMetadataForAService(serviceName));
        }
        return apis;
    }

    /**
     * Registers an unknown account. A publisher with no try-out key gets three keys generated, in
     * the order API key, client id, client secret. The change is then published as "user,organization"
     * for the other nodes to reload the user.
     */
    @Override
    public ApiUser enrollUserIfNot(PortalUserAccount account) {
        // An unknown account becomes an ApiUser through addUser, which attaches its key and policy
        // managers.
        ApiUser user = getApiUser(account.getOrganizationName(), account.getUserName());
        if (user == null) {
            user = new ApiUser(account);
            addUser(user);
        }
        // A null or blank try-out key triggers generation, but only for publisher accounts; other
        // accounts are returned without keys.
        if (user.getTryoutkey() == null || user.getTryoutkey().trim().length() == 0) {
            if (SecurityUtils.isPublisher(account)) {
                try {
                    List<String> tryOutKeys = securityService.getPortalUserStore(account.getOrganizationName())
                            .generateAllTryOutKeys(account.getUserName());
                    user.getProfile().setTryOutApiKey(tryOutKeys.get(0));
                    user.getProfile().setTryOutClientId(tryOutKeys.get(1));
                    user.getProfile().setTryOutClientSecret(tryOutKeys.get(2));
                    getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 4, account.getUserName() + "," + account.getOrganizationName());
                } catch (UserAccountException e) {
                    // A key generation failure is logged and the user is still returned.
                    log.error("Unable to tryout key for user " + account.getUserName(), e);
                }
            }
        }
        return user;
    }

    @Override
    public void addUser(ApiUser user) {
        // An existing key manager is kept, while the policy manager is always replaced with a
        // fresh one bound to this user.
        if (user.getKeyManager() == null) {
            KeyManagerPersistenceHandler.RedisUserKeyRetriever keyRetriever = new KeyManagerPersistenceHandler.RedisUserKeyRetriever(user);
            user.setKeyManager(new KeyManagerImpl(
                    new KeyManagerPersistenceHandler(getConfigService().getRedisService(), keyRetriever), getConfigService()));
        }
        user.setPolicyManager(new PolicyManagerImpl(
                new RedisPolicyPersistenceHandler(getConfigService().getRedisService(), user)));
        // The organization key comes from the profile as is; only populateOrganizationUsers maps a
        // missing name to "default".
        String organizationName = user.getProfile().getOrganizationName();
        Map<String, ApiUser> orgUsermap = organizationUsers.get(organizationName);
        if (orgUsermap == null) {
            organizationUsers.put(organizationName, new ConcurrentHashMap<String, ApiUser>());
        }
        // A user of the same name in that organization, and in the flat users map, is replaced.
        organizationUsers.get(organizationName).put(user.getUserName(), user);
        users.put(user.getUserName(), user);
    }

    @Override
    public void addUser(String organization, String userName) {
        // Rebuilds the user from the user store and always publishes the change.
        reloadApiUser(organization, userName, true);
    }

    @Override
    public ApiUser getApiUser(String organization, String username) {
        // A user is found only under their own organization; an unknown organization gives null.
        Map<String, ApiUser> usermap = organizationUsers.get(organization);
        if (usermap != null) {
            return usermap.get(username);
        } else {
            return null;
        }
    }

    @Override
    public Collection<ApiUser> getAllUsers() {
        List<ApiUser> apiUsers = new ArrayList<>();
        // Flattens every organization bucket into a new list.
        organizationUsers.forEach((organiztion, userMap) -> populateApiUserList(apiUsers, userMap));
        return apiUsers;
    }

    private void populateApiUserList(List<ApiUser> apiUsers, Map<String, ApiUser> userMap) {
        userMap.forEach((user, apiUser) -> {
            apiUsers.add(apiUser);
        });
    }

    @Override
    public boolean deleteUser(String organization, String userName) {
        return deleteUser(organization, userName, true);
    }

    @Override
    public boolean deleteUser(String organization, String userName, boolean deleteFromDB) {
        // The order matters: the user's published APIs go first so their subscribers lose those
        // subscriptions, then the user's applications with their subscriptions, and the user
        // leaves the maps only after everything that looks them up by name is done.
        ApiUser user = getApiUser(organization, userName);
        if (user != null) {
            log.info("Started deleting User Account " + userName);
            // Delete all published APIs and their associated subscriptions
            Collection<ApiMetadata> publishedApis = getAllApiMetadataForPublisher(organization, userName);
            if ((publishedApis != null) && (publishedApis.size() > 0)) {
                for (ApiMetadata publishedApi : publishedApis) {
                    deleteApi(publishedApi.getOrganization(), publishedApi.getName(), publishedApi.getApiVersion(), deleteFromDB);
                }
            }
            // Delete all applications and their subscriptions
            List<ApiUserApplication> applications = user.getApplications();
            if ((applications != null) && (applications.size() > 0)) {
                for (ApiUserApplication application : applications) {
                    deleteApplication(application.getOrganization(), userName, application.getName(), deleteFromDB);
                }
            }
            // Stored notification settings and notifications are cleared only on a store delete.
            if (deleteFromDB) {
                notificationSettingsManager.remove((userName));
                clearUserNotifications((user));
            }
            // Key manager and policy manager receive the same store flag as the rest of the
            // delete.
            if (user.getKeyManager() != null) {
                user.getKeyManager().removeAll(deleteFromDB);
            }
            if (user.getPolicyManager() != null) {
                user.getPolicyManager().removeAllPolicies(deleteFromDB);
            }
            // The bucket is chosen from the user's profile organization rather than the
            // organization argument.
            String organizationName = user.getProfile().getOrganizationName();
            Map<String, ApiUser> userMap = organizationUsers.get(organizationName);
            if (userMap != null) {
                userMap.remove(userName);
            }
            users.remove(userName);
            // Only a store delete publishes, with payload "user,organization".
            if (deleteFromDB) {
                getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 25,
                        userName + "," + organization);
            }
            return true;
        } else {
            // An unknown user is logged and still reported as deleted.
            log.info(Messages.getString("User_not_found"), new Object[] { userName });
            return true;
        }
    }

    @Override
    public boolean createApplication(String userName, ApiUserApplication application) {
        return createApplication(userName, application, true);
    }

    /**
     * Returns false only for an unknown user; otherwise the owner id is set to the user name, the
     * application is put in the application container (written to the store only when saveToDB)
     * and attached to the user before the add event fires.
     */
    public boolean createApplication(String userName, ApiUserApplication application, boolean saveToDB) {
        ApiUser userObj = getApiUser(application.getOrganization(), userName);
        if (userObj == null) {
            return false;
        }
        application.setOwnerId(userName);
        appContainer.add(application, saveToDB);
        userObj.addApplication(application);
        notifyResourceEvent(ResourceType.APPLICATION, ResourceConfigEvent.ResourceEventType.ADD, application);
        return true;
    }

    @Override
    public ApiUserApplication getApplication(String oauthClientId) {
        // Finds the application whose client id matches, through the application container.
        return appContainer.get(SecretKeyType.CLIENTID, oauthClientId);
    }

    @Override
    public ApiUserApplication getApplication(String organization, String subscriber, String appName) {
        // Looks the application up by name on the in-memory user; null for an unknown user or
        // name.
        ApiUser userObj = getApiUser(organization, subscriber);
        if (userObj != null) {
            return userObj.getApplication(appName);
        } else {
            return null;
        }
    }

    public String getAppKey(ApiUserApplication application) {
        if (application == null) {
            return null;
        }
        return application.getAppkey();
    }

    public String getClientId(ApiUserApplication application) {
        if (application == null) {
            return null;
        }
        return application.getClientId();
    }

    @Override
    public boolean updateApplication(ApiUserApplication newApplication) {
        return updateApplication(newApplication, true);
    }

    public boolean updateApplication(ApiUserApplication newApplication, boolean updateToDB) {
        // The container returns the replaced application or null when none matched; only a
        // replacement fires the update event, carrying both versions.
        ApiUserApplication oldApplication = appContainer.update(newApplication, updateToDB);
        if (oldApplication != null) {
            notifyResourceEvent(ResourceType.APPLICATION, ResourceConfigEvent.ResourceEventType.UPDATE, newApplication, oldApplication);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteApplication(String organization, String userName, String appName) {
        return deleteApplication(organization, userName, appName, true);
    }

    @Override
    public boolean deleteApplication(String organization, String userName, String appName, boolean deleteFromDB) {
        // Returns false only for an unknown user; a missing application still returns true.
        ApiUser userObj = getApiUser(organization, userName);
        if (userObj == null) {
            return false;
        }
        ApiUserApplication deleteApplication = userObj.getApplication(appName);
        if (deleteApplication != null) {
            // Each subscription of the application is removed from memory and store with a
            // notification; the list is copied so the loop is unaffected by those removals.
            List<ApiUserSubscription> subscriptions = new LinkedList<>(userObj.getSubscriptionsByAppName(appName));
            if (subscriptions != null) {
                Iterator<ApiUserSubscription> subscriptionsItr = subscriptions
                        .iterator();
                while (subscriptionsItr.hasNext()) {
                    ApiUserSubscription subscription = subscriptionsItr.next();
                    deleteSubscription(subscription.getOwnerOrganization(), userName, appName, subscription.getApiId(), true);
                }
            }
            // This store cleanup must run before the application is dropped from the user, because
            // getApplication finds it on the user by name.
            if (deleteFromDB) {
                subscriptionPersistenceHandler.deleteAllSubscriptions(userObj,
                        getApplication(userObj.getProfile().getOrganizationName(), userObj.getUserName(), appName));
            }
            appContainer.remove(deleteApplication, deleteFromDB);
            userObj.deleteApplication(appName);
            notifyResourceEvent(ResourceType.APPLICATION, ResourceConfigEvent.ResourceEventType.DELETE, deleteApplication);
        }
        return true;
    }

    @Override
    public boolean regenerateKey(String organization, String subscriber, String appName, SecretKeyType keyType) {
        // Replaces the key of the given type with a new random value and saves it.
        return updateApplicationKey(organization, subscriber, appName, SecurityUtils.generateRandom(), keyType);
    }

    public boolean updateApplicationKey(String organization, String subscriber, String appName, String newKey,
            SecretKeyType keyType) {
        return updateApplicationKey(organization, subscriber, appName, newKey, keyType, true);
    }

    private boolean updateApplicationKey(String organization, String subscriber, String appName, String newKey,
            SecretKeyType keyType, boolean saveToDB) {
        // Returns false when the user or application name is unknown.
        ApiUserApplication application = getApplication(organization, subscriber, appName);
        if (application != null) {
            return updateApplicationKey(application, newKey, keyType, saveToDB);
        }
        return false;
    }

    @Override
    public boolean updateApplicationKey(ApiUserApplication application, String newKey, SecretKeyType keyType, boolean saveToDB) {
        // The subscriptions are read before the key changes; updateKey returns the previous key or
        // null, and only with a previous key are the index entries moved and the update event
        // fired, with null new data and the application as old data.
        Set<ApiUserSubscription> subscriptions = application.getSubscriptions();
        String oldKey = appContainer.updateKey(keyType, application.getClientId(), newKey, saveToDB);
        if (oldKey != null) {
            moveSubscriptions(oldKey, newKey, subscriptions, getSubscriptionMap(keyType));
            notifyResourceEvent(ResourceType.APPLICATION, ResourceConfigEvent.ResourceEventType.UPDATE, null, application);
            return true;
        }
        return false;
    }

    private Map<ApiIdentifier, Map<String, ApiUserSubscription>> getSubscriptionMap(SecretKeyType keyType) {
        // APPKEY, CLIENTID and SANDBOXAPPKEY select their index; any other key type gives null,
        // which makes moveSubscriptions do nothing.
        return keyType == SecretKeyType.APPKEY ? apiVsSubscription
                : keyType == SecretKeyType.CLIENTID
                        ? clientIdVsSubscription
                        : keyType == SecretKeyType.SANDBOXAPPKEY ? sandboxKeyVsSubscription : null;
    }

    /**
     * Example: an application subscribed to API X under app key "k1" that regenerates to "k2" has
     * its entry in the app-key index for X re-put under "k2"; APIs with no entry under the old key
     * are left alone.
     */
    private void moveSubscriptions(String oldKey, String newKey, Set<ApiUserSubscription> subscriptions,
            Map<ApiIdentifier, Map<String, ApiUserSubscription>> apiVsSubscriptionMap) {
        // A null old key, an empty subscription set or a null index leaves every index as it is.
        if ((oldKey == null) || (subscriptions == null) || (subscriptions.size() <= 0) || (apiVsSubscriptionMap == null)) {
            return;
        }
        for (ApiUserSubscription subscription : subscriptions) {
            ApiIdentifier apiId = subscription.getApiId();
            Map<String, ApiUserSubscription> apiSubsMap = apiVsSubscriptionMap.get(apiId);
            if (apiSubsMap != null) {
                ApiUserSubscription currentSub = apiSubsMap.remove(oldKey);
                if (currentSub != null) {
                    apiSubsMap.put(newKey, currentSub);
                }
            }
        }
    }

    @Override
    public List<ApiUserApplication> getAllApplicationsForSubscriber(String organization, String subscriber) {
        // Returns null for an unknown user, unlike getAllSubscriptions, which returns an empty
        // list.
        ApiUser userObj = getApiUser(organization, subscriber);
        if (userObj == null) {
            return null;
        }
        return userObj.getApplications();
    }

    /**
     * Adds the subscription
     *
     * @param subscription
     * @return
     */
    @Override
    public boolean addSubscription(ApiUserSubscription subscription) {
        // Writes to the store, refuses deprecated or retired APIs and sends no lifecycle notice.
        return addSubscription(subscription, true, false, false);
    }

    public boolean addSubscription(ApiUserSubscription subscription, boolean addToDB) {
        // Same rules as above with the store write chosen by the caller; reloadSubsciption passes
        // false.
        return addSubscription(subscription, addToDB, false, false);
    }

    /**
     * addNonPublished lets a subscription to a deprecated or retired API through and suppresses
     * both the approval request and the add event; sendNotificationForLifecycleChange sends the
     * subscriber a lifecycle notice when the API is deprecated or retired.
     */
    public boolean addSubscription(ApiUserSubscription subscription, boolean addToDB, boolean addNonPublished,
            boolean sendNotificationForLifecycleChange) {
        if (subscription == null) {
            return false;
        }
        String user = subscription.getUser();
        String ownerOrganization = subscription.getOwnerOrganization();
        // The subscriber is looked up in their owning organization, while the API is looked up in
        // the subscription's target organization.
        ApiUser userObj = getApiUser(ownerOrganization, user);
        if (userObj == null) {
            return false;
        }
        ApiUserApplication apiUserApplication = userObj.getApplication(subscription.getApplicationName());
        if (apiUserApplication != null) {
            ApiMetadataAndResourceMapping apiMetadataInfo = getApiMetaDataAndResourceMapping(
                    subscription.getTargetOrganization(), subscription.getApiname(), subscription.getVersion());
            // A subscription to an API that is not loaded is refused.
            if (apiMetadataInfo == null) {
                return false;
            }
            ApiMetadata apiMetadata = apiMetadataInfo.getApiMetadata();
            // Refused when the application already holds a non-try-out subscription to this API.
            if (!canAddSubscription(apiUserApplication, apiMetadata, subscription)) {
                return false;
            }

            String appKey = apiUserApplication.getAppkey();
            // Lifecycle names match ignoring case; the notice is sent before the refusal, so a
            // refused subscription can still produce one.
            if ((apiMetadata != null) && (apiMetadata.getLifecycle().equalsIgnoreCase("deprecated")
                    || apiMetadata.getLifecycle().equalsIgnoreCase("retired"))) {
                if (sendNotificationForLifecycleChange) {
                    String notifyMessage = MessageFormat.format(Messages.getString("LifeCycleStatusChng"),
                            apiMetadata.getName(), apiMetadata.getApiVersion(), apiMetadata.getLifecycle());
                    NotificationMessage message = notificationService.createMessage(userObj.getUserName(),
                            2, notifyMessage);
                    message.setOrganization(ownerOrganization);

                    NotificationOptions conf = notificationService.createNotificationOptions(userObj,
                            "com.adobe.amp.notification.consumer", 2);
                    notificationService.sendMessage(message, conf);
                }
                if (!addNonPublished) {
                    return false;
                }
            }

            // The subscription is registered on the user, in the three key indexes, on the
            // application and on the API mapping, in that order.
            userObj.addSubscription(subscription);
            _addSubscription(subscription, appKey, apiUserApplication.getClientId(), apiUserApplication.getSandboxappkey());

            apiUserApplication.addSubscription(subscription);
            apiMetadataInfo.addSubscription(subscription);
            // Tier "try out" matches ignoring case and gets an expiry time set, which
            // cleanTryOutSubscription later compares with the clock.
            boolean isTryout = subscription.getTier().equalsIgnoreCase("try out");
            if (isTryout) {
                subscription.setExpiryTimeForTryoutPlan();
            }
            if (addToDB) {
                // Try-out and regular subscriptions are saved by different handler calls; the
                // change is then published as "user,clientId,subscriptionName,ownerOrganization".
                if (isTryout) {
                    subscriptionPersistenceHandler.saveTryoutSubscription(userObj,
                            userObj.getApplication(subscription.getApplicationName()), subscription.getSubscriptionName(), subscription);
                } else {
                    subscriptionPersistenceHandler.saveSubscription(userObj,
                            userObj.getApplication(subscription.getApplicationName()), subscription.getSubscriptionName(), subscription);
                }
                getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 11,
                        userObj.getUserName() + "," + apiUserApplication.getClientId() + ","
                                + subscription.getSubscriptionName() + "," + subscription.getOwnerOrganization());
                if (apiMetadata != null && subscription.getTier() != null) {
                    ApiTier tier = apiMetadata.getTier(subscription.getTier());
                    // An approval request goes to the API owner only on a normal add to a tier
                    // that requires approval; reloads and re-adds after an API update never send
                    // it.
                    if (!addNonPublished && tier != null && tier.isApprovalRequired()) {
                        ApiUser apiOwner = this.getApiUser(apiMetadata.getOrganization(), apiMetadata.getOwnerid());
                        String requestSubsMsg = MessageFormat.format(Messages.getString("request_subscription"),
                                userObj.getUserName(), apiMetadata.getName(), apiMetadata.getApiVersion());
                        NotificationMessage message = notificationService
                                .createMessage(apiMetadata.getOwnerid(), 1, requestSubsMsg);
                        NotificationOptions conf = notificationService
                                .createNotificationOptions(apiOwner, "com.adobe.amp.notification.publisher",
                                        1);
                        notificationService.sendMessage(message, conf);
                    }
                }
            }
            // Only a normal add fires the add event; the initial load and re-adds after an API
            // update stay silent.
            if (!addNonPublished) {
                notifyResourceEvent(ResourceType.SUBSCRIPTION, ResourceEventType.ADD, subscription);
            }
            return true;
        }
        return false;
    }

    /**
     * Example: if the application's client id already maps to a "Gold" subscription for this API,
     * the new one is refused; if it maps to a "Try Out" one, the new one is accepted and later
     * overwrites the index entries; with no existing entry it is accepted.
     */
    private boolean canAddSubscription(ApiUserApplication application, ApiMetadata api, ApiUserSubscription subscription) {
        ApiUserSubscription savedSubscription = getSubscriptionByClientId(application.getClientId(), api.getApiId());
        if (savedSubscription != null) {
            if (savedSubscription.getTier().equalsIgnoreCase("try out")) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the app key, client id and sandbox app key with the
     * ApiUserSubscription
     *
     * @param subscription
     * @param appKey
     * @param clientId
     * @param sandboxAppKey
     */
    private void _addSubscription(ApiUserSubscription subscription, String appKey, String clientId, String sandboxAppKey) {
        // A null key, such as an application without a sandbox key, is skipped by the helper, so
        // that index gets no entry.
        ApiIdentifier apiId = subscription.getApiId();
        addToApiSubscriptionMap(apiId, appKey, apiVsSubscription, subscription);
        addToApiSubscriptionMap(apiId, sandboxAppKey, sandboxKeyVsSubscription, subscription);
        addToApiSubscriptionMap(apiId, clientId, clientIdVsSubscription, subscription);
    }

    private void addToApiSubscriptionMap(ApiIdentifier apiId, String key,
            Map<ApiIdentifier, Map<String, ApiUserSubscription>> apiSubscriptions, ApiUserSubscription subscription) {
        // Creates the per-API map on first use; a second subscription under the same key for the
        // same API replaces the first.
        if (key != null) {
            Map<String, ApiUserSubscription> apiSubscriptionMap = apiSubscriptions.get(apiId);
            if (apiSubscriptionMap == null) {
                apiSubscriptionMap = new ConcurrentHashMap<String, ApiUserSubscription>();
                apiSubscriptions.put(apiId, apiSubscriptionMap);
            }
            apiSubscriptionMap.put(key, subscription);
        }
    }

    @Override
    public boolean updateSubscription(ApiUserSubscription subscription) {
        return updateSubscription(subscription, true);
    }

    public boolean updateSubscription(ApiUserSubscription subscription, boolean updateToDB) {
        // Returns false when the user, the application or an app-key index entry for this API is
        // missing.
        String user = subscription.getUser();
        ApiUser userObj = getApiUser(subscription.getOwnerOrganization(), user);
        if (userObj == null) {
            return false;
        }

        ApiUserApplication application = userObj.getApplication(subscription.getApplicationName());
        if (application != null) {
            String appKey = application.getAppkey();
            ApiUserSubscription oldSubscription = getSubscription(appKey, subscription.getApiId());
            if (oldSubscription == null) {
                return false;
            }
            // The new object replaces the old one on the application and the API mapping, while
            // the three key indexes keep referencing oldSubscription after its update call.
            application.removeSubscription(oldSubscription);
            application.addSubscription(subscription);
            oldSubscription.update(subscription);
            ApiMetadataAndResourceMapping apiMetadataInfo = getApiMetaDataAndResourceMapping(
                    subscription.getTargetOrganization(), subscription.getApiname(), subscription.getVersion());
            apiMetadataInfo.removeSusbcription(oldSubscription);
            apiMetadataInfo.addSubscription(subscription);
            if (updateToDB) {
                // What is saved is oldSubscription under its own name, after the update call
                // above.
                subscriptionPersistenceHandler.saveSubscription(userObj,
                        userObj.getApplication(subscription.getApplicationName()), oldSubscription.getSubscriptionName(),
                        oldSubscription);
                ApiMetadata apiMetadata = getApiMetaData(subscription.getTargetOrganization(), subscription.getApiname(),
                        subscription.getVersion());
                // The subscriber is told of the new status only when the API is still loaded; the
                // publish happens either way.
                if (apiMetadata != null) {
                    String subscr_status_change_msg = MessageFormat.format(Messages.getString("subscr_status_change_msg"),
                            apiMetadata.getName(), apiMetadata.getApiVersion(), subscription.getStatus());
                    NotificationMessage message = notificationService.createMessage(userObj.getUserName(),
                            2, subscr_status_change_msg);
                    message.setOrganization(userObj.getProfile()
                            .getOrganizationName());

                    NotificationOptions conf = notificationService.createNotificationOptions(userObj,
                            "com.adobe.amp.notification.consumer", 2);
                    notificationService.sendMessage(message, conf);
                }
                getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 12,
                        userObj.getUserName() + "," + application.getClientId() + ","
                        + oldSubscription.getSubscriptionName() + "," + oldSubscription.getOwnerOrganization());
            }
            // Fired as an add event carrying both the new and the old subscription.
            notifyResourceEvent(ResourceConfigEvent.ResourceType.SUBSCRIPTION, ResourceEventType.ADD, subscription, oldSubscription);
            return true;
        }
        return false;
    }

    /**
     * The tryout subscriptions which is a free subscription will have an expiry
     * for particular period. This cron will clean those subscriptions that are
     * expired.
     */

    public void cleanTryOutSubscription() {
        // One timestamp serves the whole pass.
        long now = System.currentTimeMillis();
        // Only the app-key index is walked, so a try-out subscription reachable only by client id
        // or sandbox key is not expired here; the maps are ConcurrentHashMaps, so removing entries
        // during the walk does not break the iteration.
        for (Entry<ApiIdentifier, Map<String, ApiUserSubscription>> apiEntry : apiVsSubscription.entrySet()) {
            ApiIdentifier apiId = apiEntry.getKey();
            Map<String, ApiUserSubscription> apiSubscriptions = apiEntry.getValue();
            for (ApiUserSubscription subscription : apiSubscriptions.values()) {
                String tier = subscription.getTier();
                // A subscription expires when its tier is "try out" in any case, its expiry time
                // is positive and the current time is past it; an expiry of zero or less never
                // expires.
                if (tier != null && tier.equalsIgnoreCase("try out") && subscription.getExpiryTime() > 0
                        && now > subscription.getExpiryTime()) {
                    // Removed from memory only, without a store delete, publish or notification.
                    deleteSubscription(subscription.getOwnerOrganization(), subscription.getUser(), subscription.getApplicationName(),
                            apiId, false);
                }
            }
        }
    }

    @Override
    public boolean deleteSubscription(String organization, String subscriber, String appKey, String apiOrganization, String apiName,
            String version, boolean deleteFromDB) {
        // The third argument is passed on as the application name; notification follows the store
        // flag.
        return deleteSubscription(organization, subscriber, appKey, new ApiIdentifier(apiOrganization, apiName, version), deleteFromDB,
                deleteFromDB);
    }

    public boolean deleteSubscription(String organization, String subscriber, String appName, ApiIdentifier apiId, boolean deleteFromDB) {
        // Notification follows the store flag.
        return deleteSubscription(organization, subscriber, appName, apiId, deleteFromDB, deleteFromDB);
    }

    /**
     * Deletes the subscription. If sendNotification is true then sends
     * notification message
     *
     * @param organization
     * @param subscriber
     * @param appName
     * @param apiId
     * @param deleteFromDB
     * @param sendNotification
     * @return
     */
    public boolean deleteSubscription(String organization, String subscriber, String appName, ApiIdentifier apiId,
            boolean deleteFromDB, boolean sendNotification) {
        // Returns false when the user, the application or the app-key index entry is missing; the
        // sandbox and client-id entries are removed even in that last case.
        ApiUser userObj = getApiUser(organization, subscriber);
        if (userObj == null) {
            return false;
        }
        ApiUserApplication application = userObj.getApplication(appName);
        if (application != null) {
            String appKey = application.getAppkey();
            // Index entries are found through the application's current keys.
            ApiUserSubscription subscription = _deleteSubscription(apiId, appKey, application.getClientId(),
                    application.getSandboxappkey());
            if (subscription == null) {
                return false;
            }
            application.removeSubscription(subscription);
            userObj.deleteSubscription(subscription);
            ApiMetadataAndResourceMapping apiMetadataInfo = getApiMetaDataAndResourceMapping(
                    subscription.getTargetOrganization(), subscription.getApiname(), subscription.getVersion());
            // When the API is no longer loaded, only the user and application sides are cleaned.
            if (apiMetadataInfo != null) {
                apiMetadataInfo.removeSusbcription(subscription);
            }
            if (deleteFromDB) {
                subscriptionPersistenceHandler.deleteSubscription(userObj,
                        userObj.getApplication(subscription.getApplicationName()), subscription.getSubscriptionName());
                // Payload is "subscriber,appName,apiName,version,organization,targetOrganization".
                getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 13,
                        subscriber + "," + appName + "," + apiId.getApiName() + "," + apiId.getVersion() + "," + organization + "," + subscription.getTargetOrganization());
            }
            if (sendNotification) {
                ApiMetadata apiMetadata = getApiMetaData(subscription.getTargetOrganization(), subscription.getApiname(),
                        subscription.getVersion());
                // The delete event fires only on this notifying path and only while the API is
                // still loaded; deletes without notification, such as try-out cleanup, fire none.
                if (apiMetadata != null) {
                    String lifeCycleStatusDelete = MessageFormat.format(Messages.getString("LifeCycleStatusDelete"),
                            apiMetadata.getName(), apiMetadata.getApiVersion());
                    NotificationMessage message = notificationService.createMessage(userObj.getUserName(),
                            2, lifeCycleStatusDelete);
                    message.setOrganization(userObj.getProfile()
                            .getOrganizationName());

                    NotificationOptions conf = notificationService.createNotificationOptions(userObj,
                            "com.adobe.amp.notification.consumer", 2);
                    notificationService.sendMessage(message, conf);
                    notifyResourceEvent(ResourceType.SUBSCRIPTION, ResourceConfigEvent.ResourceEventType.DELETE, subscription);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes the subscription from apiSubscriptionMaps
     *
     * @param apiId
     * @param appKey
     * @param clientId
     * @param sandboxAppKey
     * @return
     */
    private ApiUserSubscription _deleteSubscription(ApiIdentifier apiId, String appKey, String clientId, String sandboxAppKey) {
        // The result comes from the app-key index alone; the other two removals run regardless.
        ApiUserSubscription subscription = deleteFromApiSubscriptionMap(apiId, appKey, apiVsSubscription);
        deleteFromApiSubscriptionMap(apiId, sandboxAppKey, sandboxKeyVsSubscription);
        deleteFromApiSubscriptionMap(apiId, clientId, clientIdVsSubscription);
        return subscription;
    }

    private ApiUserSubscription deleteFromApiSubscriptionMap(ApiIdentifier apiId, String key,
            Map<ApiIdentifier, Map<String, ApiUserSubscription>> apiSubscriptions) {
        // The per-API map is dropped once empty, so getApplicationIdsSubscribed returns an empty
        // set rather than an empty live map; a null key or missing map returns null.
        Map<String, ApiUserSubscription> apiSubscriptionMap = apiSubscriptions.get(apiId);
        if ((apiSubscriptionMap != null) && (key != null)) {
            ApiUserSubscription subscription = apiSubscriptionMap.remove(key);
            if (apiSubscriptionMap.isEmpty()) {
                apiSubscriptions.remove(apiId);
            }
            return subscription;
        }
        return null;
    }

    @Override
    public List<ApiUserSubscription> getAllSubscriptions(String organization, String userName) {
        // Returns an empty list for an unknown user.
        ApiUser apiUser = getApiUser(organization, userName);
        if (apiUser != null) {
            return apiUser.getAllSubscriptions();
        }

        return new ArrayList<>();
    }

    @Override
    public ResolvedResourceMetadata resolveService(String requestUri, String method) {

        log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_started"), new Object[] { requestUri, method });

        // The proxy prefix is removed only when the URI starts with it; otherwise the URI is
        // parsed whole and its leading slash yields an empty segment that splitBySlash drops.
        if (requestUri.startsWith(proxyContextPath)) {
            requestUri = requestUri.substring(proxyContextPath.length()); // chop off context path
        }
        // At most three parts: two leading segments and the rest of the path.
        List<String> uriParts = splitBySlash(requestUri, 3);

        String apiPath = "/";
        String version = null;
        // Search for version by checking subResourceParts

        int resourceStartIndex = 0;
        // Example: "v1/orders/42" splits to [v1, orders, 42]; the first part is a version, so the
        // API path stays "/", the version is v1 and resources start at part 1.
        if (uriParts.size() > 1 && isValidVersionString(uriParts.get(0))) {
            version = uriParts.get(0);
            resourceStartIndex = 1;
        } else if (uriParts.size() > 2 && isValidVersionString(uriParts.get(1))) {
            // Example: "orders/v2/items/7" splits to [orders, v2, items/7]; the second part is a
            // version, so the API path is "orders", the version v2 and resources start at part 2.
            version = uriParts.get(1);
            apiPath = uriParts.get(0);
            resourceStartIndex = 2;
        } else if (uriParts.size() > 1 && contextApiServiceContainer.containsKey(uriParts.get(0))) {
            // Example: "orders/list" has no version part but "orders" is a known context, so it
            // becomes the API path with a null version; failing all three cases, the API path is
            // "/" and resources start at part 0.
            apiPath = uriParts.get(0);
            resourceStartIndex = 1;
        }

        String subResourcePath = "/" + uriParts.get(resourceStartIndex);
        String resourcePath = subResourcePath;
        // With more parts after the start, they are appended to the sub-resource path while the
        // resource path keeps only the first; for [v1, orders, 42] the resource is "/orders" and
        // the sub-resource "/orders/42".
        if (uriParts.size() - 1 > resourceStartIndex) {
            for (int i = resourceStartIndex + 1; i < uriParts.size(); i++) {
                subResourcePath += "/" + uriParts.get(i);
            }
        } else {
            // With only the last part left, which may still hold slashes, the resource path is cut
            // at the first inner slash: "/items/7" gives resource "/items" and sub-resource
            // "/items/7".
            int indexOfSlash = subResourcePath.indexOf("/", 1);
            if (indexOfSlash > 0) {
                resourcePath = subResourcePath.substring(0, indexOfSlash);
            }
        }
        ApiServiceContainer apiServiceContainer = contextApiServiceContainer.get(apiPath);
        log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_data"),
                new Object[] { apiPath, version, resourcePath });
        if (apiServiceContainer == null) {
            // Unknown API path results in a 404
            throw new ResourceNotFoundException(requestUri);
        }
        // The version found above, possibly null, selects the entry within the context's
        // container.
        ApiMetadataAndResourceMapping apiResourceMapping = apiServiceContainer.getApiMetadataByContextName(apiPath, version);
        if (apiResourceMapping == null) {
            // Unknown API version results in a 404
            throw new ResourceNotFoundException(requestUri);
        }
        log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_api_found"), new Object[] { apiPath, version });

        // Retired APIs are answered as not found; deprecated ones still resolve.
        if (ApiLifecycleEnum.RETIRED.getStatus().equals(apiResourceMapping.getApiMetadata().getLifecycle())) {
            log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_api_lifecycle"),
                    new Object[] { apiPath, apiResourceMapping.getApiMetadata().getLifecycle() });
            throw new ResourceNotFoundException(requestUri);
        }

        ResourceServiceData resourceData = apiResourceMapping.getResourceServiceData(resourcePath);
        if (resourceData == null) {
            log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_resource_not_found"),
                    new Object[] { resourcePath });
            throw new ResourceNotFoundException(requestUri);
        }
        log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_resource_found"), new Object[] { resourcePath });
        // The resource data picks the method handler for the full sub-resource path and HTTP
        // method.
        return resourceData.resolveSubResourceMethod(subResourcePath, method);
    }

    @Override
    public void resolveSubscription(ResolvedResourceMetadata resolvedMetadata, String appKey) {
        log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolve_subs"), new Object[] { appKey });
        // The app-key index is tried first and the sandbox index only when it misses; a sandbox
        // hit marks the metadata as sandbox, which also switches the blocked check to the sandbox
        // key type.
        ApiUserSubscription subscription = getSubscription(appKey, resolvedMetadata.getApiId());
        if (subscription == null) {
            subscription = getSandboxSubscription(appKey, resolvedMetadata.getApiId());
            if (subscription != null) {
                resolvedMetadata.setSandBox(true);
                log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Sandbox_key"));
            }
        }
        if (subscription != null) {
            log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_appKey_success"), new Object[] { appKey });
            // The blocked flag and subscription are set only when a subscription was found; an
            // unmatched key leaves the metadata untouched.
            resolvedMetadata
                    .setAppBlocked(appContainer.isBlocked(resolvedMetadata.isSandBox() ? SecretKeyType.SANDBOXAPPKEY : SecretKeyType.APPKEY, appKey));
            resolvedMetadata.setSubscription(subscription);
        } else {
            log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("Resolution_appKey_failed"), new Object[] { appKey });
        }
    }

    /**
     * Resolves the subscription by the OAuth client id
     *
     * @param resolvedMetadata
     * @param clientId
     */
    @Override
    public void resolveSubscriptionByClientId(ResolvedResourceMetadata resolvedMetadata, String clientId) {
        log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("subscription_resolution_start"), new Object[] { clientId });
        // Same as resolveSubscription but through the client-id index, with no sandbox fallback.
        ApiUserSubscription subscription = getSubscriptionByClientId(clientId, resolvedMetadata.getApiId());
        if (subscription != null) {
            log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("subscription_resolution_success"), new Object[] { clientId });
            resolvedMetadata.setAppBlocked(appContainer.isBlocked(SecretKeyType.CLIENTID, clientId));
            resolvedMetadata.setSubscription(subscription);
        } else {
            log.debug(DebugMarkers.RUNTIME_RESOLVER, Messages.getString("subscription_resolution_failed"), new Object[] { clientId });
        }
    }

    /**
     * Returns the subscription
     *
     * @param appKey
     * @param apiId
     * @return
     */
    public ApiUserSubscription getSubscription(String appKey, ApiIdentifier apiId) {
        return _getSubscription(appKey, apiId, apiVsSubscription);
    }

    public ApiUserSubscription getSandboxSubscription(String sandboxAppKey, ApiIdentifier apiId) {
        return _getSubscription(sandboxAppKey, apiId, sandboxKeyVsSubscription);
    }

    /**
     * Returns the subscription
     *
     * @param clientId
     * @param apiId
     * @return
     */
    public ApiUserSubscription getSubscriptionByClientId(String clientId, ApiIdentifier apiId) {
        return _getSubscription(clientId, apiId, clientIdVsSubscription);
    }

    /**
     * Returns set of application ids subscribed to the API
     *
     * @param apiId
     * @return
     */
    @Override
    public Set<String> getApplicationIdsSubscribed(ApiIdentifier apiId) {
        // Returns the live key set of the client-id index for this API, not a copy, so it changes
        // as subscriptions are added or removed; an empty set when there are none.
        Map<String, ApiUserSubscription> applicationMap = clientIdVsSubscription.get(apiId);
        if (applicationMap != null && applicationMap.size() > 0) {
            return applicationMap.keySet();
        }
        return Collections.emptySet();
    }

    private ApiUserSubscription _getSubscription(String uniqueKey, ApiIdentifier apiId,
            Map<ApiIdentifier, Map<String, ApiUserSubscription>> apiVsSubscriptionMap) {
        // A null key or API id gives null without touching the map.
        if ((uniqueKey == null) || (apiId == null)) {
            return null;
        }
        Map<String, ApiUserSubscription> apiSubscriptionMap = apiVsSubscriptionMap.get(apiId);
        if (apiSubscriptionMap != null) {
            return apiSubscriptionMap.get(uniqueKey);
        } else {
            return null;
        }
    }

    /**
     * Returns true if the input string is valid version string
     *
     * @param input
     * @return
     */
    private boolean isValidVersionString(String input) {
        // Accepts an optional leading v or V followed by digits and dots, or a string starting
        // with a digit followed by digits and dots: "v1", "V2.0" and "1.2" pass, "x1" and "v1a"
        // fail, and a lone "v" passes because no character follows it.
        if (null!=input && input.isEmpty()) {
            return false;
        }
        char chars[] = input.toCharArray();
        if (input.charAt(0) != 'v' && input.charAt(0) != 'V') {
            // Characters between '/' and ':' are exactly the digits 0 to 9.
            if (input.charAt(0) > '/' && input.charAt(0) < ':') {
                // if the first character is a number
            } else {
                return false;
            }
        }
        for (int i = 1; i < chars.length; i++) {
            if (input.charAt(i) > '/' && input.charAt(i) < ':' ||
                    input.charAt(i) == '.') {
                // if every character is either digit or '.'
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * This method will split {reqUri} using "/" If {limit} then it will return
     * array of {limit} sizes If input is /v1/ch/id/test then if limit = 2 then
     * result is [v1, ch/id/test]; if limit = 3 then result is [v1, ch, id/test]
     * if limit = 4 then result is [v1, ch, id, test]
     *
     * @param reqUri:
     *            String input
     * @param limit:
     *            int limit
     * @return List of path parts
     */
    private List<String> splitBySlash(String reqUri, int limit) {
        // Empty segments from a leading or doubled slash are dropped without counting toward the
        // limit, and the remainder after the last split is always added, even when empty: "v1/"
        // gives [v1, ""].
        ArrayList<String> values = new ArrayList<>();
        int stringLen = reqUri.length();
        int slashIndex = 0;
        // Stops splitting once limit minus one parts are collected, leaving the rest as one part.
        for (int i = 0; i < stringLen && values.size() < (limit - 1); i++) {
            if (reqUri.charAt(i) == '/') {
                String str = reqUri.substring(slashIndex, i);
                slashIndex = i + 1;
                if (!str.isEmpty()) {
                    values.add(str);
                }
            }
        }
        String str = reqUri.substring(slashIndex, stringLen);
        values.add(str);
        return values;
    }

    private ApiServiceContainer resolveApiServiceContainerForDomain(String domain) {
        // Null or unknown organizations get the fallback container, so callers never receive null.
        if (null != domain) {
            if (domainToApiServiceContainer.containsKey(domain)) {
                return domainToApiServiceContainer.get(domain);
            }
        }

        return defaultDomianApiServiceContainer;
    }

    /*
     * Supporting API load changes
     */

    @Override
    public void reloadApiMetadata(String organization, String apiName, String version) {
        // Reads the stored API and adds it to memory with saveToDB false, so it is neither written
        // back nor published again.
        ApiMetadata metadata = apiMetadataPersistenceHandler.fetchApi(organization, apiName, version);
        saveApiMetadata(apiName, metadata, false);
    }

    @Override
    public void reloadApiUser(String organization, String username) {
        reloadApiUser(organization, username, true);
    }

    @Override
    public void reloadApiUser(String organization, String username, boolean notify) {
        // A user store failure is logged and ends the call without publishing.
        PortalUserAccount account = null;
        try {
            account = (PortalUserAccount) securityService.getPortalUserStore(organization).getUser(username, true);
        } catch (UserAccountException e) {
            log.error(Messages.getString("reload_user_error"), e);
            return;
        }
        ApiUser apiUser = getApiUser(organization, username);
        // An account gone from the user store removes the user from its organization bucket only;
        // the flat users map and the user's applications and subscriptions are left as they are.
        if ((apiUser != null) && (account == null)) {
            Map<String, ApiUser> usersMap = organizationUsers.get(organization);
            if (usersMap != null) {
                usersMap.remove(username);
            }
        } else if (account != null) {
            // An existing account is added when unknown and has its profile refreshed either way.
            if (apiUser == null) {
                apiUser = new ApiUser(account);
                addUser(apiUser);
            }
            apiUser.setProfile(account);
        }
        // Publishes "user,organization" when notify is set, whatever happened above.
        if (notify) {
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 4, username + "," + organization);
        }
    }

    @Override
    public void reloadUserKeyStore(String organization, String username, String keyStoreName) {
        // No-op for an unknown user or one without a key manager.
        ApiUser apiUser = getApiUser(organization, username);
        if (apiUser != null) {
            KeyManager keyManager = apiUser.getKeyManager();
            if (keyManager != null) {
                keyManager.reloadKeystore(keyStoreName);
            }
        }
    }

    @Override
    public void reloadOrgKeyStore(String organization, String keyStoreName) {
        // No-op for an organization without a key manager.
        KeyManager keyManager = orgVsKeyManagers.get(organization);
        if (keyManager != null) {
            keyManager.reloadKeystore(keyStoreName);
        }
    }

    @Override
    public void resaveUserKeyStores() {
        // Every user key manager and every organization key manager rewrites all its keystores.
        getAllUsers().forEach(
                (apiUser) -> {
                    apiUser.getKeyManager().resaveAll();
                });
        orgVsKeyManagers.entrySet().forEach((keyManagerEntry) -> keyManagerEntry.getValue().resaveAll());
    }

    @Override
    public void reloadUserPolicy(String organization, String username, String policyId) {
        // No-op for an unknown user or one without a policy manager.
        ApiUser apiUser = getApiUser(organization, username);
        if (apiUser != null) {
            PolicyManager policyManager = apiUser.getPolicyManager();
            if (policyManager != null) {
                policyManager.reloadPolicy(policyId);
            }
        }
    }

    @Override
    public void reloadApplication(String organization, String username, String applicationName) {
        // Needs both the stored application and the in-memory user; a user application with the
        // same client id is replaced without saving, otherwise the stored one is created in memory
        // without saving.
        ApiUserApplication newApplication = appContainer.getByName(organization, username, applicationName);
        ApiUser user = getApiUser(organization, username);
        if (newApplication != null && user != null) {
            List<ApiUserApplication> apps = user.getApplications();
            if (apps != null && apps.size() > 0) {
                for (ApiUserApplication app : apps) {
                    if (app.getClientId().equals(newApplication.getClientId())) {
                        updateApplication(newApplication, false);
                        return;
                    }
                }
            }
            createApplication(username, newApplication, false);
        }
    }

    @Override
    public void reloadApplication(String organization, String username, String applicationName, SecretKeyType keyType) {
        // Takes the stored key of the given type and moves the index entries to it without saving;
        // a null key leaves things as they are.
        ApiUserApplication application = appContainer.getByName(organization, username, applicationName);
        if (application != null) {
            String newKey = application.getKey(keyType);
            if (newKey != null) {
                updateApplicationKey(application, newKey, keyType, false);
            }

        }
    }

    @Override
    public void reloadSubsciption(String organization, String username, String clientId, String subscriptionName) {
        // Adds the stored subscription through the normal add rules without a store write, so it
        // can still be refused for a deprecated or retired API and fires the add event.
        ApiUserSubscription subscription = subscriptionPersistenceHandler.getSubscription(organization, username, clientId,
                subscriptionName);
        if (subscription != null) {
            addSubscription(subscription, false);
        }
    }

    @Override
    public void updateSubsciption(String organization, String username, String clientId, String subscriptionName) {
        // Applies the stored subscription as an update without a store write, notification or
        // publish.
        ApiUserSubscription subscription = subscriptionPersistenceHandler.getSubscription(organization, username, clientId,
                subscriptionName);
        if (subscription != null) {
            updateSubscription(subscription, false);
        }
    }

    @Override
    public NotificationSettings getNotificationSettings(String userName, String userRole) {
        // Looked up by name alone in the flat users map; null for an unknown user or a null role.
        ApiUser userObj = users.get(userName);
        if ((userObj != null) && (userRole != null)) {
            return userObj.getNotificationSettings(userRole);
        }
        return null;
    }

    @Override
    public NotificationSettings reloadNotificationSettings(String userName) {
        // Reads from the store without attaching the result to the user.
        return notificationSettingsManager.load(userName);
    }

    @Override
    public void updateNotificationSettings(String userName, NotificationSettings settings, boolean updateDB) {
        // A null settings object is ignored; the store is written even when the user is not in
        // memory.
        if (settings != null) {
            ApiUser userObj = users.get(userName);
            if (userObj != null) {
                userObj.setNotificationSettings(settings);
            }

            if (updateDB) {
                notificationSettingsManager.saveNotification(userName, settings);
            }
        }
    }

    public void clearUserNotifications(ApiUser user) {
        String userName = user.getUserName();
        // For each of the three roles the user's stored notifications are loaded and deleted one
        // at a time by id.
        for (String role : NOTIFY_ROLES) {
            List<NotificationMessage> notifications = notificationManager.load(
                    user.getProfile().getOrganizationName(), userName, role);
            if (notifications != null) {
                for (NotificationMessage message : notifications) {
                    notificationManager.deleteNotification(user.getProfile().getOrganizationName(), userName, message.getId(), role);
                }
            }
        }
    }

    @Override
    public List<NotificationMessage> getSystemMessages(String userType) {
        return null;
    }

    @Override
    public void registerListener(ResourceConfigListener listener, ResourceConfigEvent resourceEvent) {
        // Null listeners are ignored; the same listener registered twice is notified twice.
        if (listener != null) {
            List<ResourceConfigListener> listeners = configListeners.get(resourceEvent);
            if (listeners == null) {
                listeners = new LinkedList<ResourceConfigListener>();
                configListeners.put(resourceEvent, listeners);
            }
            listeners.add(listener);
        }
    }

    protected void notifyResourceEvent(ResourceType resourceType, ResourceEventType eventType, Object eventData) {
        notifyResourceEvent(resourceType, eventType, eventData, null);
    }

    protected void notifyResourceEvent(ResourceType resourceType, ResourceEventType eventType, Object eventData, Object oldData) {
        // Old data is set only when present, so single-value events carry none.
        ResourceConfigEvent event = new ResourceConfigEvent(resourceType, eventType);
        event.setEventData(eventData);
        if (oldData != null) {
            event.setOldEventData(oldData);
        }
        notifyListeners(event);
    }

    protected void notifyListeners(ResourceConfigEvent resourceEvent) {
        // Listeners run synchronously in registration order on the caller's thread, and an
        // exception from one reaches the caller of the changing method.
        List<ResourceConfigListener> listeners = configListeners.get(resourceEvent);
        if (listeners != null) {
            for (ResourceConfigListener configListener : listeners) {
                configListener.notify(resourceEvent);
            }
        }
    }

    @Override
    public Set<ApiUserApplication> getAllApplications() {
        return appContainer.getAll();
    }

    @Override
    public void saveAllApplications() {
        // Writes every application in the container back to the store.
        for (ApiUserApplication application : getAllApplications()) {
            appContainer.save(application);
        }
    }

    @Override
    public boolean blockApplication(String clientId, boolean save) {
        // The save flag decides whether the block is persisted; resolveSubscription reads the
        // state through isBlocked.
        return appContainer.block(clientId, save);
    }

    @Override
    public boolean unblockApplication(String clientId, boolean save) {
        return appContainer.unblock(clientId, save);
    }

    @Override
    public void restart() throws ServiceException {
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
    }

    @Override
    public void setNotificationService(NotificationService notificationService) {
        // Used directly by every notifying path, so it must be set before any of them runs.
        this.notificationService = notificationService;
    }

    @Override
    public void setSecurityService(SecurityService securityService) {
        // Needed before startService, whose provider scan passes it on and whose load reads every
        // organization's user store through it.
        this.securityService = securityService;
    }

    @Override
    public void saveApiLogo(String organization, String apiName, String apiVersion, byte[] imageData) {
        // The logo is stored, then the change is published as "name,version,organization".
        apiMetadataPersistenceHandler.saveApiLogo(organization, apiName, apiVersion, imageData);
        getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 22,
                apiName + "," + apiVersion + "," + organization);
    }

    @Override
    public byte[] fetchApiLogo(byte[] key) {
        // Raw bytes under the given key, read straight from Redis.
        return getConfigService().getRedisService().getBytes(key);
    }

    @Override
    public void deleteApiLogo(String organization, String apiName, String apiVersion, boolean deleteFromDb) {
        // The local copy at PortalConstants.LOGO_LOCATION plus "name_version" is deleted whenever
        // present; the stored logo only when deleteFromDb is set.
        File imageFile = new File(PortalConstants.LOGO_LOCATION + apiName + "_" + apiVersion);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        if (deleteFromDb) {
            apiMetadataPersistenceHandler.deleteApiLogo(organization, apiName, apiVersion);
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 23,
                    apiName + "," + apiVersion + "," + organization);
        }
    }

    @Override
    public Set<ApiIdentifier> getApisForUserStore(String storeId) {
        // Returns the live synchronized set from the index, or an empty set for a null or unknown
        // store id.
        if (storeId != null) {
            Set<ApiIdentifier> apis = userStoreVsApi.get(storeId);
            if (apis != null) {
                return apis;
            }
        }

        return Collections.emptySet();
    }

    @Override
    public List<String> generateAllTryoutKeys(String organization, String username) throws UserAccountException {
        ApiUser user = getApiUser(organization, username);
        // Null for an unknown user; otherwise the three generated keys are copied by position onto
        // the profile and the change published as "user,organization".
        if (user != null) {
            List<String> tryOutKeys = securityService.getPortalUserStore(organization).generateAllTryOutKeys(username);
            user.getProfile().setTryOutApiKey(tryOutKeys.get(0));
            user.getProfile().setTryOutClientId(tryOutKeys.get(1));
            user.getProfile().setTryOutClientSecret(tryOutKeys.get(2));
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 4, username + "," + organization);
            return tryOutKeys;
        }
        return null;
    }

    @Override
    public String generateTryoutKey(String organization, String username) throws UserAccountException {
        ApiUser user = getApiUser(organization, username);
        // Replaces only the API try-out key; null for an unknown user.
        if (user != null) {
            String tryOutKey = securityService.getPortalUserStore(organization).generatePublisherTryOutKey(username);
            user.getProfile().setTryOutApiKey(tryOutKey);
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 4, username + "," + organization);
            return tryOutKey;
        }
        return null;
    }

    @Override
    public String generateTryoutClientId(String organization, String username) throws UserAccountException {
        ApiUser user = getApiUser(organization, username);
        // Replaces only the try-out client id; null for an unknown user.
        if (user != null) {
            String tryoutClientId = securityService.getPortalUserStore(organization).generateTryOutClientId(username);
            user.getProfile().setTryOutClientId(tryoutClientId);
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 4, username + "," + organization);
            return tryoutClientId;
        }
        return null;
    }

    @Override
    public String generateTryoutClientSecret(String userOrganization, String username) throws UserAccountException {
        ApiUser user = getApiUser(userOrganization, username);
        // Replaces only the try-out client secret; null for an unknown user.
        if (user != null) {
            String tryoutClientSecret = securityService.getPortalUserStore(userOrganization).generateTryOutClientSecret(username);
            user.getProfile().setTryOutClientSecret(tryoutClientSecret);
            getConfigService().getRedisService().publish(CONFIGURATION_CHANGE_CHANNEL, 4, username + "," + userOrganization);
            return tryoutClientSecret;
        }
        return null;
    }

    @Override
    public void addNewOrganization(Organization organization) throws MultiTenancyException {
        // Both values must be non-empty and differ ignoring case: name "Sales" with domain "sales"
        // is one bad request, an empty name or domain is another, and "default" in any case is a
        // conflict.
        String organizationName = organization.getOrganizationName();
        String organizationDomain = organization.getOrganizationDomain();
        if ((null != organizationName) && !organizationName.isEmpty() && (null != organizationDomain)
                && !organizationDomain.isEmpty() && !organizationName.equalsIgnoreCase(organizationDomain)) {
            if (organizationName.equalsIgnoreCase("default")) {
                throw new MultiTenancyException(MultiTenancyException.Status.CONFLICT,
                        String.format(Messages.getString("MultiTenancy.8"), organizationName));
            }
            // Names clash ignoring case; the domain is lowercased before the lookup.
            Set<String> organizationNameSet = apiMetadataPersistenceHandler.getOrganizationsNames();
            Set<String> organizationDomainSet = apiMetadataPersistenceHandler
                    .getOrganizationDomains();
            if (organizationNameSet.stream().anyMatch(x -> x.equalsIgnoreCase(organizationName))) {
                throw new MultiTenancyException(MultiTenancyException.Status.CONFLICT,
                        String.format(Messages.getString("MultiTenancy.2"), organizationName));
            } else if (organizationDomainSet.contains(organizationDomain.toLowerCase())) {
                throw new MultiTenancyException(MultiTenancyException.Status.CONFLICT,
                        String.format(Messages.getString("MultiTenancy.5"), organizationDomain));
            } else {
                // Only the organization record and its key manager are created; a container for
                // its APIs appears when saveApiMetadata first meets the organization.
                apiMetadataPersistenceHandler.saveOrganization(organization);
                orgVsKeyManagers.put(organizationName,
                        new KeyManagerImpl(new KeyManagerPersistenceHandler(getConfigService().getRedisService(),
                                new KeyManagerPersistenceHandler.RedisOrganizationKeyRetriever(organizationName)),
                                getConfigService()));
            }
        } else if ((null != organizationName) && organizationName.equalsIgnoreCase(organizationDomain)) {
            throw new MultiTenancyException(MultiTenancyException.Status.BAD_REQUEST, Messages.getString("MultiTenancy.9"));
        } else {
            throw new MultiTenancyException(MultiTenancyException.Status.BAD_REQUEST, Messages.getString("MultiTenancy.1"));
        }
    }

    @Override
    public List<Organization> getOrganizations() throws MultiTenancyException {
        return apiMetadataPersistenceHandler.getOrganizations();
    }

    @Override
    public Organization getOrganization(String organizationName) throws MultiTenancyException {
        // Unlike add and update, the name must match exactly, case included; otherwise a bad
        // request is thrown.
        Set<String> organizationsNames = apiMetadataPersistenceHandler.getOrganizationsNames();
        if (organizationsNames.stream().anyMatch(x -> x.equals(organizationName))) {
            return apiMetadataPersistenceHandler.getOrganization(organizationName);
        }
        throw new MultiTenancyException(MultiTenancyException.Status.BAD_REQUEST,
                String.format(Messages.getString("MultiTenancy.6"), organizationName));
    }

    @Override
    public void updateOrganization(Organization organization) throws MultiTenancyException {

        String organizationName = organization.getOrganizationName();
        String organizationDomain = organization.getOrganizationDomain();
        // A null or empty name does nothing.
        if ((null != organizationName) && !organizationName.isEmpty()) {
            Set<String> organizationNameSet = apiMetadataPersistenceHandler.getOrganizationsNames();
            if (!organizationNameSet.stream().anyMatch(x -> x.equalsIgnoreCase(organizationName))) {
                throw new MultiTenancyException(MultiTenancyException.Status.BAD_REQUEST,
                        String.format(Messages.getString("MultiTenancy.6"), organizationName));
            } else {
                Organization existingOrganization = getOrganization(organizationName);
                Set<String> organizationDomains = apiMetadataPersistenceHandler
                        .getOrganizationDomains();
                // A domain conflict counts only when the new domain is taken and differs, ignoring
                // case, from this organization's current one, so keeping the same domain passes.
                if (organizationDomains.contains(organizationDomain.toLowerCase())
                        && !existingOrganization.getOrganizationDomain().toLowerCase().equals(organizationDomain.toLowerCase())) {
                    throw new MultiTenancyException(MultiTenancyException.Status.CONFLICT,
                            String.format(Messages.getString("MultiTenancy.5"), organizationDomain));
                } else {
                    apiMetadataPersistenceHandler.updateOrganization(organization, existingOrganization);

                }
            }
        }
    }

    @Override
    public void deleteOrganization(String organization) throws MultiTenancyException {
        // Only the stored record is deleted; the organization's containers, users and key manager
        // stay in memory.
        Organization persitedorg = apiMetadataPersistenceHandler.getOrganization(organization);
        if (persitedorg != null) {
            apiMetadataPersistenceHandler.deleteOrganization(persitedorg);
        } else {
            throw new MultiTenancyException(MultiTenancyException.Status.NOT_FOUND,
                    String.format(Messages.getString("MultiTenancy.6"), organization));
        }
    }

    @Override
    public Set<String> getOrganizationNames() {
        return apiMetadataPersistenceHandler.getOrganizationsNames();
    }

    @Override
    public String getOrganizationFromDomain(String domain) {
        // Domain membership is checked in lower case; null for an unknown domain.
        Set<String> organizationDomains = apiMetadataPersistenceHandler.getOrganizationDomains();
        if ((organizationDomains != null) && organizationDomains.contains(domain.toLowerCase())) {
            return apiMetadataPersistenceHandler.getOrganizationFromDomain(domain);
        }
        return null;
    }

    @Override
    public KeyManager getOrganizationKeyManager(String organization) {
        return orgVsKeyManagers.get(organization);
    }

    @Override
    public PolicyResolver getPolicyResolver() {
        return policyResolver;
    }

    @Override
    public void apimUpdateSettingChanged() {
        // Reschedules or stops the update task to match the new settings.
        checkForAPIMUpdates();
    }

    @Override
    public List<UpdateLevelConfig> checkUpdates() {
        return updateHandler.checkUpdates();
    }

    @Override
    public void download(String downloadLink, String location, String checksum) {
        updateHandler.download(downloadLink, location, checksum);
    }

    private void checkForAPIMUpdates() {
        // Mail goes out only when the default mail configuration names a server, periodic checking
        // is on and both from and to addresses are non-empty; a missing mail configuration counts
        // as off.
        UpdateConfig updateConfig = getConfigService().getUpdateConfig();
        boolean sendMail = false;
        try {
            MailConfig mailConfig = getConfigService().getMailConfig();
            MailConfigDAO mailConfigDAO = mailConfig.getMailConfigDAO("default");
            if ((mailConfigDAO != null) && (mailConfigDAO.getServer() != null) && !mailConfigDAO.getServer().isEmpty()) {
                if (updateConfig.getCheckperiodically()) {
                    if ((updateConfig.getFromEmail() != null) && !updateConfig.getFromEmail().isEmpty()) {
                        if ((updateConfig.getToEmail() != null) && !updateConfig.getToEmail().isEmpty()) {
                            sendMail = true;
                        }
                    }
                }
            }
        } catch (ServiceException e) {
            // Cannot send mail for not available configDAO
        }
        if (sendMail) {
            // The old scheduler is shut down first so only one update task runs at a time.
            if (updateExecutorService != null) {
                updateExecutorService.shutdown();
            }
            UpdateNotificationTask updateNotoficationTask = new UpdateNotificationTask(getConfigService(), updateHandler);
            updateExecutorService = Executors.newScheduledThreadPool(1);
            // The first run is immediate, then one every checkinterval days on a single thread.
            updateExecutorService.scheduleAtFixedRate(updateNotoficationTask, 0, updateConfig.getCheckinterval(), TimeUnit.DAYS);
        } else if (updateExecutorService != null) {
            updateExecutorService.shutdown();
        }
    }

}
