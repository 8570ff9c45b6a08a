/*
 * Exposes a read-only user store whose operations all run in a JavaScript store created at init
 * from this store's config, id and script service. Each lookup, search, authentication and test
 * call is forwarded unchanged to that delegate, so init must run before any of them. It also
 * reports a fixed connector identity and a config template that lists the four script settings
 * with no default values.
 */
package com.adobe.amp.userstore.scripted;

import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.CustomReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.SearchFilter;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;
import com.adobe.amp.userstore.impl.ConfigPropertyImpl;
import com.adobe.amp.userstore.impl.UserStoreConfigImpl;
import com.adobe.amp.userstore.impl.UserStoreConfigTemplateImpl;
import com.adobe.amp.userstore.scripted.javascript.JavaScriptUserstore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptBackedUserStore extends CustomReadOnlyUserStore {

    /**
     * Handed to the JavaScript store at init; the delegate compiles and runs its script through
     * this service.
     */
    private ScriptService scriptService;

    /**
     * Null until init runs; every forwarding method below dereferences it.
     */
    private CustomReadOnlyUserStore scriptedStore;

    @Override
    public void init() throws Exception {
        scriptedStore = new JavaScriptUserstore(getUserStoreConfig(), getId(), scriptService);
        scriptedStore.init();
    }

    @Override
    public void reset() throws Exception {
        // The current config is pushed first so the delegate re-reads its script settings before
        // it stops and recompiles.
        scriptedStore.setUserStoreConfig(getUserStoreConfig());
        scriptedStore.reset();
    }

    @Override
    public List<UserAccount> searchUsers(SearchFilter settings) throws UserAccountException {
        return scriptedStore.searchUsers(settings);
    }

    @Override
    public UserAccount getUser(String userName) throws UserAccountException {
        // Roles are not fetched in this single-argument form.
        return getUser(userName, false);
    }

    @Override
    public UserAccount getUser(String uniqueId, boolean getRoles) throws UserAccountException {
        return scriptedStore.getUser(uniqueId, getRoles);
    }

    @Override
    public List<UserRole> getUserRoles(String userAccount) throws UserAccountException {
        return scriptedStore.getUserRoles(userAccount);
    }

    @Override
    public String AuthenticateUser(String userName, String password) throws UserAccountException, UserStoreServiceException {
        return scriptedStore.AuthenticateUser(userName, password);
    }

    @Override
    public List<UserRole> searchRoles(SearchFilter settings) throws UserAccountException {
        return scriptedStore.searchRoles(settings);
    }

    @Override
    public List<UserRole> searchRolesByName(SearchFilter settings) throws UserAccountException {
        return scriptedStore.searchRolesByName(settings);
    }

    @Override
    public List<UserAccount> getRoleUsers(String uniqueId) throws UserAccountException {
        return scriptedStore.getRoleUsers(uniqueId);
    }

    @Override
    public void test() throws UserStoreServiceException {
        scriptedStore.test();
    }

    @Override
    public ConnectorIdentifier getConnectorIdentifier() {
        // Fixed identifier; getConfigTemplate uses it for both the template and its default
        // config.
        ConnectorIdentifier identifier = new ConnectorIdentifier("com.adobe.amp.connector-scripted-js", "1.0.0.0", "ScriptedConnector");
        identifier.setDisplayString("Java Script Connector");
        return identifier;
    }

    @Override
    public UserStoreConfigTemplate getConfigTemplate() {
        UserStoreConfigTemplateImpl template = new UserStoreConfigTemplateImpl(getConnectorIdentifier());
        UserStoreConfigImpl defaultConfig = new UserStoreConfigImpl(getConnectorIdentifier());

        // Keys must match the names ConfigMapper reads (fullscript, operations, constants,
        // modules). Each starts with a null value, and its declared class records the expected
        // type: a string script, maps for operations and constants, and a list of modules.
        Map<String, ConfigProperty> configProps = new HashMap<>();
        configProps.put("fullscript", new ConfigPropertyImpl("fullscript", null, String.class));
        configProps.put("operations", new ConfigPropertyImpl("operations", null, Map.class));
        configProps.put("constants", new ConfigPropertyImpl("constants", null, Map.class));
        configProps.put("modules", new ConfigPropertyImpl("modules", null, List.class));

        defaultConfig.setConfigProps(configProps);
        template.setDefaultConfig(defaultConfig);
        return template;
    }
}
