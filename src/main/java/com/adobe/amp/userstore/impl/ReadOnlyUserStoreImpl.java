package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.PagedSearchFilter;
import com.adobe.amp.spi.userstore.model.SearchFilter;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorSecurityException;
import org.identityconnectors.framework.common.exceptions.PasswordExpiredException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.OperationOptionsBuilder;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;
import org.identityconnectors.framework.spi.SearchResultsHandler;

/**
 * Default implementation for Read Only UserStore.
 * 
 */
public class ReadOnlyUserStoreImpl implements ReadOnlyUserStore
{
    private UserStoreConfig storeConfig;
    
    /**
     * volatile so that a facade swapped in through setConnection is seen by threads already using
     * this store.
     */
    protected transient volatile ConnectorFacade realConnection;  

    private final String storeInternalId;  
    
    private boolean isDisabled = false;
    
    public ReadOnlyUserStoreImpl(String storeInternalId,
            UserStoreConfig config, ConnectorFacade facade)
    {
        // The config must be non-null, because setConnection reads its disabled flag.
        setConnection(config, facade);
        this.storeInternalId = storeInternalId;
    }
    
    /**
     * This method can be used in order to change the internal connection
     * without disturbing the external use of the userstore.
     */
    public void setConnection(UserStoreConfig connectionConfig, ConnectorFacade facade)
    {
        this.storeConfig = connectionConfig;
        this.realConnection = facade;
        // The disabled flag is copied at this point. Later changes to the config object take
        // effect only through another setConnection call.
        this.isDisabled = connectionConfig.isDisabled();
    }

    /**
     * Returns the attribute mapping of the current store configuration.
     */
    protected AttributeMapping getAttributeMapping()
    {
        return storeConfig.getAttributeMapping();
    }

    /**
     * @see ReadUserStore#getUser(String)
     */
    @Override
    public UserAccount getUser(String uniqueId) throws UserAccountException
    {
        return getUser(uniqueId, false);
    }

    /**
     * Get the user based on the connector object, including fetching role names
     *
     * @param uniqueId           of user
     * @param bFetchRoleMappings if a mapped attribute exists from role to member, then fetch the role names
     * @return UserAccount that completely represents the user
     * @throws UserAccountException when there's a problem.
     */
    public UserAccount getUser(String uniqueId, boolean bFetchRoleMappings)
            throws UserAccountException
    {
        try
        {
            ConnectorObject connObj = realConnection.getObject(
                    ObjectClass.ACCOUNT, new Uid(uniqueId),
                    getOperationOptions(ObjectClass.ACCOUNT));
            UserAccount account = toAccount(connObj);
            // Roles are looked up only for a user that was found and mapped.
            if (bFetchRoleMappings && account != null)
            {
                account.setRolesList(getUserRoles(uniqueId));
            }
            return account;
        } catch (ConnectorException e)
        {
            // Only the message is carried over into UserAccountException.
            throw new UserAccountException(e.getMessage());
        }
    }

    /**
     * Get operation options to set on search and get user operations. Sets the
     * Attributes to get based on the mapped user store
     *
     * @param oClass a value of type objectClass
     * @return a value of type {@link OperationOptions}
     */
    protected OperationOptions getOperationOptions(ObjectClass oClass)
    {
        OperationOptionsBuilder builder = new OperationOptionsBuilder();
        // Attributes to get are limited only for accounts. Other classes get whatever attributes
        // the connector returns by default.
        if (ObjectClass.ACCOUNT.equals(oClass)) {
        	builder.setAttributesToGet(getMappings(oClass));
        }
        return builder.build();
    }

    /**
     * Every class other than ACCOUNT is treated as a group.
     */
    private Set<String> getMappings(ObjectClass oClass) {
        if (ObjectClass.ACCOUNT.equals(oClass))
            return getAttributeMapping().getAccountMappings();
        else
            return getAttributeMapping().getGroupMappings();
    }

    public Uid getUIDByUsername(String userName)
    {
        try
        {
            return realConnection.resolveUsername(ObjectClass.ACCOUNT, userName, null);
        } catch (ConnectorException e)
        {
            // Resolution failures are reported as null rather than thrown, so callers must check
            // for null.
            return null;
        }
    }

