/*
 * Renders a Pebble template file to a string for one user. getRenderedContent compiles the
 * template and reloads every model field from ResourceConfigService. It then copies a subset of
 * those fields into the template context and evaluates the template into a StringWriter. The
 * fields are instance state replaced on each call, so the getters return whatever the most recent
 * render loaded.
 */
package com.adobe.amp.developerportal.templateengine;

import com.adobe.amp.developerportal.pebble.extensions.CustomExtension;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.loader.FileLoader;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeveloperPortalTemplateEngine {

	/**
	 * FileLoader resolves templatePath on the filesystem. With caching off, each getTemplate call
	 * reads and parses the file again, so an edited template takes effect on the next render.
	 */
	private PebbleEngine engine = new PebbleEngine.Builder().loader(new FileLoader())
			.extension(new CustomExtension(true)).cacheActive(false).build();

	private String companyName;
	private String logoTitle;
	private Collection<ApiMetadata> allApis;
	private Collection<ApiUserSubscription> mySubscriptions;
	private Collection<ApiUserApplication> allApplications;
	private Collection<ApiUserApplication> myApplications;
	private ApiUser apiUser;
	private PortalUserAccount myProfile;
	private NotificationSettings myNotificationSettings;

	private ResourceConfigService resourceConfigService;

	public DeveloperPortalTemplateEngine(ServiceRepository sr) {

		this.resourceConfigService = sr.getResourceConfigService();

	}

	/**
	 * userId keys the subscriptions, subscriber applications, user record and notification
	 * settings. The API list and all applications are the same for every user. PebbleException
	 * comes from loading or evaluating the template.
	 */
	public String getRenderedContent(String templatePath, String userId) throws PebbleException, IOException {

		PebbleTemplate compiledTemplate = engine.getTemplate(templatePath);

		Map<String, Object> context = new HashMap<>();

		setCompanyName("Adobe Systems");
		setLogoTitle("Adobe Developer Portal");
		setAllApis(this.resourceConfigService.getApiMetaDataForVisibility("public"));
		setAllApplications(this.resourceConfigService.getAllApplications());
		// These three lookups pass "default" before the user id, while the notification settings
		// lookup below passes the user id first and "administrator" second.
		setMySubscriptions(this.resourceConfigService.getAllSubscriptions("default", userId));
		setMyApplications(this.resourceConfigService.getAllApplicationsForSubscriber("default", userId));
		setApiUser(this.resourceConfigService.getApiUser("default", userId));
		// Must follow setApiUser, since the profile is read from the user just stored. If that
		// lookup returned null, getProfile throws NullPointerException.
		setMyProfile(getApiUser().getProfile());
		setMyNotificationSettings(this.resourceConfigService.getNotificationSettings(userId, "administrator"));

		// Templates can read only the keys put into this map. The subscriptions, own applications,
		// profile and notification settings are reachable through the getters alone.
		context.put("name", "Robin");
		
		context.put("companyname", companyName);
		context.put("logotitle", logoTitle);
		context.put("apis", getAllApis());
		context.put("applications", getAllApplications());

		Writer writer = new StringWriter();

		// evaluate writes the rendered text into the StringWriter, whose toString then yields the
		// whole output.
		compiledTemplate.evaluate(writer, context);

		String output = writer.toString();
		return output;
	}

	// getters and setters
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getLogoTitle() {
		return logoTitle;
	}

	public void setLogoTitle(String logoTitle) {
		this.logoTitle = logoTitle;
	}

	public Collection<ApiMetadata> getAllApis() {
		return allApis;
	}

	public void setAllApis(Collection<ApiMetadata> allApis) {
		this.allApis = allApis;
	}

	public Collection<ApiUserSubscription> getMySubscriptions() {
		return mySubscriptions;
	}

	/**
	 * Takes a List although the field is a Collection, matching the getAllSubscriptions result
	 * passed in.
	 */
	public void setMySubscriptions(List<ApiUserSubscription> mySubscriptions) {
		this.mySubscriptions = mySubscriptions;
	}

	public Collection<ApiUserApplication> getAllApplications() {
		return allApplications;
	}

	/**
	 * Takes a Set, as supplied by resourceConfigService.getAllApplications; the getter returns it
	 * as a Collection.
	 */
	public void setAllApplications(Set<ApiUserApplication> allApplications) {
		this.allApplications = allApplications;
	}

	public Collection<ApiUserApplication> getMyApplications() {
		return myApplications;
	}

	public void setMyApplications(Collection<ApiUserApplication> myApplications) {
		this.myApplications = myApplications;
	}

	public ApiUser getApiUser() {
		return apiUser;
	}

	public void setApiUser(ApiUser apiUser) {
		this.apiUser = apiUser;
	}

	public PortalUserAccount getMyProfile() {
		return myProfile;
	}

	public void setMyProfile(PortalUserAccount myProfile) {
		this.myProfile = myProfile;
	}

	public NotificationSettings getMyNotificationSettings() {
		return myNotificationSettings;
	}

	public void setMyNotificationSettings(NotificationSettings myNotificationSettings) {
		this.myNotificationSettings = myNotificationSettings;
	}
}
