/*
 * Holds the full configuration of one managed API: its identity, backend endpoints, security and
 * user store choices, forwarding headers, tiers, scopes and policies, read from JSON by Jackson
 * and from XML by JAXB. Some setters also build derived state that the lookup methods read.
 * setEndpoints builds the weighted round-robin list that getLoadBalancedTargetEndPoint walks, and
 * setTiers builds the name index behind getTier. setName builds the prefix that
 * getScopeForSubscription strips, and setSandboxendpoint wraps its URL in an ApiEndpoint. getApiId
 * caches its key on first use, so organization, name and version must be set before it is called.
 */
package com.adobe.amp.spi.models.api;

import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.PolicyReference;
import com.adobe.amp.spi.security.Encrypted;
import com.adobe.amp.spi.soapproxy.SoapProxyBean;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so payloads may carry
 * fields this class does not map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@Encrypted
public class ApiMetadata {
    /**
     * Holds the same value as the literal "_" that setName appends to the API name to build
     * subscriptionScopePrefix.
     */
    public static final String SUBSCRIPTION_SCOPE_DELIMITER_ = "_";
    private String apiVersion;
    private String name;
    private String context;
    private ApiInfo info;
    /**
     * A new instance is public unless a visibility is set.
     */
    private String visibility = "public";
    private String domain;
    private List<ApiRole> roles = new ArrayList<ApiRole>();
    private String endpointtype;
    private String httpendpointtype;
    private String loadbalanceralgo;
    /**
     * Derived by setEndpoints and kept out of JSON. Each endpoint occurs once per unit of its
     * weight, and the list is replaced as a whole, never edited in place.
     */
    @JsonIgnore
    private List<ApiEndpoint> loadBalancedTargetEndpoints = new ArrayList<ApiEndpoint>();
    /**
     * Position of the next entry to hand out from loadBalancedTargetEndpoints. Only the
     * synchronized picker and the synchronized block in setEndpoints change it.
     */
    @JsonIgnore
    private int loadBalancedListIndex;
    @XmlElement(type = ApiEndpoint.class)
    private List<ApiEndpoint> endpoints;
    private String wsdlendpoint;
    private String sandboxendpoint;

    /**
     * Derived by setSandboxendpoint from the sandbox URL string and kept out of JSON.
     */
    @JsonIgnore
    private ApiEndpoint sandboxApiEndpoint;
    
    
    private String oauthtype;
    private String oauthflowtype;
    private ApiAuthorizations authorizations;
    private List<ApiFilter> filters = new ArrayList<ApiFilter>();
    private List<ApiScope> scopes = new ArrayList<ApiScope>();
    private String ownerid;
    private boolean isDefault = false;
    private String userstoretype;

    @XmlElement(type = ApiResource.class)
    private List<ApiResource> resources;

    private String authenticationselected;
    private String userstoreselected;
    private String oauthuserstoreselected;

    private boolean forwardAPIKey;
    private boolean forwardConsumerInfo;
	/**
	 * Boxed Booleans with defaults: the access token and user name are forwarded unless turned
	 * off, and token info is not forwarded unless turned on.
	 */
	private Boolean oauth2ForwardAccessToken = true;
    private Boolean oauth2ForwardTokenInfo = false;
    private Boolean forwardUserName = true;

    private String forwardApiKeyHeader = "X-APIM-API-KEY";
    private String oauth2ForwardAccessTokenHeader = "X-APIM-OAUTH2-TOKEN";
	private String oauth2ForwardTokenInfoHeader= "X-APIM-OAUTH2-TOKENINFO";
    private String forwardUserNameHeader = "X-APIM-USERNAME";
    private String consumerNameHeader = "X-APIM-CONSUMER-NAME";
    private String consumerInfoHeader = "X-APIM-CONSUMER-INFO";
    
    /**
     * A new instance allows these four grant types until setGrantTypes replaces the set.
     */
    private EnumSet<OAuth2GrantTypes> grantTypes = EnumSet.of(
            OAuth2GrantTypes.authorization_code,
            OAuth2GrantTypes.client_credentials,
            OAuth2GrantTypes.implicit,
            OAuth2GrantTypes.password);

    private List<ApiTier> tiers;
    
    
    
    
	public boolean isForwardAPIKey() {
		return forwardAPIKey;
	}

