package com.adobe.amp.spi.core;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.events.ResourceConfigEvent;
import com.adobe.amp.spi.listeners.ResourceConfigListener;
import com.adobe.amp.spi.models.api.ApiIdentifier;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.models.user.SecretKeyType;
import com.adobe.amp.spi.multitenancy.bean.Organization;
import com.adobe.amp.spi.multitenancy.exception.MultiTenancyException;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.policies.PolicyResolver;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.update.UpdateLevelConfig;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Many methods take several String arguments in differing orders. For example, apiRID is second in
 * updateApiMetadata and third in deleteApi, while rid comes first in reloadApiMetadata. A swapped
 * argument still compiles, so check each signature.
 */
public interface ResourceConfigService extends Service {
    /**
     * Save the metadata for a new API
     *
     * @param apiRID
     * @param apiMetaData
     * @throws ContextNameAlreadyExistsException
     */
    void saveApiMetadata(String apiRID, ApiMetadata apiMetaData) throws ContextNameAlreadyExistsException;


    /**
     * Update existing Api metadata
     * @param apiMetadata
     * @param apiRID
     * @param apiName
     */
    void updateApiMetadata(ApiMetadata apiMetadata, String apiRID, String apiName);

    /**
     *
     * @param rid
     * @param apiName
     * @param apiVersion
     */
    void reloadApiMetadata(String rid, String apiName, String apiVersion);

    /**
     * Get metadata for the latest version of an API
     *
     * @param apiName
     * @return
     */
    ApiMetadata getApiMetaData(String apiName);


    /**
     * Get metadata for all versions of an API
     *
     * @param apiName
     * @return
     */

    List<ApiMetadata> getApiMetaDataAllVersions(String apiName);

    /**
     * Get Metadata for a specfic version of an API
     *
     * @param id
     * @return
     */
    ApiMetadata getApiMetaData(ApiIdentifier id);

    /**
     * Get Metadata for an API for the given arguments
     *
     * @param apiName
     * @param apiVersion
     * @param apiRID
     * @return
     */

    ApiMetadata getApiMetaData(String apiName, String apiVersion, String apiRID);

    /**
     * Delete Api
     *
     * @param apiName Name of the API
     */

    void deleteApi(String apiName);

    /**
     * Delete Api
     *
     * @param apiName    Name of the service
     * @param apiVersion Version of the service
     * @param apiRID     RID of the service
     */
    void deleteApi(String apiName, String apiVersion, String apiRID);
    
    void deleteApi(String apiName, String apiVersion, String apiRID, boolean updateConfig);

    /**
     * Deletes APis for all versions
     *
     * @param apiName
     * @return
     */
    List<ApiMetadata> deleteApiMetaDataAllVersions(String apiName);

    List<ApiMetadata> deleteApiMetaDataAllVersions(String apiName, boolean update);

    /**
     * @param visibility
     * @return
     */
    Collection<ApiMetadata> getApiMetaDataForVisibility(String visibility);


    /**
     * specify the publisher id and return all metadata of the publisher
     *
     * @return
     */
    Collection<ApiMetadata> getAllApiMetadataForPublisher(String userName, String RID);

    /**
     * The result is a Set, so each ApiIdentifier appears at most once by equals().
     */
    Set<ApiIdentifier> getApisForUserStore(String userstoreSelected);

    List<ApiMetadata> getAllApis();

    /**
     * Add a new user to ConfigService
     *
     * @param apiUser The ApiUser Object
     */
    void addUser(ApiUser apiUser);

    void addUser(String userName, String RID);
    /**
     * reload User
     *
     * @param userName
     */
    void reloadApiUser(String userName, String RID);

    void reloadApiUser(String userName, String RID, boolean message);

    /**
     * Get User
     */
    ApiUser getApiUser(String userName, String RID);

    Collection<ApiUser> getAllUsers();

    boolean deleteUser(String userName, String apiRID);

    boolean deleteUser(String userName, String apiRID, boolean update_config);

    /**
     * The tryout generators declare the checked UserAccountException, which the other user methods
     * here do not.
     */
    String generateTryoutKey(String userName, String apiRID) throws UserAccountException;

    String generateTryoutClientId(String userName, String apiRID) throws UserAccountException;

    String generateTryoutClientSecret(String userName, String apiRID) throws UserAccountException;

    List<String> generateAllTryoutKeys(String userName, String apiRID) throws UserAccountException;


    void reloadUserKeyStore(String userName, String RID, String keyStorePass);

    void reloadOrgKeyStore(String RID, String keyStorePass);

    void resaveUserKeyStores();

    /**
     * keyStorePass comes first here, but last in reloadUserKeyStore. Keep the positions straight,
     * since all three are Strings.
     */
    boolean isKeyStoreInUse(String keyStorePass, String RID, String userName);

    boolean isKeyStoreAliasInUse(String keyStorePass, String keyAlias, String RID, String userName);

    void reloadUserPolicy(String userName, String RID, String policyName);


    ApiUser enrollUserIfNot(PortalUserAccount portalUserAccount);