    /**
     * @see ReadUserStore#AuthenticateUser(String, String)
     */
    @Override
    public String AuthenticateUser(String userName, String password)
            throws UserAccountException, UserStoreServiceException
    {
        Uid userId;
        try
        {
            // A null password throws NullPointerException here, before the connector is called.
            userId = realConnection.authenticate(
                    ObjectClass.ACCOUNT, userName,
                    new GuardedString(password.toCharArray()), null);

        } catch (ConnectorSecurityException e) {
            if (e instanceof PasswordExpiredException) {
                throw new UserAccountException(Messages.getString("ReadOnlyUserStoreImpl.expiredpassword"));
            } else {
                throw new UserAccountException(Messages.getString("ReadOnlyUserStoreImpl.invalidusernamepass"));
            }
        } catch (ConnectorException e)
        {
            throw new UserStoreServiceException(e.getMessage());
        }
        // A connector that returns no uid is treated the same as bad credentials.
        if (userId != null)
        {
            return userId.getUidValue();
        } else
        {
            throw new UserAccountException(Messages.getString("ReadOnlyUserStoreImpl.invalidusernamepass"));
        }
    }

    /**
     * Gets the roles of the passed in account. Database table connectors are
     * queried with a role member search option, other connectors with a filter
     * on the mapped role member attribute.
     *
     * @param uniqueId unique identifier of user
     * @return List of {@link UserRole} objects or an empty list
     */
    public List<UserRole> getUserRoles(String uniqueId) throws UserAccountException
    {
        Uid userId = new Uid(uniqueId);

        Filter searchFilter = null;
        SearchFilter searchSettings = null;
        // Database table connectors get a "__rolemember__" option and no filter. Other connectors
        // match groups whose role member attribute contains the user's uid.
        if (isDatabaseTableConnector()) {
            searchSettings = new SearchFilter(null, null, null);
            searchSettings.addOption("__rolemember__", userId.getUidValue());
        } else {
            // contains all values
            Attribute searchAttribute = AttributeBuilder.build(storeConfig
                    .getAttributeMapping().getRoleMember(), userId.getUidValue());
            searchFilter = FilterBuilder.containsAllValues(searchAttribute);
        }
        // searchSettings is null on the filter path, so no paging is applied and the mapped group
        // attributes are fetched.
        List<ConnectorObject> connObjects = getSearchResults(searchFilter, searchSettings, ObjectClass.GROUP);
        return toRoles(connObjects);
    }

    /**
     * @see ReadUserStore#getRoleUsers(String)
     */
    public List<UserAccount> getRoleUsers(String uniqueId)
            throws UserAccountException
    {
        // The role id is matched against the mapped user role attribute of accounts.
        Attribute searchAttribute = AttributeBuilder.build(storeConfig
                                    .getAttributeMapping().getUserrole(), uniqueId);
        Filter searchFilter = FilterBuilder.containsAllValues(searchAttribute);

        List<ConnectorObject> connObjects = getSearchResults(searchFilter, null, ObjectClass.ACCOUNT);
        return toAccounts(connObjects);
    }

    /**
     * @see ReadUserStore#searchUsers(SearchFilter)
     */
    public List<UserAccount> searchUsers(SearchFilter settings)
            throws UserAccountException
    {
        List<ConnectorObject> connObjects = getSearchResults(settings, ObjectClass.ACCOUNT);
        return toAccounts(connObjects);
    }

    /**
     * @see ReadUserStore#searchRolesByName
     *
     * Looks up by role name
     *
     */
    @Override
    public List<UserRole> searchRolesByName(SearchFilter settings)
            throws UserAccountException
    {
        // looks up roles and role names so just sets the Attributes to get for role names
        // then calls search roles
        AttributeMapping mapping = storeConfig.getAttributeMapping();
        // Overwrites the caller's attributes-to-get on the passed settings, which stay changed
        // after the call.
        settings.setAttributesToGet(mapping.getGroupMappings(true));
        return searchRoles(settings);
    }

