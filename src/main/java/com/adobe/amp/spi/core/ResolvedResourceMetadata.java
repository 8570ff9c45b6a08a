/*
 * Holds what resource resolution produced for one request: the API's metadata, the matched
 * resource, the sub-resource path and the operation. It also holds per-request values set
 * afterwards: subscription, API key, OAuth2 token and token info, current user and consumer,
 * rate-limiting tier, and the tryout, sandbox and blocked flags. Most getters delegate either to
 * the API metadata or to the operation. Getters derived from the subscription return null until
 * one is set. ResourceConfigService.resolveSubscription and resolveSubscriptionByClientId each
 * take an instance together with a key.
 */
package com.adobe.amp.spi.core;

import com.adobe.amp.spi.api.ContentType;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiIdentifier;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiParameter;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.api.ApiScope;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.OAuth2GrantTypes;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.PolicyReference;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class represents resolved meta-data by the Resource Resolver Service for resource authentication
 *
 * @see ResourceConfigService#resolveService(String, String)
 */
public class ResolvedResourceMetadata {

    /**
     * Metadata for the Service
     */
    private ApiMetadata serviceMetadata;

    /**
     * Forward slash
     */
    private String Backward_SLASH = "/";

    /**
     * Operation meta-data for the resolved resource
     */
    private ApiOperation methodAndSubResourceMetadata;

    /**
     * Path of the resolved sub resource
     */
    private String subResourcePath;

    /**
     * Resolved resource
     */
    private ApiResource resource;

    /**
     * Subscription associated with the resolved resource if available
     */
    private ApiUserSubscription subscription;

    /**
     * Indicate whether the resolved resource is a Tryout service
     */
    private boolean isPublisherTryout;

    /**
     * Like isPublisherTryout and appBlocked, false until its setter is called.
     */
    private boolean isSandBox;

    /**
     * Rate limiting tier for the resolved resource
     */
    private ApiResourceTier rateLimitingTier;

    /**
     * Username associate with the resolved resource
     */
    private String currentUserName;

    /**
     * OAuth2 access token associated with the request
     */
    private String oauth2Token;

    /**
     * OAuth2 token info associated with the request
     */
    private String oauth2TokenInfo;

    /**
     * API key associate with the resolved resource
     */
    private String apiKey;

    /**
     * Current Consumer, could be different from end user
     */
    private UserAccount currentConsumer;

    /**
     * Whether selected appliction in resolved resource is blocked or not
     */
    private boolean appBlocked;


    /* ------------------------ Constructors ------------------ */
    public ResolvedResourceMetadata(ApiMetadata serviceMetadata) {
        // Sets only the API metadata, so resource, sub-resource path and operation stay null.
        // Getters that dereference them, such as getAuthType, getResourcePath, getScope or the
        // forward flags, need the four-argument constructor or a NullPointerException follows.
        this.serviceMetadata = serviceMetadata;
    }

    /**
     * Argument order differs from field order: the resource comes second, the sub-resource path
     * third and the operation last.
     */
    public ResolvedResourceMetadata(ApiMetadata serviceMetadata, ApiResource resource, String subResource, ApiOperation methodSubResource) {
        this.serviceMetadata = serviceMetadata;
        this.methodAndSubResourceMetadata = methodSubResource;
        this.subResourcePath = subResource;
        this.resource = resource;
    }

    /* -------------------- Getters and Setters ---------- */
    public ApiMetadata getServiceMetadata() {
        return serviceMetadata;
    }

    public void setServiceMetadata(ApiMetadata serviceMetadata) {
        this.serviceMetadata = serviceMetadata;
    }

    public ApiUserSubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(ApiUserSubscription subscription) {
        this.subscription = subscription;
    }

    public String getName() {
        return serviceMetadata.getName();
    }

    public String getVersion() {
        return serviceMetadata.getApiVersion();
    }