    /**
     * Create an Application for a subscriber in the Config Service
     *
     * @param subscriberName Subscriber Name
     * @param application    Application
     * @return True, if application got created otherwise False
     */
    boolean createApplication(String subscriberName, ApiUserApplication application);


    /**
     * Reload Application Metadata
     */
    void reloadApplication(String subsriberName, String RID, String appName);
    void reloadApplication(String subsriberName, String RID, String appName, SecretKeyType secretKeystore);

    ApiUserApplication getApplication(String subscriberName, String RID, String appName);

    boolean deleteApplication(String subscriberName, String RID, String appName);
    boolean deleteApplication(String subscriberName, String RID, String appName, boolean simulate);

    boolean updateApplication(ApiUserApplication apiUserApplication);
    boolean updateApplicationKey(ApiUserApplication apiUserApplication, String alias, SecretKeyType secretKeystore, boolean simulate);
    /**
     * Regenerate the Selected Key in the Application
     *
     * @param subscriber
     * @param applicationName
     * @return true, if regenerate otherwise False
     */

    boolean regenerateKey(String subscriber, String RID, String applicationName, SecretKeyType secretKeystore);


    List<ApiUserApplication> getAllApplicationsForSubscriber(String subscriber, String RID);

    /**
     * Get all application present in system
     *
     * @return Set of applications
     */

    Set<ApiUserApplication> getAllApplications();

    /**
     * Save all applications
     */
    void saveAllApplications();

    boolean blockApplication(String applicationName, boolean block);

    boolean unblockApplication(String applicationName, boolean unblock);
    
    boolean addSubscription(ApiUserSubscription subscription);

    void reloadSubsciption(String userName, String RID, String applicationName, String apiName);

    /**
     * updateSubsciption (String arguments, no result) and updateSubscription (object argument,
     * boolean result) are separate methods whose names differ by one letter.
     */
    void updateSubsciption(String userName, String RID, String applicationName, String subscriptionName);

    boolean updateSubscription(ApiUserSubscription subscription);

    /**
     * RID (after userName) and rid (after version) are separate String arguments.
     */
    boolean deleteSubscription(String userName, String RID, String applicationName, String apiName, String version, String rid, boolean message);

    List<ApiUserSubscription> getAllSubscriptions(String subscription, String RID);
    
    Set<String> getApplicationIdsSubscribed(ApiIdentifier apiId);

    NotificationSettings getNotificationSettings(String userName, String RID);

    /**
     * Takes no RID, unlike getNotificationSettings.
     */
    NotificationSettings reloadNotificationSettings(String userName);
    
    void updateNotificationSettings(String userName, NotificationSettings notificationSettings, boolean isNew);
    
    List<NotificationMessage> getSystemMessages(String message);

    /**
     * Resolve the Api Metadata for the given uri
     *
     * @param endPoint
     * @param httpMethod
     * @return
     */
    ResolvedResourceMetadata resolveService(String endPoint, String httpMethod);


    /**
     * Resolve a Subscription for the given identifier
     *
     * @param endPoint
     * @param subscriberKey
     */
    void resolveSubscription(ResolvedResourceMetadata endPoint, String subscriberKey);

    /**
     * Looks up by application key alone, unlike the three-argument getApplication, which takes
     * subscriber, RID and name.
     */
    ApiUserApplication getApplication(String applicationKey);

    /**
     * Resolve a Subscription for the given rate limit key
     *
     * @param endPoint
     * @param rateLimitKey
     */
    void resolveSubscriptionByClientId(ResolvedResourceMetadata endPoint, String rateLimitKey);

    void setProxyContextPath(String proxyContextPath);

    void setNotificationService(NotificationService notificationService) ;

    void setSecurityService(SecurityService securityService);

    /*
    Listener
     */

    void registerListener(ResourceConfigListener listener, ResourceConfigEvent event);


    /**
     * RID and version swap positions between saveApiLogo (apiName, ridSelected, version) and
     * deleteApiLogo (apiName, apiVersion, ridSelected).
     */
    void saveApiLogo(String apiName, String ridSelected, String version, byte[] apiLogo);

    byte[] fetchApiLogo(byte[] apiLogo);

    void deleteApiLogo(String apiName, String apiVersion, String ridSelected, boolean delete);

    /**
     * The organization methods declare MultiTenancyException, but getOrganizationFromDomain,
     * getOrganizationNames and getOrganizationKeyManager do not.
     */
    void addNewOrganization(Organization organization) throws MultiTenancyException;

    void updateOrganization(Organization organization) throws MultiTenancyException;

    List<Organization> getOrganizations() throws MultiTenancyException;

    Organization getOrganization(String rid) throws MultiTenancyException;

    void deleteOrganization(String name) throws MultiTenancyException;

    String getOrganizationFromDomain(String domain);

    Set<String> getOrganizationNames();

    KeyManager getOrganizationKeyManager(String rid);

    PolicyResolver getPolicyResolver();

    void apimUpdateSettingChanged();

    List<UpdateLevelConfig> checkUpdates();

    void download(String url, String fileName, String toFile);
}