    /**
     * @see ReadUserStore#searchRoles
     *
     * Looks up by group name/description
     *
     */
    public List<UserRole> searchRoles(SearchFilter settings) throws UserAccountException
    {
        List<ConnectorObject> connObjects = getSearchResults(settings, ObjectClass.GROUP);
        return toRoles(connObjects);
    }

    /**
     * Gets the connector objects from the search
     *
     * @param searchSettings search filter settings
     * @param objClass Object Class to get results of
     * @return List of {@link ConnectorObject} or empty list if none found
     * @throws UserAccountException if there's a problem.
     */
    private List<ConnectorObject> getSearchResults(SearchFilter searchSettings, ObjectClass objClass) throws UserAccountException {
        // settings must be non-null here, because the filter is built from it.
        return getSearchResults(getSearchFilter(searchSettings, objClass), searchSettings, objClass);
    }

    /**
     * Gets the connector objects from the search
     *
     * @param searchFilter search filter settings
     * @param searchSettings search filter settings
     * @param objClass Object Class to get results of
     * @return List of {@link ConnectorObject} or empty list if none found
     * @throws UserAccountException if there's a problem.
     */
    protected List<ConnectorObject> getSearchResults(Filter searchFilter, SearchFilter searchSettings, ObjectClass objClass) throws UserAccountException {
        ToListResultsHandler handler = new ToListResultsHandler();
        SearchResult result = doSearch(searchFilter, objClass, handler, getSearchOptions(searchSettings, objClass));
        // Paging data is copied in first. An empty page then clears it, so a paged filter that
        // ends with no results carries no cookie forward.
        processPaginationSettings(result, searchSettings);
        List<ConnectorObject> results = handler.getObjects();
        // clear the pagination information when no results were returned
        if (results.size() == 0 && searchSettings instanceof PagedSearchFilter) {
            ((PagedSearchFilter)searchSettings).clear();
        }
        return results;
    }

    /**
     * Get the filter to search on objects
     *
     * @param settings search settings
     * @param objClass Object Class to get filter of
     * @return the search filter
     */
    protected Filter getSearchFilter(SearchFilter settings, ObjectClass objClass) {
        AttributeMapping mapping = storeConfig.getAttributeMapping();
        // A search parameter, when mapped, replaces the multi-attribute account or role filter
        // with a single-attribute filter.
        String searchAttributeName = settings.getSearchParam();

        // override attr mapping if searchparam is specified
        if (searchAttributeName != null && mapping != null) {
            return getDefaultSearchFilter(mapping.getMapping(searchAttributeName), settings);
        }
        if (ObjectClass.ACCOUNT.equals(objClass))
            return getAccountSearchFilter(settings, mapping);
        else
            return getRoleSearchFilter(settings, mapping);
    }

    private Filter getDefaultSearchFilter(String searchAttributeName, SearchFilter settings) {
        Attribute searchAttribute = AttributeBuilder.build(searchAttributeName, settings.getFilter());
        // Any criterion other than contains, starts-with or ends-with becomes an exact match.
        switch (settings.getSearchCriteria()) {
            case CONTAINS:
                return FilterBuilder.contains(searchAttribute);
            case STARTSWITH:
                return FilterBuilder.startsWith(searchAttribute);
            case ENDSWITH:
                return FilterBuilder.endsWith(searchAttribute);
            default:
                return FilterBuilder.equalTo(searchAttribute);
        }
    }

    /**
     * Get the search filter to search on attributes mapped as user accounts
     *
     * @param settings search settings
     * @param mapping attribute mapping to filter on the attributes of the user object. ex. username
     * @return the filter to use to searhc for user accounts
     */
    private Filter getAccountSearchFilter(SearchFilter settings, AttributeMapping mapping) {
        Filter username = FilterBuilder.contains(AttributeBuilder.build(mapping.getUserName(), settings.getFilter()));
        Filter email = FilterBuilder.contains(AttributeBuilder.build(mapping.getEmail(), settings.getFilter()));
        Filter firstname = FilterBuilder.contains(AttributeBuilder.build(mapping.getFirstName(), settings.getFilter()));
        Filter lastname = FilterBuilder.contains(AttributeBuilder.build(mapping.getLastName(), settings.getFilter()));
        // A user matches when the filter text appears in any one of username, email, first name or
        // last name.
        return FilterBuilder.or(FilterBuilder.or(username, email), FilterBuilder.or(firstname, lastname));
    }