    public ApiIdentifier getApiId() {
        return serviceMetadata.getApiId();
    }

    /**
     * The publisher is the owner id held in the API metadata.
     */
    public String getPublisher() {
        return serviceMetadata.getOwnerid();
    }

    /**
     * Looks up the API-level tier for a subscription tier name, whereas getResourceTier asks the
     * operation for its tier.
     */
    public ApiTier getThrottleTier(String subsTier)
    {
        return serviceMetadata.getTier(subsTier);
    }

    public String getTargetURL() {
        String endpoint = serviceMetadata.getEndpoints().get(0).getUrl();
        if (endpoint.endsWith(Backward_SLASH)) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return endpoint + subResourcePath;
    }

    public ApiEndpoint getLoadBalancedTargetEndPoint(){  return  serviceMetadata.getLoadBalancedTargetEndPoint(); }

    /**
     * Same joining as getTargetURL() but on the given endpoint, for example one from
     * getLoadBalancedTargetEndPoint, instead of the first configured one.
     */
    public String getTargetURL(ApiEndpoint endPoint) {
        String targetURL = endPoint.getUrl();
        if (targetURL.endsWith(Backward_SLASH)) {
            targetURL = targetURL.substring(0, targetURL.length() - 1);
        }
        return targetURL + subResourcePath;
    }

    public String getResourcePath() {
        return resource.getResourcePath();
    }

    public String getSubResourcePath() {
        return subResourcePath;
    }

    public String getAuthType()
    {
        return methodAndSubResourceMetadata.getAuthenticationselected();
    }

    public String getUserStoreSelected() {
        return serviceMetadata.getUserstoreselected();
    }
    public List<ApiParameter> getParameters() {
        return methodAndSubResourceMetadata.getParameters();
    }

    /**
     * The policies of the resolved operation by flow; the API's own are on getServiceMetadata().
     */
    public Map<FlowState.Flow, Set<PolicyReference>> getPolicies() {
        return methodAndSubResourceMetadata.getPolicies();
    }

    public String getMethodName() {
        return methodAndSubResourceMetadata.getMethod();
    }

    /**
     * Null until setSubscription supplies a subscription; getSubscribedServiceName,
     * getApplicationName and getRateLimitKey follow the same rule.
     */
    public String getUser() {
        return subscription != null ? subscription.getUser() : null;
    }

    /**
     * Returns the same value as getName.
     */
    public String getServiceName() {
        return serviceMetadata.getName();
    }

    public String getSubscribedServiceName() {
        return subscription != null ? subscription.getApiname() : null;
    }

    public String getApplicationName() {
        return subscription != null ? subscription.getApplicationName() : null;
    }

    /**
     * Returns the same apiKey field as getApiKey, not a value taken from the subscription.
     */
    public String getApplicationKey() {
        return apiKey;
    }

    public ApiResourceTier getResourceTier(String subsType){
        return methodAndSubResourceMetadata.getTier(subsType);
    }

    public String getSubResourceKey(){
        return methodAndSubResourceMetadata.getRateKey();
    }

    public ApiScope getScope() {
        // The operation stores only a scope name; the matching ApiScope object comes from the
        // API's scope list.
        String scope = methodAndSubResourceMetadata.getScope();
        List<ApiScope> apiScopes = serviceMetadata.getScopes();

        if(apiScopes != null && apiScopes.size() > 0 ) {
        	for(ApiScope apiScope : apiScopes) {
        		// The first scope whose name equals the operation's scope wins. A null scope name
        		// never matches, so the result is null. The same happens when the API has no
        		// scopes or none match.
        		if(apiScope.getName().equals(scope)) {
        			return apiScope;
        		}
        	}
        }
        return null;
    }

    public boolean isCachingEnabled() {
        return methodAndSubResourceMetadata.isCachingEnabled();
    }
    public boolean isCompressionEnabled() { return methodAndSubResourceMetadata.isCompressionEnabled(); }


