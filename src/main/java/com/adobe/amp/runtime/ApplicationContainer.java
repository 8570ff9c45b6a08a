package com.adobe.amp.runtime;

import com.adobe.amp.runtime.persistence.ApplicationPersistenceHandler;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.models.Status;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.SecretKeyType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Container which holds all applications locally.
 *
 */
public class ApplicationContainer {

	/**
	 * Maps "<key>_<suffix>" (see getKey) to the application. One application appears once per
	 * identifier key it holds, and the same string used as two key types never collides.
	 */
	private ConcurrentMap<String, ApiUserApplication> keysVsApplication = new ConcurrentHashMap<>();
	// identifiers get managed and properties get used to avoid unnecessary
	// duplicates in map
	private static final EnumSet<SecretKeyType> managedKeyTpes = EnumSet.of(
			Arrays.stream(SecretKeyType.values()).filter(skt -> skt.isIdentifier()).findFirst().get(),
			Arrays.stream(SecretKeyType.values()).filter(skt -> skt.isIdentifier()).skip(1)
					.toArray(SecretKeyType[]::new));
	/**
	 * managedKeyTpes holds every identifier key type. Building it throws NoSuchElementException at
	 * class load if no type is an identifier. Exempted types are never indexed, so get() by them
	 * returns null.
	 */
	private static final EnumSet<SecretKeyType> exemptedKeyTypes = EnumSet.complementOf(managedKeyTpes);
	private ConfigService configService;
	private ApplicationPersistenceHandler persistenceHandler;

	public ApplicationContainer(ConfigService configService, ApplicationPersistenceHandler persistenceHandler) {
		this.configService = configService;
		this.persistenceHandler = persistenceHandler;
	}

	/**
	 * Save application to persistent store as well as all nodes in the cluster and
	 * add the application in-memory on a node
	 * 
	 * @param application
	 * @param save
	 */
	public synchronized void add(ApiUserApplication application, boolean save) {
		// The event is published before the in-memory entries exist. Null keys are not indexed.
		if (save) {
			save(application, 5);
		}
		for (SecretKeyType managedType : managedKeyTpes) {
			String key = application.getKey(managedType);
			if (key != null) {
				keysVsApplication.put(getKey(managedType, key), application);
			}
		}
	}

	/**
	 * Update an application. The application to be updated is fetched using its
	 * client id.
	 * 
	 * @param newApp
	 * @param save
	 * @return application
	 */
	public synchronized ApiUserApplication update(ApiUserApplication newApp, boolean save) {
		// Changes the existing instance in place, so every index entry pointing at it sees the
		// change. The entries themselves are not re-keyed. Returns null when no application has
		// that client id.
		ApiUserApplication oldApp = get(SecretKeyType.CLIENTID, newApp.getClientId());
		if (oldApp != null) {
			oldApp.update(newApp);
			if (save)
				save(newApp, 6);
			return oldApp;
		}
		return null;
	}

	/**
	 * Delete the application from persistent store as well as all nodes in the
	 * cluster and remove the application from nodes in-memory
	 * 
	 * @param application
	 * @param save
	 */
	public synchronized void remove(ApiUserApplication application, boolean save) {
		if (save) {
			persistenceHandler.deleteApplication(application);
			// Event 7 carries owner,name,organization, the three tokens the listener's delete case
			// expects.
			configService.getRedisService().publish("com.adobe.amp.pubsup.configuration_change",
					7, getEventKey(application));
		}
		for (SecretKeyType managedType : managedKeyTpes) {
			removeAppLink(managedType, application.getKey(managedType));
		}
	}

	/**
	 * Returns all in-memory applications.
	 * 
	 * @return list of applications.
	 */
	public synchronized Set<ApiUserApplication> getAll() {
		// Returns a copy, in which an application held under several keys appears once. Later map
		// changes do not affect it.
		return new LinkedHashSet<>(keysVsApplication.values());
	}

	public List<ApiUserApplication> getAll(String organization, String userName) {
		return persistenceHandler.getAllApplications(organization, userName);
	}

