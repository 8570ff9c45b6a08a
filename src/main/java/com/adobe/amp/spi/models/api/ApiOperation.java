/*
 * Holds the configuration of one API operation, read and written with Jackson, and keeps a few
 * derived values in step with their inputs. Setting the produces or consumes list also rebuilds a
 * matching set of ContentType objects, setting the tier list rebuilds a name index of the selected
 * tiers, and populateRateLimitKey builds the rate-limit key from the method and a resource path.
 * The derived fields are marked JsonIgnore, so after deserialization they exist only if those
 * setters ran or populateRateLimitKey was called. Policies, forwarding flags, grant types and
 * caching options are plain stored values.
 */
package com.adobe.amp.spi.models.api;

import com.adobe.amp.spi.api.ContentType;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.PolicyReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

/**
 * Unknown JSON properties are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiOperation
{

    /**
     * Joins the method and the path in the rate key and also ends it, so "get" with "/cards" gives
     * "get-cards-".
     */
    private static final String KEY_SEPARATOR = "-";

    private String method;

    private String scope;
    private String nickname; // get_cards_wallet_id_get, get_cards_wallet_id_statements_statement_id

    /**
     * Not serialized, and null until populateRateLimitKey runs, so it has to be rebuilt after the
     * object is loaded from JSON.
     */
    @JsonIgnore private String rate_key; // method, sub-resource path and separators, e.g. get-cards-

    @XmlElement(type = ApiParameter.class)
    private List<ApiParameter> parameters;

    private String summary; // Tells about the API

    private String type;
    private String responsetype;
    private String authenticationselected;

    private List<ApiResourceTier> tiers;

    private List<String> produces;

    /**
     * Derived from produces by setProduces and not serialized; it stays null until that setter is
     * called, and is an empty set, not null, when the setter is given a null list.
     */
    @JsonIgnore private Set<ContentType> producesTypes;

    private List<String> responseencoding;
    private List<String> requestencoding;
    
	/**
	 * Null when never set; getPolicies hides that by returning an empty map.
	 */
	private Map<FlowState.Flow, Set<PolicyReference>> policies;
	
	private boolean forwardAPIKey;
	private boolean oauth2ForwardAccessToken;
	private boolean oauth2ForwardTokenInfo;
	/**
	 * Defaults to true, unlike the other forward flags, so a JSON document without this property
	 * keeps the user name forwarded.
	 */
	private boolean forwardUserName = true;
    private boolean forwardConsumerInfo;
	
	/**
	 * Starts with four grant types allowed; setGrantTypes replaces the whole set, and the getter
	 * returns this same instance, so changes made through it alter this operation.
	 */
	private EnumSet<OAuth2GrantTypes> grantTypes =  EnumSet.of(OAuth2GrantTypes.authorization_code,
			OAuth2GrantTypes.client_credentials, OAuth2GrantTypes.implicit, OAuth2GrantTypes.password);
	
	public List<String> getResponseencoding()
    {
        return responseencoding;
    }

    public void setResponseencoding(List<String> responseencoding)
    {
        this.responseencoding = responseencoding;
    }

    public List<String> getRequestencoding()
    {
        return requestencoding;
    }

    public void setRequestencoding(List<String> requestencoding)
    {
        this.requestencoding = requestencoding;
    }

    public List<String> getProduces()
    {
        return produces;
    }
    
    public Set<ContentType> getProducesTypes() 
    {
    	return producesTypes;
     }

    public void setProduces( final List<String> produces )
    {
        this.produces = produces;
        // Each string becomes one ContentType; a null list yields an immutable empty set, so
        // callers of getProducesTypes see null only before this setter has run.
        this.producesTypes = produces != null ? produces.stream()
				.map( type -> new ContentType( type ) ).collect( Collectors.toSet() )
				: Collections.< ContentType > emptySet();
    }
    
    
    private List<String> consumes;

    @JsonIgnore private Set<ContentType> consumesTypes;

    public List<String> getConsumes()
    {
        return consumes;
    }

    public Set<ContentType> getConsumesTypes()
    {
        return consumesTypes;
    }

    public void setConsumes( final List<String> consumes )
    {
        this.consumes = consumes;
        // Same conversion as setProduces: a null list gives an empty set rather than null.
        this.consumesTypes = consumes != null ? consumes.stream()
                .map( type -> new ContentType( type ) ).collect( Collectors.toSet() )
                : Collections.< ContentType > emptySet();
    }

    /**
     * Maps tier name to the selected tiers of the list and is kept only by setTiers; unselected
     * tiers are left out.
     */
    private Map<String, ApiResourceTier> nameVsTier = new HashMap<>();

    private String createmodel;

    private String currentparametername;
    private boolean cachingEnabled;
    private boolean compressionEnabled;
    private boolean dispatcherTracingEnabled;
    private long cacheTimeout;
    private String currentparameterparamtype;

    public ApiOperation()
    {
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }
    public boolean isDispatcherTracingEnabled() {
        return dispatcherTracingEnabled;
    }

    public void setDispatcherTracingEnabled(boolean dlgEnabled) {
        this.dispatcherTracingEnabled = dlgEnabled;
    }

    public boolean isCachingEnabled()
    {
        return cachingEnabled;
    }

    public void setCachingEnabled( boolean isCacheEnabled )
    {
        this.cachingEnabled = isCacheEnabled;
    }

    public long getCacheTimeout()
    {
        return cacheTimeout;
    }

    public void setCacheTimeout( long cacheTimeout )
    {
        this.cacheTimeout = cacheTimeout;
    }

    public String getCurrentparametername()
    {
        return currentparametername;
    }

    public void setCurrentparametername( String currentparametername )
    {
        this.currentparametername = currentparametername;
    }

    public String getCurrentparameterparamtype()
    {
        return currentparameterparamtype;
    }

    public void setCurrentparameterparamtype( String currentparameterparamtype )
    {
        this.currentparameterparamtype = currentparameterparamtype;
    }

    public String getAuthenticationselected()
    {
        return authenticationselected;
    }

    public void setAuthenticationselected( String authenticationselected )
    {
        this.authenticationselected = authenticationselected;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod( String method )
    {
        this.method = method;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname( String nickname )
    {
        this.nickname = nickname;
    }

    public List<ApiParameter> getParameters()
    {
        return parameters;
    }

    public void setParameters( List<ApiParameter> parameters )
    {
        this.parameters = parameters;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary( String summary )
    {
        this.summary = summary;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public List<ApiResourceTier> getTiers()
    {
        return tiers;
    }

    /**
     * Stores the list but indexes only tiers marked selected. A null list throws
     * NullPointerException in the loop. When two selected tiers share a name, the later one wins.
     * The index is rebuilt from the list, so call it again after changing the list in place.
     */
    public void setTiers( List<ApiResourceTier> tiers )
    {
        this.tiers = tiers;
        nameVsTier.clear();
        for( ApiResourceTier tier : tiers )
        {
            if( tier.isSelected() )
            {
                nameVsTier.put( tier.getName(), tier );
            }
        }
    }

    /**
     * Returns null for an unknown name and also for a tier that is in the list but was not
     * selected.
     */
    public ApiResourceTier getTier( String tierName )
    {
        return nameVsTier.get( tierName );
    }

    public String getCreatemodel()
    {
        return createmodel;
    }

    public void setCreatemodel( String createmodel )
    {
        this.createmodel = createmodel;
    }

    public String getResponsetype()
    {
        return responsetype;
    }

    public void setResponsetype( String responsetype )
    {
        this.responsetype = responsetype;
    }
    public String getScope() {
        return scope;
    }

    public void setScope(final String scope) {
        this.scope = scope;
    }

    public void populateRateLimitKey( String resourcePath )
    {

        // substring(1) drops the leading character, taken to be a slash: method "get" and path
        // "/cards" give "get-cards-". An empty path throws StringIndexOutOfBoundsException, and a
        // null method is written as the text null.
        rate_key = method + KEY_SEPARATOR + resourcePath.substring( 1 ) + KEY_SEPARATOR;

    }

    public String getRateKey()
    {
        return rate_key;
    }

    /**
     * Callers can iterate the result without a null check; the empty map is immutable, so nothing
     * can be added to it, while a stored map is returned as is.
     */
    public Map<FlowState.Flow, Set<PolicyReference>> getPolicies() {
    	if( policies == null ) {
    		return Collections.emptyMap();
    	}
		return policies;
	}
    
    public void setPolicies(Map<FlowState.Flow, Set<PolicyReference>> policies) {
		this.policies = policies;
	}

	public boolean isOauth2ForwardAccessToken() {
		return oauth2ForwardAccessToken;
	}

	public boolean isOauth2ForwardTokenInfo() {
		return oauth2ForwardTokenInfo;
	}

	public boolean isForwardUserName() {
		return forwardUserName;
	}

	public void setOauth2ForwardAccessToken(boolean oauth2ForwardAccessToken) {
		this.oauth2ForwardAccessToken = oauth2ForwardAccessToken;
	}

	public void setOauth2ForwardTokenInfo(boolean oauth2ForwardTokenInfo) {
		this.oauth2ForwardTokenInfo = oauth2ForwardTokenInfo;
	}
	
	public void setForwardUserName(boolean forwardUserName) {
		this.forwardUserName = forwardUserName;
	}

	
	public EnumSet<OAuth2GrantTypes> getGrantTypes() {
		return grantTypes;
	}
	
	public void setGrantTypes(EnumSet<OAuth2GrantTypes> grantTypes) {
		this.grantTypes = grantTypes;
	}
	
	@Override
    public String toString()
    {
        // Lists only some fields; forwarding flags, policies, encodings, content types and grant
        // types are left out.
        return "ApiOperation [method=" + method + ", scope=" + scope + ", nickname=" + nickname
                + ", rate_key=" + rate_key + ", parameters=" + parameters + ", summary="
                + summary + ", type=" + type + ", responsetype=" + responsetype
                + ", authenticationselected=" + authenticationselected + ", tiers=" + tiers
                + ", nameVsTier=" + nameVsTier + ", createmodel=" + createmodel
                + ", currentparametername=" + currentparametername + ", cachingEnabled="
                + cachingEnabled + ", cacheTimeout=" + cacheTimeout
                + ", currentparameterparamtype=" + currentparameterparamtype + "]";
    }

    public boolean isForwardAPIKey()
    {
        return forwardAPIKey;
    }
    
    public void setForwardAPIKey(boolean forwardAPIKey)
    {
        this.forwardAPIKey = forwardAPIKey;
    }
    
    public boolean isForwardConsumerInfo()
    {
        return forwardConsumerInfo;
    }

    public void setForwardConsumerInfo(boolean forwardConsumerInfo) {
        this.forwardConsumerInfo = forwardConsumerInfo;
    }
}
