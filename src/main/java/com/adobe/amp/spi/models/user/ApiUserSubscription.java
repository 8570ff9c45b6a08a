package com.adobe.amp.spi.models.user;

import com.adobe.amp.spi.models.api.ApiIdentifier;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A subscription of a subscriber's application to an API version under a tier. Two subscriptions
 * are equal when they join the same application to the same API version; tier, status and scopes
 * may differ.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiUserSubscription {

	/**
	 * How long a subscription to the try-out tier lasts.
	 */
	private static final long TRYOUT_PERIOD = TimeUnit.DAYS.toMillis(30);

	private String user;
	private String applicationName;
	/**
	 * The subscriber's organization.
	 */
	private String ownerOrganization;
	/**
	 * The organization the API belongs to.
	 */
	private String targetOrganization;
	private String apiname;
	private String version;
	private String tier;
	/**
	 * "subscribed", "waiting" for the publisher's approval, or another status the publisher set.
	 */
	private String status;
	private String[] scopes;
	private long createtime;
	/**
	 * 0 for no expiry.
	 */
	private long expiryTime;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getOwnerOrganization() {
		return ownerOrganization;
	}

	public void setOwnerOrganization(String ownerOrganization) {
		this.ownerOrganization = ownerOrganization;
	}

	public String getTargetOrganization() {
		return targetOrganization;
	}

	public void setTargetOrganization(String targetOrganization) {
		this.targetOrganization = targetOrganization;
	}

	public String getApiname() {
		return apiname;
	}

	public void setApiname(String apiname) {
		this.apiname = apiname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTier() {
		return tier;
	}

	public void setTier(String tier) {
		this.tier = tier;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Each scope is qualified by the API name, such as "orders_read".
	 */
	public String[] getScopes() {
		return scopes;
	}

	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	@JsonIgnore
	public List<String> getScopesList() {
		return scopes == null ? null : Arrays.asList(scopes);
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	/**
	 * A try-out subscription ends a fixed period from now.
	 */
	public void setExpiryTimeForTryoutPlan() {
		this.expiryTime = System.currentTimeMillis() + TRYOUT_PERIOD;
	}

	@JsonIgnore
	public ApiIdentifier getApiId() {
		return new ApiIdentifier(targetOrganization, apiname, version);
	}

	/**
	 * Names the subscription among those of its application, such as "orders:1.0", with the
	 * API's organization prefix outside the default organization.
	 */
	@JsonIgnore
	public String getSubscriptionName() {
		return MultitenancyConstants.getOrganizationPrefix(targetOrganization) + apiname + ":" + version;
	}

	/**
	 * The key request counts of this subscription are kept under.
	 */
	@JsonIgnore
	public String getRateLimitKey() {
		return MultitenancyConstants.getOrganizationPrefix(ownerOrganization) + user + ":" + applicationName + ":"
				+ getSubscriptionName();
	}

	/**
	 * Takes over what an update may change: tier, status and scopes.
	 */
	public void update(ApiUserSubscription subscription) {
		this.tier = subscription.tier;
		this.status = subscription.status;
		this.scopes = subscription.scopes;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ApiUserSubscription)) {
			return false;
		}
		ApiUserSubscription other = (ApiUserSubscription) obj;
		return Objects.equals(applicationName, other.applicationName) && Objects.equals(apiname, other.apiname)
				&& Objects.equals(version, other.version) && Objects.equals(targetOrganization, other.targetOrganization);
	}

	@Override
	public int hashCode() {
		return Objects.hash(applicationName, apiname, version, targetOrganization);
	}

	@Override
	public String toString() {
		return "ApiUserSubscription [user=" + user + ", applicationName=" + applicationName + ", apiname=" + apiname
				+ ", version=" + version + ", tier=" + tier + ", status=" + status + "]";
	}
}