	/**
	 * Update the key of an application corresponding to the client id and key type.
	 * 
	 * @param keyType
	 * @param clientId
	 * @param newKey
	 * @param save
	 * @return old secret key
	 */
	public synchronized String updateKey(SecretKeyType keyType, String clientId, String newKey, boolean save) {
		// Returns null when the client id is unknown, when newKey is already indexed for this type
		// (including the current key), or when the key is unchanged. The event message is
		// "<type>,<owner>,<name>,<organization>".
		ApiUserApplication application = get(SecretKeyType.CLIENTID, clientId);
		if (application != null && get(keyType, newKey) == null) {// updated key is linked with another application or
																	// is same
			String oldKey = application.getKey(keyType);
			if (oldKey == null || !oldKey.equals(newKey)) {
				application.setKey(keyType, newKey);
				if (save)
					save(application, 10, keyType + "," + getEventKey(application));
				// Exempted key types are stored on the application only and are not indexed.
				if (!exemptedKeyTypes.contains(keyType)) {
					keysVsApplication.remove(getKey(keyType, oldKey));
					keysVsApplication.put(getKey(keyType, newKey), application);
				}
				return oldKey;
			}
		}
		return null;
	}

	/**
	 * Change application status to blocked
	 * 
	 * @param clientId
	 * @param sync
	 * @return status
	 */
	public synchronized boolean block(String clientId, boolean sync) {
		return changeStatus(clientId, Status.BLOCKED, sync, 8);
	}

	/**
	 * Change application status to unblocked
	 * 
	 * @param clientId
	 * @param sync
	 * @return status
	 */
	public synchronized boolean unblock(String clientId, boolean sync) {
		return changeStatus(clientId, Status.ACTIVE, sync, 9);
	}

	/**
	 * Change the status of an application in localNode and in the cluster.
	 * 
	 * @param clientId
	 * @param status
	 * @param sync
	 * @param task
	 * @return status
	 */
	protected boolean changeStatus(String clientId, Status status, boolean sync, int task) {
		// Not synchronized itself; block and unblock hold the lock. Returns false without
		// publishing when the application is unknown or already has that status. The event message
		// is only the client id.
		ApiUserApplication application = get(SecretKeyType.CLIENTID, clientId);
		if (application != null && application.getStatus() != status) {
			application.setStatus(status);
			if (sync)
				save(application, task, application.getClientId());
			return true;
		}
		return false;
	}

	/**
	 * Save application to persistent store without notifying the cluster
	 * 
	 * @param application
	 */
	public void save(ApiUserApplication application) {
		// Event -1 persists only, because no event is published when event is zero or below.
		save(application, -1, null);
	}

	public void save(ApiUserApplication application, int event) {
		save(application, event, getEventKey(application));
	}

	/**
	 * Save application to persistent store as well as all nodes in the cluster
	 * 
	 * @param application
	 * @param eventKey
	 * @param event
	 */
	public void save(ApiUserApplication application, int event, String eventKey) {
		persistenceHandler.saveApplication(application);
		if (event > 0) {
			configService.getRedisService().publish("com.adobe.amp.pubsup.configuration_change", event, eventKey);
		}
	}

	/**
	 * Returns true if the application is blocked
	 * 
	 * @param keyType secret key type
	 * @param key
	 * @return status of application
	 */
	public boolean isBlocked(SecretKeyType keyType, String key) {
		ApiUserApplication app = get(keyType, key);
		// An unknown key is treated as blocked.
		return app != null ? app.isBlocked() : true;
	}

	/**
	 * Returns application by key.
	 * 
	 * @param keyType secret key type
	 * @param key
	 * @return application
	 */
	public ApiUserApplication get(SecretKeyType keyType, String key) {
		return keysVsApplication.get(getKey(keyType, key));
	}

	public ApiUserApplication getByName(String organization, String username, String applicationName) {
		return persistenceHandler.getApplicationByName(organization, username, applicationName);
	}

	/**
	 * Unlink in-memory application link corresponding to the the secret key type
	 * 
	 * @param keyType secret key type
	 * @param key
	 */
	protected void removeAppLink(SecretKeyType keyType, String key) {
		if (!exemptedKeyTypes.contains(keyType)) {
			keysVsApplication.remove(getKey(keyType, key));
		}
	}

	protected String getKey(SecretKeyType keyType, String key) {
		// Key "abc" with a type whose suffix is S gives "abc_S".
		return key + "_" + keyType.getSuffix();
	}

	protected String getEventKey(ApiUserApplication application) {
		// The receiving listener splits on commas and requires an exact token count. A value
		// containing a comma therefore makes the event unusable there.
		return new StringJoiner(",").add(application.getOwnerId()).add(application.getName())
				.add(application.getOrganization()).toString();
	}

}