    public long getCacheTimeout() {
        return methodAndSubResourceMetadata.getCacheTimeout();
    }

    public boolean isPublisherTryout() {
        return isPublisherTryout;
    }

    public void setPublisherTryout(boolean isPublisherTryout) {
        this.isPublisherTryout = isPublisherTryout;
    }

    public boolean isInVM()
    {
        return serviceMetadata.isInVM();
    }


    public boolean isSandBox() {
        return isSandBox;
    }

    public void setSandBox(boolean isSandBox) {
        this.isSandBox = isSandBox;
    }

    /**
     * Separate from getResourceTier, which looks the tier up on the operation; this returns
     * whatever tier a caller stored with the setter.
     */
    public ApiResourceTier getRateLimitingTier() {
        return rateLimitingTier;
    }

    public void setRateLimitingTier(ApiResourceTier rateLimitingTier) {
        this.rateLimitingTier = rateLimitingTier;
    }

    public String getRateLimitKey() {
        return (subscription != null) ? subscription.getRateLimitKey() : null;
    }
    
    public Set<ContentType> getConsumes() 
    {
        return methodAndSubResourceMetadata.getConsumesTypes();
    }
    
    public Set<ContentType> getProduces() 
    {
        return methodAndSubResourceMetadata.getProducesTypes();
    }

    public String getCurrentUserName() {
        return currentUserName;
    }

    public void setCurrentUserName(String currentUserName) {
        this.currentUserName = currentUserName;
    }


    /**
     * This and the other forward flags below come from the operation, not from the API metadata,
     * so two operations of one API can differ.
     */
    public boolean isForwardConsumerInfo() {
        return methodAndSubResourceMetadata.isForwardConsumerInfo();
    }


    public boolean isForwardUserName() {
        return methodAndSubResourceMetadata.isForwardUserName();
    }


    public boolean isForwardOAuth2Token()
    {
        return methodAndSubResourceMetadata.isOauth2ForwardAccessToken();
    }

    public boolean isForwardOAuth2TokenInfo() {
        return methodAndSubResourceMetadata.isOauth2ForwardTokenInfo();
    }

    /**
     * Set per request and returned unchanged; the matching forward flags are isForwardOAuth2Token
     * and isForwardOAuth2TokenInfo.
     */
    public String getOauth2Token() {
        return oauth2Token;
    }

    public void setOauth2Token(String oauth2Token) {
        this.oauth2Token = oauth2Token;
    }

    public String getOauth2TokenInfo() {
        return oauth2TokenInfo;
    }

    public void setOauth2TokenInfo(String oauth2TokenInfo) {
        this.oauth2TokenInfo = oauth2TokenInfo;
    }

    public EnumSet<OAuth2GrantTypes> getGrantTypes() { return methodAndSubResourceMetadata.getGrantTypes();}


    public boolean isForwardApiKey() {
        return methodAndSubResourceMetadata.isForwardAPIKey();
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public UserAccount getCurrentConsumer() {
        return currentConsumer;
    }

    public void setCurrentConsumer(UserAccount currentConsumer) {
        this.currentConsumer = currentConsumer;
    }

    public boolean isDispatcherTracingEnabled()
    {
        return methodAndSubResourceMetadata.isDispatcherTracingEnabled();
    }

    public boolean isAppBlocked() {
        return appBlocked;
    }

    public void setAppBlocked(boolean appBlocked) {
        this.appBlocked = appBlocked;
    }

    /**
     * True when either the API metadata or the given endpoint allows chunked encoding. A true
     * API-level flag short-circuits, so the endpoint is read, and must be non-null, only when that
     * flag is false.
     */
    public boolean isChunkedEncodingAllowed(ApiEndpoint endpoint)
    {
        return serviceMetadata.isChunkedEncodingAllowed() || endpoint.isChunkedEncodingAllowed();
    }
}
