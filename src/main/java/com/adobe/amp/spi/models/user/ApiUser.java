/*
 * Holds a portal user's account profile along with their applications, per-application
 * subscription lists, roles, notification settings, key manager and policy manager. Applications
 * and subscriptions live in two concurrent maps keyed by application name. Adding an application
 * creates its empty subscription list, and deleting the application drops that list, so an
 * application must be added before any subscription to it.
 */
package com.adobe.amp.spi.models.user;

import com.adobe.amp.spi.policies.PolicyManager;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ApiUser {

	private PortalUserAccount profile;
	private ConcurrentHashMap<String, ApiUserApplication> appNameVsApplication = new ConcurrentHashMap<>();
	/**
	 * Keyed by application name; it gains an entry for each name that addApplication stores.
	 */
	private ConcurrentHashMap<String, List<ApiUserSubscription>> subscriptions = new ConcurrentHashMap<>();
	private List<String> roles;

	private NotificationSettings notificationSettings;

	private KeyManager keyManager;

	private PolicyManager policyManager;
	
	public ApiUser(PortalUserAccount profile) {
		super();
		this.profile = profile;
	}
	
	public String getUserName(){
		return profile.getUserName();
	}
	
	public String getTryoutkey() {
		return profile.getTryOutApiKey();
	}

	public String getTryoutClientId() {
		return profile.getTryOutClientId();
	}

	public PortalUserAccount getProfile() {
		return profile;
	}

	public void setProfile(PortalUserAccount profile) {
		this.profile = profile;
	}



	/**
	 * Returns false and keeps the existing entry when the name is already taken; only a newly
	 * stored application gets a fresh subscription list, so a duplicate never wipes existing
	 * subscriptions.
	 */
	public boolean addApplication(ApiUserApplication userApplication) {
		if(appNameVsApplication.putIfAbsent(userApplication.getName(), userApplication) != null) {
			return false;
		} else {
			this.subscriptions.put(userApplication.getName(), new ArrayList<>());
			return true;
		}
	}

	public ApiUserApplication getApplication(String applicationName) {
		return this.appNameVsApplication.get(applicationName);
	}

	public String getAppKey(String applicationName) {
		ApiUserApplication userApp = this.appNameVsApplication.get(applicationName);
		if (userApp == null) {
			return null;
		} else {
			return userApp.getAppkey();
		}
	}

	public ApiUserApplication deleteApplication(String applicationName) {
		ApiUserApplication removed = this.appNameVsApplication.remove(applicationName);
		this.subscriptions.remove(applicationName);
		return removed;
	}

	/**
	 * Returns a new list, so callers may change it without touching this user's map.
	 */
	public List<ApiUserApplication> getApplications() {
		return new ArrayList<>(this.appNameVsApplication.values());
	}

	/**
	 * Goes through addApplication, so applications whose names are already present are skipped
	 * without error.
	 */
	public void setApplications(List<ApiUserApplication> applications) {
		for (ApiUserApplication application : applications) {
			this.addApplication(application);
		}
	}
	
	/**
	 * When there is no list for the application name, get returns null and this line throws
	 * NullPointerException.
	 */
	public void addSubscription(ApiUserSubscription subscription) {
		this.subscriptions.get(subscription.getApplicationName()).add(subscription);
	}
	
	public void deleteSubscription(ApiUserSubscription subscription) {
		this.subscriptions.get(subscription.getApplicationName()).remove(subscription);
	}
	
	/**
	 * Returns the stored list itself, so changes to it affect this user; returns null for an
	 * unknown name.
	 */
	public List<ApiUserSubscription> getSubscriptionsByAppName(String appName){
		return this.subscriptions.get(appName);
		
	}
	
	public List<ApiUserSubscription> getAllSubscriptions() {
		List<ApiUserSubscription> allSubscriptions = new ArrayList<>();
		for (List<ApiUserSubscription> apiUserSubscriptions : this.subscriptions.values()) {
			allSubscriptions.addAll(apiUserSubscriptions);
		}

		return allSubscriptions;
	}
	
	/**
	 * Returns a collections of roles assigned to this ApiUser.
	 * @return Roles
	 */
	public List<String> getRoles() {
		return roles;
	}
	
	/**
	 * (Re-)Set the roles
	 * @param roles
	 */
	public void setRoles(List<String> roles) {
		this.roles = roles;
	}
	
	public NotificationSettings getNotificationSettings(String userRole){
		return this.notificationSettings;
		
	}

	public void setNotificationSettings(NotificationSettings notificationSettings){
		this.notificationSettings = notificationSettings;
	}
	
	public KeyManager getKeyManager() {
		return keyManager;
	}

	public void setKeyManager(KeyManager keyManager) {
		this.keyManager = keyManager;
	}

	/**
	 * Ignored by Jackson, so the policy manager is left out of this user's JSON.
	 */
	@JsonIgnore
	public PolicyManager getPolicyManager() {
		return policyManager;
	}

	public void setPolicyManager(PolicyManager policyManager) {
		this.policyManager = policyManager;
	}
	
	
}