	public void setForwardAPIKey(boolean forwardAPIKey) {
		this.forwardAPIKey = forwardAPIKey;
	}
	
	public String getOauthuserstoreselected() {
		return oauthuserstoreselected;
	}

	/**
	 * Null or blank input is ignored and the earlier value stays. isValidSubscriberScope compares
	 * this value with a scope's user store.
	 */
	public void setOauthuserstoreselected(String oauthuserstoreselected) {
		if (oauthuserstoreselected != null && !oauthuserstoreselected.trim().equals("")) {
            this.oauthuserstoreselected = oauthuserstoreselected;
        }
	}
	public Boolean isOauth2ForwardAccessToken() {
		return oauth2ForwardAccessToken;
	}

	public String getOauth2ForwardAccessTokenHeader() {
		return oauth2ForwardAccessTokenHeader;
	}
	
	public Boolean isForwardUserName() {
		return forwardUserName;
	}

	public String getForwardUserNameHeader() {
		return forwardUserNameHeader;
	}

	public void setOauth2ForwardAccessToken(
			Boolean oauth2ForwardAccessToken) {
		this.oauth2ForwardAccessToken = oauth2ForwardAccessToken;
	}

	public void setOauth2ForwardAccessTokenHeader(
			String oauth2ForwardAccessTokenHeader) {
		this.oauth2ForwardAccessTokenHeader = oauth2ForwardAccessTokenHeader;
	}
	public Boolean isOauth2ForwardTokenInfo() {
		return oauth2ForwardTokenInfo;
	}

	public String getOauth2ForwardTokenInfoHeader() {
		return oauth2ForwardTokenInfoHeader;
	}

	public void setOauth2ForwardTokenInfo(
			Boolean oauth2ForwardTokenInfo) {
		this.oauth2ForwardTokenInfo = oauth2ForwardTokenInfo;
	}

	public void setOauth2ForwardTokenInfoHeader(
			String oauth2ForwardTokenInfoHeader) {
		this.oauth2ForwardTokenInfoHeader = oauth2ForwardTokenInfoHeader;
	}


	public void setForwardUserName(Boolean forwardUserName) {
		this.forwardUserName = forwardUserName;
	}

	
	public void setForwardUserNameHeader(
			String forwardUserNameHeader) {
		this.forwardUserNameHeader = forwardUserNameHeader;
	}
	

	
    /**
     * Index from tier name to tier, rebuilt by setTiers and read by getTier. It holds only
     * selected tiers.
     */
    private Map<String, ApiTier> nameVsTier = new HashMap<String, ApiTier>();

    /**
     * A new API starts in lifecycle state "draft" and organization "default". The organization is
     * part of the key that getApiId builds.
     */
    private String lifecycle = "draft";

    private long createtime;
    private long lastupdated;

    private boolean cachingEnabled;
    private long cacheTimeout;
    private boolean corsEnabled;
    private boolean inVM;

    private ApiCORSConfig corsheaders = new ApiCORSConfig();
    private boolean soapProxy;
    private String soapdateformat;
    private String soaptimeout;
    private String organization = "default";
    private Map<FlowState.Flow, Set<PolicyReference>> policies;
    private SoapProxyBean soapProxyBean;
    private String type;
    
    private ApiIdentifier apiId;
    
    /**
     * Derived by setName as the name followed by "_", and kept out of JSON. It stays null until
     * setName is called.
     */
    @JsonIgnore
    private String subscriptionScopePrefix;

	private boolean dispatcherTracingEnabled;

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getSoapdateformat() {
        return soapdateformat;
    }

    public void setSoapdateformat(String soapdateformat) {
        this.soapdateformat = soapdateformat;
    }

    public String getSoaptimeout() {
        return soaptimeout;
    }

