/*
 * Keeps an in-memory registry of user stores keyed by store id, plus a per-organization index from
 * trimmed logon identifier to store, and keeps both in step with the configurations held by the
 * config DAO. At construction every saved configuration is loaded without connection tests or
 * re-saving. After that, add, update, delete and reload validate their input, build or reconfigure
 * the store, optionally persist, and refresh the logon-identifier index. Stores are either
 * connector-backed, wrapping a ConnectorFacade, or custom instances supplied by the service that
 * are configured in place. One portal store is set once and wrapped per organization on demand.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.security.util.SecurityUtils;
import com.adobe.amp.spi.userstore.CustomReadOnlyUserStore;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigDAO;
import com.adobe.amp.spi.userstore.UserStorePair;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.PagedSearchFilter;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.api.ConnectorInfo;
import org.identityconnectors.framework.api.ConnectorKey;

public class UserStoreManagerImpl implements UserStoreManager {
	/**
	 * Maps store id to store and holds every store registered by _addUserStore, whether or not it
	 * was persisted.
	 */
	Map<String, ReadOnlyUserStore> userStores = new HashMap<String, ReadOnlyUserStore>();
	/**
	 * Maps organization name to a map from trimmed logon identifier to store. Only stores with a
	 * non-blank logon identifier appear here, so the inner maps never get a null or blank key.
	 */
	Map<String, Map<String, ReadOnlyUserStore>> organizationUserStoresByLogonId = new HashMap<String, Map<String, ReadOnlyUserStore>>();
	/**
	 * Stays null until setPortalUserStore runs, and is then never replaced.
	 */
	PortalUserStore portalUserStore;
	private UserStoreService service;
	private UserStoreConfigDAO configStoreDAO;
	private final Logger log = LogManager.getLogger(UserStoreManagerImpl.class.getName());

	/**
	 * The DAO must be set before loadUserStores runs, because loading reads every config from it.
	 */
	UserStoreManagerImpl(UserStoreService service, UserStoreConfigDAO configStoreDAO) throws UserStoreServiceException {
		this.service = service;
		setStoreDAO(configStoreDAO);
		loadUserStores();

	}

	/**
	 * Each config is added with saveToDB and test both false, reusing the map key as the store id
	 * so ids stay the same across loads. A store that fails is logged and skipped, so one bad
	 * config does not stop the rest from loading.
	 */
	protected void loadUserStores() throws UserStoreServiceException {
		Map<String, UserStoreConfig> userStoreConfigs = this.configStoreDAO.getAllUserStoreConfigs();

		if ((userStoreConfigs != null) && (userStoreConfigs.size() > 0)) {
			for (Entry<String, UserStoreConfig> configEntry : userStoreConfigs.entrySet()) {
				try {
					this.addUserStore(configEntry.getValue(), false,false,configEntry.getKey());
				} catch (Exception e) {
					log.error(com.adobe.amp.userstore.impl.Messages.getString("UserStoreManagerImpl.cantloadstore"), //$NON-NLS-1$
							configEntry.getValue().getUserStoreName(), configEntry.getValue().getOrganization());
					log.error(e);
				}
			}
		}
	}

	/**
	 * Writes each in-memory store's current config back under its own id.
	 */
	public void saveAllUserStores() throws UserStoreServiceException {
		for(Entry<String, ReadOnlyUserStore> entry : this.userStores.entrySet()){
			UserStoreConfig storeConfig = entry.getValue().getUserStoreConfig();
			this.configStoreDAO.saveUserStore(storeConfig, entry.getKey());
		}

	}

	/**
	 * Persists the config, tests the connection and generates a fresh store id.
	 */
	public ReadOnlyUserStore addUserStore(UserStoreConfig configToAdd) throws UserStoreServiceException {
		return addUserStore(configToAdd, true);
	}

	public ReadOnlyUserStore addUserStore(UserStoreConfig configToAdd, boolean saveToDB)
	throws UserStoreServiceException {
		return addUserStore(configToAdd,saveToDB,true);
	}

    public ReadOnlyUserStore addUserStore(UserStoreConfig configToAdd, boolean saveToDB,boolean test)
			throws UserStoreServiceException {
        return addUserStore(configToAdd, saveToDB, test,null);
    }

	/**
	 * Name and logon identifier are validated before any store is built. _addUserStore registers
	 * the store in userStores, so a failed save removes it again and the exception propagates. The
	 * logon index is updated only after a successful save. A null storeId means a random id is
	 * generated.
	 */
	public ReadOnlyUserStore addUserStore(UserStoreConfig configToAdd, boolean saveToDB,boolean test,String storeId)
	throws UserStoreServiceException {
		checkName(configToAdd.getUserStoreName());
		checkLogonIdentifier(configToAdd, true, null);
		ReadOnlyUserStore store = _addUserStore(storeId,configToAdd,test);
		if (saveToDB) {
		    try {
                this.configStoreDAO.saveUserStore(configToAdd, store.getId());
            } catch(UserStoreServiceException e) {
		        this.userStores.remove(store.getId());
		        throw e;
            }
		}
		this.addToLoginIdenfiers(configToAdd, store);
		return store;
	}

	/**
	 * A custom store returned by the service for the connector identifier is given this config and
	 * id, then initialized, with any failure wrapped. Otherwise a connection is built, always
	 * validated and also tested when test is true, then wrapped in ReadOnlyUserStoreImpl. Either
	 * way the store is put under storeId, replacing any entry that already has that id.
	 */
	protected ReadOnlyUserStore _addUserStore(String storeId,UserStoreConfig config,boolean test)
	throws UserStoreServiceException {
		ReadOnlyUserStore customUserStore = this.service.getCustomUserStore(config.getIdentifier());
		if (storeId == null) {
			storeId = SecurityUtils.generateRandom();
		}
		if (customUserStore == null) {
			ConnectorFacade connection = this.getConnection(config,test);

			customUserStore = new ReadOnlyUserStoreImpl(storeId, config, connection);

		} else {
			try {
				((CustomReadOnlyUserStore)customUserStore).setUserStoreConfig(config);
				((CustomReadOnlyUserStore)customUserStore).setUserStoreId(storeId);
				((CustomReadOnlyUserStore)customUserStore).init();
			} catch (Exception e) {
				throw new UserStoreServiceException(e);
			}

		}
		this.userStores.put(storeId, customUserStore);

		return customUserStore;
	}

	/**
	 * Persists the changed config by default.
	 */
	public boolean updateUserStore(UserStoreConfig configToUpdate, String storeId) throws UserStoreServiceException {
		return updateUserStore(configToUpdate,storeId,true);
	}

	/**
	 * The connection for a connector-backed store is built and tested before anything is saved, so
	 * an unreachable connector fails the update without touching the DB or the index. The logon
	 * check runs with add false, which rejects only a changed identifier that the organization
	 * already uses.
	 */
	public boolean updateUserStore(UserStoreConfig configToUpdate, String storeId, boolean saveToDB)
	throws UserStoreServiceException {
		this.checkName(configToUpdate.getUserStoreName());
		ReadOnlyUserStore store = this.userStores.get(storeId);
		if (store == null) {
			throw new UserStoreServiceException(com.adobe.amp.userstore.impl.Messages.getString("UserStoreManagerImpl.storenotexists")); //$NON-NLS-1$
		}
		checkLogonIdentifier(configToUpdate, false, storeId);
		ConnectorFacade connection = null;
		if (!this.service.isCustomConnector(configToUpdate.getIdentifier())) {
		    connection = getConnection(configToUpdate,true);
		}
		if (saveToDB) {
			this.configStoreDAO.saveUserStore(configToUpdate, storeId);
		}
		// updateLogonIdentifier reads the old identifier from the store's current config, so it
		// has to run before the store receives the new config below.
		updateLogonIdentifier(configToUpdate, storeId);
		if (!this.service.isCustomConnector(configToUpdate.getIdentifier())) {
			if (store instanceof ReadOnlyUserStoreImpl) {
				((ReadOnlyUserStoreImpl)store).setConnection(configToUpdate,connection);
			}
		} else {
			((CustomReadOnlyUserStore)store).setUserStoreConfig(configToUpdate);
			try {
				((CustomReadOnlyUserStore)store).reset();
			} catch (Exception e) {
				throw new UserStoreServiceException(e);
			}
		}
		return true;
	}

	/**
	 * Maps the connector identifier to a key and looks up the connector info from the service; an
	 * unknown connector throws IllegalArgumentException. It then maps the config into an API
	 * configuration, creates a facade and validates it, and runs the connection test only when
	 * test is true.
	 */
	private ConnectorFacade getConnection(UserStoreConfig config,boolean test) {
		ConnectorIdentifier identifier = config.getIdentifier();
		ConnectorKey key = ObjectMapper.map(identifier);
		ConnectorInfo connectorInfo = this.service.getUnderlyingConnectorInfo(key);

		if (connectorInfo == null) {
			throw new IllegalArgumentException();
		}
		APIConfiguration apiConfig = ObjectMapper.map(config, connectorInfo);
		apiConfig.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
		ConnectorFacade realConnection = ConnectorFacadeFactory.getInstance().newInstance(apiConfig);
		realConnection.validate();
		if (test) {
		    realConnection.test();
		}
		return realConnection;
	}


	public boolean deleteUserStore(String organization,String storeId) throws UserStoreServiceException {
		return deleteUserStore(organization,storeId,true);
	}

	/**
	 * Deletion is refused while the organization's portal store still finds external users for
	 * this store's logon identifier. The DB row is removed before the in-memory entries. The index
	 * entry is removed by the store's current trimmed identifier, and a null identifier removes
	 * nothing because the index never holds a null key.
	 */
	public boolean deleteUserStore(String organization,String storeId, boolean saveToDB) throws UserStoreServiceException {
		if (hasAnyExternalUsers(organization,storeId)) {
			throw new UserStoreServiceException(com.adobe.amp.userstore.impl.Messages.getString("UserStoreManagerImpl.candeletestore")); //$NON-NLS-1$
		}
		if (saveToDB) {
			this.configStoreDAO.removeUserStore(organization,storeId);
		}
		ReadOnlyUserStore userStore = this.getUserStore(storeId);
		this.userStores.remove(storeId);
		Map<String, ReadOnlyUserStore> storesByLogonId = this.organizationUserStoresByLogonId.get(organization);
		if (storesByLogonId != null && userStore != null) {
			String oldLogonIdentifier = userStore.getUserStoreConfig().getLogonIdentifier();
			storesByLogonId.remove(oldLogonIdentifier == null ? null : oldLogonIdentifier.trim());
		}
		return true;
	}

	// A page size of one is enough to tell whether any external user exists.
	private boolean hasAnyExternalUsers(String organization, String storeId) throws UserStoreServiceException {
		// A null, blank or unknown storeId skips the search and returns false, so deletion goes
		// ahead. A UserAccountException is rethrown with only its message.
		PagedSearchFilter searchFilter = new PagedSearchFilter(null,null,"");
		searchFilter.setPageSize(1);
		if ((storeId != null) && (!storeId.trim().equals("")))   { //$NON-NLS-1$
			ReadOnlyUserStore store = this.getUserStore(storeId);
			if (store != null) {
				List<UserAccount> users;
				try {
					users = getPortalUserStore(organization).searchAllExternalUsers(searchFilter, store.getLogonIdentifier(),null);
				} catch (UserAccountException e) {
					throw new UserStoreServiceException(e.getMessage());
				}
				if ((users != null) && (users.size() > 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The view is read-only, but later adds and removes in the registry still show through it.
	 */
	public Map<String, ReadOnlyUserStore> getAllUserStores() {

		return Collections.unmodifiableMap(this.userStores);
	}

	/**
	 * Scans every store and compares the argument with equals against each config's organization.
	 * The pairs come out in HashMap iteration order, which is not stable.
	 */
	public List<UserStorePair> getUserStores(String organization){
		List<UserStorePair> storePairs = new LinkedList<UserStorePair>();

		this.userStores.forEach((storeId,userstore) -> {
			if (userstore.getUserStoreConfig().getOrganization().equals(organization)) {
				UserStorePair storePair = new UserStorePair(userstore.getUserStoreName(),storeId);
				storePairs.add(storePair);
			}
		});

		return storePairs;
	}

	@Override
	public ReadOnlyUserStore getUserStore(String name) {

		return this.userStores.get(name);
	}


	@Override
	public UserStoreConfig getUserStoreConfig(String storeId) {
		ReadOnlyUserStore store  = this.userStores.get(storeId);
		if (store != null) {
			return store.getUserStoreConfig();
		}
		return null;
	}

	@Override
	public void TestUserStore(String name) throws UserStoreServiceException {
		ReadOnlyUserStore store  = this.userStores.get(name);
		if (store != null) {
			store.test();
		}
	}

	protected void setStoreDAO(UserStoreConfigDAO storeDAO) {

		this.configStoreDAO = storeDAO;


	}

	@Override
	public PortalUserStore getPortalUserStore() {
		return this.portalUserStore;
	}

	@Override
	public PortalUserStore getPortalUserStore(String organizationName) {
		// Null, empty or "default" gets the shared portal store. Any other name gets a new
		// organization wrapper around that same store on every call.
		if ((organizationName == null) || (organizationName.isEmpty()) || ( (organizationName.equals("default")))) {
			return this.portalUserStore;
		}
		OrganizationPortalUserStoreImpl organizationPortalUserStoreImpl = new OrganizationPortalUserStoreImpl(organizationName, this.portalUserStore,this.service);

		return organizationPortalUserStoreImpl;
	}

	/**
	 * Does nothing once a portal store exists. The connection is always tested, and the store id
	 * is fixed to "__PORTAL__".
	 */
	public void setPortalUserStore(UserStoreConfig portalStoreConfig) throws UserStoreServiceException {
		if (this.getPortalUserStore() != null) {
			return;
		}

		ConnectorFacade connection = getConnection(portalStoreConfig,true);


		this.portalUserStore = new PortalUserStoreImpl("__PORTAL__",portalStoreConfig, connection, this.service);
	}

	/**
	 * Names that are null or only whitespace are rejected.
	 */
	protected void checkName(String name) throws UserStoreServiceException {
		if ((name == null) || (name.trim().equals("")))   { //$NON-NLS-1$
			throw new UserStoreServiceException(com.adobe.amp.userstore.impl.Messages.getString("UserStoreManagerImpl.invalidstorename")); //$NON-NLS-1$
		}

	}


	/**
	 * The identifier is optional, so a null or blank value skips every check. A non-blank value is
	 * trimmed and must contain only ASCII letters and digits; for example " ab12 " passes as
	 * "ab12" and "ab-12" fails. A clash in the organization index throws IllegalArgumentException
	 * rather than the service exception. On update, keeping the store's current identifier is
	 * allowed. The update path needs storeId to exist, because getUserStoreConfig returns null for
	 * an unknown id.
	 */
	protected void checkLogonIdentifier(UserStoreConfig storeConfig, boolean add, String storeId)
			throws UserStoreServiceException {
		String logonIdentifier = storeConfig.getLogonIdentifier();

		if ((logonIdentifier != null) && (!(logonIdentifier = logonIdentifier.trim()).equals("")))   { //$NON-NLS-1$
			if (!logonIdentifier.matches("^[A-Za-z0-9]+$")) { //$NON-NLS-1$
				throw new UserStoreServiceException(com.adobe.amp.userstore.impl.Messages.getString("UserStoreManagerImpl.invalidlogonid")); //$NON-NLS-1$
			}
			if (add) {
				Map<String, ReadOnlyUserStore> orgStores = this.organizationUserStoresByLogonId.get(storeConfig
						.getOrganization());
				if ((orgStores != null) && (orgStores.containsKey(logonIdentifier))) {
					throw new IllegalArgumentException(com.adobe.amp.userstore.impl.Messages
							.getString("UserStoreManagerImpl.chooseotherlogonid")); //$NON-NLS-1$
				}

			} else {
				String oldLogonIdentifier = this.getUserStoreConfig(storeId).getLogonIdentifier();
				if (!logonIdentifier.equals(oldLogonIdentifier == null ? null : oldLogonIdentifier.trim())) {
					Map<String, ReadOnlyUserStore> orgStores = this.organizationUserStoresByLogonId.get(storeConfig
							.getOrganization());
					if ((orgStores != null) && (orgStores.containsKey(logonIdentifier))) {
						throw new IllegalArgumentException(com.adobe.amp.userstore.impl.Messages
								.getString("UserStoreManagerImpl.chooseotherlogonid")); //$NON-NLS-1$
					}
				}

			}
		}
	}


	/**
	 * Creates the organization's inner map on first use and stores the trimmed identifier.
	 */
	private void addToLoginIdenfiers(UserStoreConfig storeConfig, ReadOnlyUserStore store) {
		String logonIdentifier = storeConfig.getLogonIdentifier();
		if ((logonIdentifier != null) && (!logonIdentifier.trim().isEmpty())) {
			Map<String, ReadOnlyUserStore> organizationStoresByLogonId = this.organizationUserStoresByLogonId
					.get(storeConfig.getOrganization());
			if (organizationStoresByLogonId == null) {
				organizationStoresByLogonId = new HashMap<String, ReadOnlyUserStore>();
				this.organizationUserStoresByLogonId.put(storeConfig.getOrganization(), organizationStoresByLogonId);
			}
			organizationStoresByLogonId.put(logonIdentifier.trim(), store);

		}
	}


	/**
	 * Removes the store's old trimmed identifier from the index of the new config's organization.
	 * It then indexes the new trimmed identifier to the store under storeId. A blank new
	 * identifier leaves the store unindexed.
	 */
	private void updateLogonIdentifier(UserStoreConfig configToUpdate, String storeId) throws UserStoreServiceException {
		String oldLogonIdentifier = this.getUserStoreConfig(storeId).getLogonIdentifier();
		String newLogonIdentifier = configToUpdate.getLogonIdentifier();
		Map<String, ReadOnlyUserStore> orgUserStores = this.organizationUserStoresByLogonId.get(configToUpdate
				.getOrganization());
		if ((orgUserStores != null) && (orgUserStores.size() > 0)) {
			orgUserStores.remove(oldLogonIdentifier == null ? null : oldLogonIdentifier.trim());
		}
		if ((newLogonIdentifier != null) && (!newLogonIdentifier.trim().isEmpty())) {
			if (orgUserStores == null) {
				orgUserStores = new HashMap<String, ReadOnlyUserStore>();
				this.organizationUserStoresByLogonId.put(configToUpdate.getOrganization(), orgUserStores);
			}
			orgUserStores.put(newLogonIdentifier.trim(),this.getUserStore(storeId));

		}

	}


	/**
	 * Looks up the identifier in the "default" organization.
	 */
	public ReadOnlyUserStore getUserStoreByLogonIdentifier(String logonIdentifier) {
		return getUserStoreByLogonIdentifier("default", logonIdentifier);
	}

	/**
	 * The identifier is looked up exactly as given and is not trimmed, so callers must pass the
	 * trimmed form that was stored.
	 */
	public ReadOnlyUserStore getUserStoreByLogonIdentifier(String organization, String logonIdentifier) {
		Map<String, ReadOnlyUserStore> orgUserStores = this.organizationUserStoresByLogonId.get(organization);
		if (orgUserStores != null) {
			return orgUserStores.get(logonIdentifier);
		}
		return null;
	}


	@Override
	public void reloadUserStore(String organization, String storeId) throws UserStoreServiceException {
		UserStoreConfig storeConfig = this.configStoreDAO.getUserStoreConfig(organization, storeId);
		if (storeConfig == null) {
			ReadOnlyUserStore userStore = this.userStores.get(storeId);
			if (userStore != null) {
				this.deleteUserStore(organization, storeId, false);
			}
		} else {
			ReadOnlyUserStore userStore = this.userStores.get(storeId);
			if (userStore == null) {
				this.addUserStore(storeConfig,false,false,storeId);
			} else {
				this.updateUserStore(storeConfig, storeId,false);
			}
		}
	}



}