    /**
     * Get the search filter to search on attributes mapped as role
     *
     * @param settings search settings
     * @param mapping attribute mapping to filter on the attributes of the role object. ex. group name
     * @return the filter to use to searhc for role
     */
    private Filter getRoleSearchFilter(SearchFilter settings, AttributeMapping mapping) {
        Filter roleNameFilter = FilterBuilder.contains(AttributeBuilder.build(mapping.getRoleName(), settings.getFilter()));
        // The description is searched only when it is mapped.
        if (mapping.getRoleDescription() != null) {
            Filter roleDesc = FilterBuilder.contains(AttributeBuilder.build(mapping.getRoleDescription(), settings.getFilter()));
            return FilterBuilder.or(roleNameFilter, roleDesc);
        }
        return roleNameFilter;
    }

    /**
     * Creates the search options used in the {@link org.identityconnectors.framework.api.ConnectorFacade#search} operation.
     *
     * @param settings search settings
     * @param oClass Objcect Class used to get the right set of mappings to set on the operation options
     * @return the configured search options
     */
    protected OperationOptions getSearchOptions(SearchFilter settings, ObjectClass oClass)
    {
        OperationOptionsBuilder builder = new OperationOptionsBuilder();
        // configure paging settings
        if (settings instanceof PagedSearchFilter)
        {
            PagedSearchFilter filter = (PagedSearchFilter) settings;
            // Each paging value is passed only when set, leaving the connector's own defaults for
            // the rest.
            if (filter.getPagedResultCookie() != null)
            {
                builder.setPagedResultsCookie(filter.getPagedResultCookie());
            }
            if (filter.getPageOffset() != null)
            {
                builder.setPagedResultsOffset(filter.getPageOffset());
            }
            if (filter.getPageSize() != null)
            {
                builder.setPageSize(filter.getPageSize());
            }
        }

        // set what attributes to return. if nothing is given then return the mapped attributes.
        Set<String> attrsToGet = (settings != null) ? settings.getAttributesToGet() : null;
        // Null or empty attributes-to-get fall back to the mapped attributes of the object class.
        if (attrsToGet == null || attrsToGet.size() == 0) {
            builder.setAttributesToGet(getMappings(oClass));
        } else {
            builder.setAttributesToGet(attrsToGet);
        }

        // set generic options that the consumer may wish to set.
        if (settings != null && settings.getSearchOptions() != null && settings.getSearchOptions().size() > 0)
        {
            // Generic options are applied last, after the paging and attribute settings.
            for (Map.Entry<String,Object> entry : settings.getSearchOptions().entrySet())
            {
                builder.setOption(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    private SearchResult doSearch(Filter searchFilter, ObjectClass oClass, ToListResultsHandler handler, OperationOptions searchOptions) throws UserAccountException
    {
        // do the search
        try
        {
            return realConnection.search(oClass,
                    searchFilter, handler, searchOptions);
        }
        catch (ConnectorException e)
        {
            throw new UserAccountException(e.getMessage());
        }
        catch (Throwable e)
        {
            throw new UserAccountException(e.getMessage());
        }
    }

    /**
     * Copies the pagination information of the search result into the settings
     * when a paged search was done.
     *
     * @param results the result of the search
     * @param settings the settings
     */
    private void processPaginationSettings(SearchResult results, SearchFilter settings) {
        // A null search result or an unpaged filter leaves the settings untouched.
        if (results != null && settings instanceof PagedSearchFilter) {
            PagedSearchFilter pagedSearch = (PagedSearchFilter) settings;
            pagedSearch.setPagedResultCookie(results.getPagedResultsCookie());
            pagedSearch.setRemainingResults(results.getRemainingPagedResults());
            pagedSearch.setAllResultsReturned(results.isAllResultsReturned());
        }
    }

    /**
     * Convert a list of connector objects into {@link UserAccount} based on the attribute
     * mappings of this userstore.
     *
     * @param connObjects list of connector object to map to {@link UserAccount}
     * @return a List of {@link UserAccount}
     */
    protected List<UserAccount> toAccounts(List<ConnectorObject> connObjects)
    {
        List<UserAccount> accounts = new LinkedList<UserAccount>();
        for (ConnectorObject connObject : connObjects)
        {
            accounts.add(toAccount(connObject));
        }
        return accounts;
    }

    /**
     * Convert a connector object into a {@link UserAccount} based on the
     * attribute mappings of this userstore.
     *
     * @param connObject connector object to map to {@link UserAccount}
     * @return {@link UserAccount}
     */
    protected UserAccount toAccount(ConnectorObject connObject) {
        return (UserAccount)ObjectMapper.map(connObject, storeConfig.getAttributeMapping());
    }

    /**
     * Convert a list of connector objects into {@link UserRole} based on the attribute
     * mappings of this userstore.
     *
     * @param connObjects list of connector object to map to {@link UserRole}
     * @return a List of {@link UserRole}
     */
    private List<UserRole> toRoles(List<ConnectorObject> connObjects) {
        List<UserRole> roles = new LinkedList<UserRole>();
        for (ConnectorObject connObject : connObjects)
        {
            roles.add(toRole(connObject));
        }
        return roles;
    }

    /**
     * Convert a connector object into a {@link UserRole} based on the
     * attribute mappings of this userstore.
     *
     * @param connObject connector object to map to {@link UserRole}
     * @return {@link UserRole}
     */
    private UserRole toRole(ConnectorObject connObject) {
        return (UserRole)ObjectMapper.map(connObject, storeConfig.getAttributeMapping());
    }

    /**
     * @see ReadUserStore#test()
     */
    @Override
    public void test() throws UserStoreServiceException
    {
        try
        {
            realConnection.test();
        } catch (ConnectorException e)
        {
            throw new UserStoreServiceException(e.getMessage());
        }
    }

    /**
     * @see UserStore#getUserStoreName()
     */
    @Override
    public String getUserStoreName()
    {
        return storeConfig.getUserStoreName();
    }

    /**
     * @see UserStore#getUserStoreConfig()
     */
    @Override
    public UserStoreConfig getUserStoreConfig()
    {
        return storeConfig;
    }

    /**
     * Checks if connector was disabled in the configuration service.
     * 
     */
    @Override
    public boolean isDisabled()
    {
        return isDisabled;
    }
    
    /**
     * Collects every object. Returning true from handle keeps the search going until the connector
     * has delivered all results. handleResult does nothing because the SearchResult is taken from
     * the return value of search.
     */
    static class ToListResultsHandler implements SearchResultsHandler
    {
        private final List<ConnectorObject> connectorObjects;

        public ToListResultsHandler()
        {
            this.connectorObjects = new ArrayList<ConnectorObject>();
        }

        public boolean handle(ConnectorObject object)
        {
            connectorObjects.add(object);
            return true;
        }

        public List<ConnectorObject> getObjects()
        {
            return connectorObjects;
        }

        public void handleResult(SearchResult result) {
        }
    }

    @Override
    public String getLogonIdentifier() {
        return getUserStoreConfig().getLogonIdentifier();
    }
    
    /**
     * @return the id of this read-only user store.
     */
    @Override
    public String getId()
    {
        return storeInternalId;
    }

    /**
     * Returns the user store configuration property of the
     * given name if it exists.
     * @param name
     *         name of the parameter
     * @return a configuration property
     */
    protected Object getConfigurationProperty(String name)
    {
        // Returns null when no property of that name is configured.
        ConfigProperty configProperty = getUserStoreConfig().getConfigProps().get(name);
        if (configProperty != null) {
            return configProperty.getValue();
        }
        return null;
    }

    private boolean isDatabaseTableConnector() {
        ConnectorIdentifier identifier = storeConfig.getIdentifier();
        // The bundle name is compared ignoring case, and the identifier must be non-null.
        if (identifier.getBundleName().equalsIgnoreCase("com.adobe.amp.connector-databasetable"))
            return true;
        return false;
    }
}