    public void setSoaptimeout(String soaptimeout) {
        this.soaptimeout = soaptimeout;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SoapProxyBean getSoapProxyBean() {
        return soapProxyBean;
    }

    public void setSoapProxyBean(SoapProxyBean soapProxyBean) {
        this.soapProxyBean = soapProxyBean;
    }

    public boolean isSoapProxy() {
        return soapProxy;
    }

    public void setSoapProxy(boolean soapProxy) {
        this.soapProxy = soapProxy;
    }

    /**
     * Builds the identifier lazily under the object lock and then caches it. The outer null check
     * skips locking once the identifier exists. Later changes to organization, name or apiVersion
     * do not update the cached key.
     */
    @JsonIgnore
    public ApiIdentifier getApiId() {
    	if (apiId == null) {
    		synchronized (this) {
				if (apiId == null) {
					apiId = new ApiIdentifier(organization, name, apiVersion);
				}
			}
    	}
		return apiId;
	}


	public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public void setCacheTimeout(long cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public long getLastupdated() {
        return lastupdated;
    }

    public void setLastupdated(long lastupdated) {
        this.lastupdated = lastupdated;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // When name is null, string concatenation makes the prefix "null_".
        this.subscriptionScopePrefix = name + "_";
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public ApiInfo getInfo() {
        return info;
    }

    public void setInfo(ApiInfo info) {
        this.info = info;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public List<ApiRole> getRoles() {
        return roles;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setRoles(List<ApiRole> roles) {
        this.roles = roles;
    }

    public String getEndpointtype() {
        return endpointtype;
    }

    public void setEndpointtype(String endpointtype) {
        this.endpointtype = endpointtype;
    }

    public String getHttpendpointtype() {
        return httpendpointtype;
    }

    public void setHttpendpointtype(String httpendpointtype) {
        this.httpendpointtype = httpendpointtype;
    }

    public String getLoadbalanceralgo() {
        return loadbalanceralgo;
    }

    public void setLoadbalanceralgo(String loadbalanceralgo) {
        this.loadbalanceralgo = loadbalanceralgo;
    }

    /**
     * Hands out rotation entries in order and wraps to the start after the last one. With rotation
     * [A, A, A, B], four calls return A, A, A, B and the fifth returns A again. The method is
     * synchronized so that concurrent callers never read or advance the index twice. An empty
     * rotation makes get(0) throw.
     */
    @JsonIgnore
    public synchronized ApiEndpoint getLoadBalancedTargetEndPoint() {
        ApiEndpoint targetEndpoint = loadBalancedTargetEndpoints.get(loadBalancedListIndex++);
        if (loadBalancedListIndex == loadBalancedTargetEndpoints.size()) {
            loadBalancedListIndex = 0;
        }
        return targetEndpoint;
    }

    public List<ApiEndpoint> getEndpoints() {
        return endpoints;
    }

    /**
     * Stores the list and rebuilds the weighted rotation from it. A null list throws at
     * endpoints.size(). An empty list yields an empty rotation.
     */
    public void setEndpoints(List<ApiEndpoint> endpoints) {
        this.endpoints = endpoints;
            // Weights are saved in list order so they can be written back after the queue loop has
            // counted them down.
            List<Integer> originalWeights = new ArrayList<Integer>(endpoints.size());
            List<ApiEndpoint> rotation = new ArrayList<ApiEndpoint>();
            // Orders by descending weight, so poll always returns the endpoint with the most
            // remaining weight.
            Queue<ApiEndpoint> queue = new PriorityQueue<ApiEndpoint>(new Comparator<ApiEndpoint>() {
                @Override
                public int compare(ApiEndpoint o1, ApiEndpoint o2) {
                    return o2.getWeight() - o1.getWeight();
                }
            });
            for (ApiEndpoint endPoint : endpoints) {
                queue.add(endPoint);
                originalWeights.add(endPoint.getWeight());
            }

            // Expand endpoints into a weighted rotation list, heaviest first
            while (!queue.isEmpty()) {
                // Each poll takes the heaviest remaining endpoint, lowers its weight by one and
                // requeues it while weight stays above one. With A=3 and B=1 the rotation starts
                // A, A; then A and B both have 1, and PriorityQueue gives no order for ties. An
                // endpoint with weight 1, 0 or below is added once and not requeued.
                ApiEndpoint e = queue.poll();
                if (e.getWeight() > 1) {
                    e.setWeight(e.getWeight() - 1);
                    queue.add(e);
                }
                // The same ApiEndpoint instance is added once per unit of weight, not a copy. The
                // list is built fresh on each call and replaces the previous one.
                rotation.add(e);
            }
            // The loop above lowered the weights of the caller's endpoint objects in place.
            // Writing back the saved values restores what the caller passed in.
            for (int index = 0; index < endpoints.size(); index++) {
                endpoints.get(index).setWeight(originalWeights.get(index));
            }
            // The list and its index are swapped under the same lock that
            // getLoadBalancedTargetEndPoint holds, so a picker never sees the new list paired with
            // an old index past its end.
            synchronized (this) {
                loadBalancedTargetEndpoints = rotation;
                loadBalancedListIndex = 0;
            }
    }

    public String getWsdlendpoint() {
        return wsdlendpoint;
    }

    public void setWsdlendpoint(String wsdlendpoint) {
        this.wsdlendpoint = wsdlendpoint;
    }

    public String getOauthtype() {
        return oauthtype;
    }

    public void setOauthtype(String oauthtype) {
        this.oauthtype = oauthtype;
    }

    public String getOauthflowtype() {
        return oauthflowtype;
    }

    public void setOauthflowtype(String oauthflowtype) {
        this.oauthflowtype = oauthflowtype;
    }

    public ApiAuthorizations getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(ApiAuthorizations authorizations) {
        this.authorizations = authorizations;
    }

    public String getUserstoretype() {
        return userstoretype;
    }

    public void setUserstoretype(String userstoretype) {
        this.userstoretype = userstoretype;
    }

    public List<ApiFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<ApiFilter> filters) {
        this.filters = filters;
    }

    public String getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(String ownerid) {
        this.ownerid = ownerid;
    }

    public List<ApiResource> getResources() {
        return resources;
    }

    public void setResources(List<ApiResource> resources) {
        this.resources = resources;
    }

    public List<ApiTier> getTiers() {
        return tiers;
    }

    /**
     * Returns null for unknown names and for tiers that were not selected when setTiers last ran.
     */
    public ApiTier getTier(String tierName) {
        return nameVsTier.get(tierName);
    }

    /**
     * Only tiers marked selected are indexed for getTier. The index is rebuilt from the list, so
     * call it again after changing the list in place. A null list throws.
     */
    public void setTiers(List<ApiTier> tiers) {
        this.tiers = tiers;
        // Clearing first removes tiers that are no longer in the new list. When two selected tiers
        // share a name, the later one in the list wins.
        nameVsTier.clear();
        for (ApiTier tier : tiers) {
            if (tier.isSelected())
                nameVsTier.put(tier.getName(), tier);
        }
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAuthenticationselected() {
        return authenticationselected;
    }

    public void setAuthenticationselected(String authenticationselected) {
        this.authenticationselected = authenticationselected;
    }

    public String getUserstoreselected() {
        return userstoreselected;
    }

    /**
     * Null or blank input is ignored and the previous selection is kept.
     */
    public void setUserstoreselected(String userstoreselected) {
        if (userstoreselected != null && !userstoreselected.trim().equals("")) {
            this.userstoreselected = userstoreselected;
        }
    }

    public String getSandboxendpoint() {
        return sandboxendpoint;
    }

    public ApiEndpoint getSandboxApiEndPoint() {
        return sandboxApiEndpoint;
    }

    /**
     * A null URL leaves any previously built sandboxApiEndpoint in place. A non-null URL always
     * replaces it with a new ApiEndpoint.
     */
    public void setSandboxendpoint(String sandboxendpoint) {
        this.sandboxendpoint = sandboxendpoint;
        if (sandboxendpoint != null) {
            this.sandboxApiEndpoint = new ApiEndpoint(sandboxendpoint);
        }
    }

    public List<ApiScope> getScopes() {
        return scopes;
    }

    public void setScopes(List<ApiScope> scopes) {
        this.scopes = scopes;
    }

    /**
     * setName must have run first, because a null prefix makes startsWith throw. Example: name
     * "orders" gives prefix "orders_", and subscription scope "orders_read" looks up scope "read".
     * A value that equals the prefix alone returns null. The scope is returned only if it passes
     * the user store check.
     */
    @JsonIgnore
    public ApiScope getScopeForSubscription(String subscriptionScope){
    	if (scopes != null && scopes.size() > 0 && subscriptionScope != null && subscriptionScope.startsWith(subscriptionScopePrefix)) {
    		if (subscriptionScope.length() > subscriptionScopePrefix.length()) {
    			ApiScope apiScope = getScope(subscriptionScope.substring(subscriptionScopePrefix.length()));
    			if (apiScope != null && isValidSubscriberScope(apiScope)) {
    				return apiScope;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Linear search that returns the first scope whose name equals the argument exactly, or null
     * when there is none or the list is null or empty.
     */
    @JsonIgnore
    public ApiScope getScope(String scope) {
        if (scopes != null && scopes.size() > 0) {
            for (ApiScope apiScope : scopes) {
                if (apiScope.getName().equals(scope)) {
                    return apiScope;
                }
            }
        }
        return null;
    }

    /**
     * For user store type "userstore", the scope matches only when it names the same user store as
     * the selected OAuth user store, and both must be non-null. For "saml", only scopes without a
     * user store match. Any other type, including null, matches no scope.
     */
    private boolean isValidSubscriberScope(ApiScope scope) {
        if ("userstore".equals(getUserstoretype())) {
            String currentUserStore = getOauthuserstoreselected();
            String scopeUserStore = scope.getUserstore();
            if (currentUserStore != null && scopeUserStore != null) {
                return currentUserStore.equals(scopeUserStore);
            }
            return false;
        } else if ("saml".equals(getUserstoretype())) {
            return (scope.getUserstore() == null || scope.getUserstore().isEmpty());
        }
        return false;
    }


    public boolean isCorsEnabled() {
        return corsEnabled;
    }

    public void setCorsEnabled(boolean corsEnabled) {
        this.corsEnabled = corsEnabled;
    }

    public ApiCORSConfig getCorsheaders() {
        return corsheaders;
    }

    public void setCorsheaders(ApiCORSConfig corsheaders) {
        this.corsheaders = corsheaders;
    }

    public boolean isInVM() {
        return inVM;
    }

    public void setInVM(boolean inVM) {
        this.inVM = inVM;
    }
    
	public boolean isDispatcherTracingEnabled() {
		return dispatcherTracingEnabled;
	}

	public void setDispatcherTracingEnabled(boolean dispatcherTracingEnabled) {
		this.dispatcherTracingEnabled = dispatcherTracingEnabled;
	}

    /**
     * Prints identity, endpoint, OAuth, scope and tier fields together with the derived rotation,
     * index, tier map, cached apiId and prefix. It leaves out the forwarding, SOAP, policy and
     * endpoint auth fields, including the secret token.
     */
    @Override
	public String toString() {
		return "ApiMetadata [apiVersion=" + apiVersion + ", name=" + name
				+ ", context=" + context + ", info=" + info + ", visibility="
				+ visibility + ", domain=" + domain + ", roles=" + roles
				+ ", endpointtype=" + endpointtype + ", httpendpointtype="
				+ httpendpointtype + ", loadbalanceralgo=" + loadbalanceralgo
				+ ", loadBalancedTargetURLs=" + loadBalancedTargetEndpoints
				+ ", loadBalancedListIndex=" + loadBalancedListIndex
				+ ", endpoints=" + endpoints + ", wsdlendpoint=" + wsdlendpoint
				+ ", sandboxendpoint=" + sandboxendpoint + ", oauthtype="
				+ oauthtype + ", oauthflowtype=" + oauthflowtype
				+ ", authorizations=" + authorizations 
				+ ", filters=" + filters + ", scopes=" + scopes + ", ownerid="
				+ ownerid + ", isDefault=" + isDefault + ", userstoretype="
				+ userstoretype + ", oauthuserstore=" + oauthuserstoreselected
				+ ", resources=" + resources + ", authenticationselected="
				+ authenticationselected + ", userstoreselected="
				+ userstoreselected + ", tiers=" + tiers + ", nameVsTier="
				+ nameVsTier + ", lifecycle=" + lifecycle + ", createtime="
				+ createtime + ", lastupdated=" + lastupdated
				+ ", cachingEnabled=" + cachingEnabled + ", cacheTimeout="
				+ cacheTimeout + ", corsEnabled=" + corsEnabled + ", inVM="
				+ inVM + ", corsheaders=" + corsheaders + ", apiId=" + apiId
				+ ", subscriptionScopePrefix=" + subscriptionScopePrefix + "]";
	}

    private EndpointAuthType endpointauthtype;
    private String clientauthkeystorename;
    private String clientauthkeyalias;
    @Encrypted
    private String endpointsecrettoken;
    private String endpointsecretheader = "X-APIM-SHARED-SECRET";
	private boolean isChunkedEncodingAllowed;

    
	private String truststorename;
	public EndpointAuthType getEndpointauthtype() {
		return endpointauthtype;
	}

	

	/**
	 * Null is stored as EndpointAuthType.NONE, so the getter returns null only if this setter was
	 * never called.
	 */
	public void setEndpointauthtype(EndpointAuthType endpointauthtype) {
		if(endpointauthtype == null){
			endpointauthtype = EndpointAuthType.NONE;
		}
		this.endpointauthtype = endpointauthtype;
	}

	public String getClientauthkeystorename() {
		return clientauthkeystorename;
	}

	public void setClientauthkeystorename(String clientauthkeystorename) {
		this.clientauthkeystorename = clientauthkeystorename;
	}

	public String getClientauthkeyalias() {
		return clientauthkeyalias;
	}

	public void setClientauthkeyalias(String clientauthkeyalias) {
		this.clientauthkeyalias = clientauthkeyalias;
	}

	public String getEndpointsecrettoken() {
		return endpointsecrettoken;
	}

	/**
	 * Blank or whitespace-only tokens are stored as null, so callers can test for null alone.
	 */
	public void setEndpointsecrettoken(String endpointsecrettoken) {
		if ((endpointsecrettoken != null) && (!endpointsecrettoken.trim().isEmpty())) {
			this.endpointsecrettoken = endpointsecrettoken;
		} else {
			this.endpointsecrettoken = null;
		}
	}
	
	public String getEndpointsecretheader() {
		return endpointsecretheader;
	}

	/**
	 * Null or blank input restores the default header name instead of clearing it. The other
	 * header setters below follow the same rule.
	 */
	public void setEndpointsecretheader(String endpointsecretheader) {
		if ((endpointsecretheader != null) && (!endpointsecretheader.trim().isEmpty())) {
			this.endpointsecretheader = endpointsecretheader;
		} else {
			this.endpointsecretheader = "X-APIM-SHARED-SECRET";
		}
	}

	public String getTruststorename() {
		return truststorename;
	}

	public void setTruststorename(String truststorename) {
		this.truststorename = truststorename;
	}
	
    /**
     * A null map is returned as an immutable empty map, so callers can iterate without a null
     * check but cannot add to the result.
     */
    public Map<FlowState.Flow, Set<PolicyReference>> getPolicies() {
        if (policies == null) {
            return Collections.emptyMap();
        }
        return policies;
    }

    public void setPolicies(Map<FlowState.Flow, Set<PolicyReference>> policies) {
        this.policies = policies;
    }

    public EnumSet<OAuth2GrantTypes> getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(EnumSet<OAuth2GrantTypes> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public String getForwardApiKeyHeader() {
        return forwardApiKeyHeader;
    }

    /**
     * Null or blank input falls back to the default API key header.
     */
    public void setForwardApiKeyHeader(String forwardApiKeyHeader) {
        if ((forwardApiKeyHeader != null) && (!forwardApiKeyHeader.trim().isEmpty())) {
            this.forwardApiKeyHeader = forwardApiKeyHeader;
        } else {
            this.forwardApiKeyHeader = "X-APIM-API-KEY";

        }
    }

    public boolean isForwardConsumerInfo() {
        return forwardConsumerInfo;
    }

    public void setForwardConsumerInfo(boolean forwardConsumerInfo) {
        this.forwardConsumerInfo = forwardConsumerInfo;
    }

    public String getConsumerInfoHeader() {
        return consumerInfoHeader;
    }

    /**
     * Null or blank input falls back to the default consumer info header.
     */
    public void setConsumerInfoHeader(String consumerInfoHeader) {
        if ((consumerInfoHeader != null) && (!consumerInfoHeader.trim().isEmpty())) {
            this.consumerInfoHeader = consumerInfoHeader;
        } else {
            this.consumerInfoHeader = "X-APIM-CONSUMER-INFO";
        }
    }

    public String getConsumerNameHeader() {
        return consumerNameHeader;
    }

    /**
     * Null or blank input falls back to the default consumer name header.
     */
    public void setConsumerNameHeader(String consumerNameHeader) {
        if ((consumerNameHeader != null) && (!consumerNameHeader.trim().isEmpty())) {
            this.consumerNameHeader = consumerNameHeader;
        } else {
            this.consumerNameHeader = "X-APIM-CONSUMER-NAME";
        }
    }

	public boolean isChunkedEncodingAllowed() {
		return isChunkedEncodingAllowed;
	}

	public void setChunkedEncodingAllowed(boolean isChunkedEncodingAllowed) {
		this.isChunkedEncodingAllowed = isChunkedEncodingAllowed;
	}
	
	
	
}
