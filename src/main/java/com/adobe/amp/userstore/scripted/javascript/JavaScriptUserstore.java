/*
 * Implements read-only user store operations by calling named JavaScript functions through a
 * script service. At init the script comes from the full-script setting or, when that is blank,
 * from per-operation bodies wrapped into functions. It is compiled under a key built from the
 * organization and store id, with the configured constants bound in engine scope. Each operation
 * then invokes the matching function under that key in an admin context, and a function the script
 * does not define yields null. Reset runs the script's end hook and then recompiles from the
 * current config.
 */
package com.adobe.amp.userstore.scripted.javascript;

import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.scripting.ScriptExecutionContext;
import com.adobe.amp.spi.scripting.ScriptKey;
import com.adobe.amp.spi.scripting.ScriptReturnType;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.userstore.CustomReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.SearchFilter;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;
import com.adobe.amp.userstore.scripted.ConfigMapper;
import com.adobe.amp.userstore.scripted.ScriptConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaScriptUserstore extends CustomReadOnlyUserStore {

    /**
     * Function names looked up in the compiled script; in the operations map they are also the
     * keys whose bodies are wrapped into functions of these names.
     */
    private static final String ON_STORE_END = "onstoreend";
    private static final String ON_STORE_START = "onstorestart";
    private static final String TEST = "test";
    private static final String GET_ROLE_MEMBERS = "getRoleMembers";
    private static final String GET_USER_ROLES = "getUserRoles";
    private static final String GET_USER = "getUser";
    private static final String SEARCH_ROLES = "searchRoles";
    private static final String SEARCH_USERS = "searchUsers";
    private static final String AUTHENTICATE = "auth";
    private static final Logger LOGGER = LogManager.getLogger();


    private ScriptConfiguration scriptConfig;
    /**
     * Parameter lists written into generated function headers, keyed by the exact function name
     * and filled once in the static block.
     */
    private static Map<String, String> functionArgs = new HashMap<>();
    private static final Object[] EMPTY_ARGS = new Object[0];

    private ScriptService scriptService;
    private ScriptExecutionContext execContext = new ScriptExecutionContext();
    /**
     * Identifies the compiled script by store type, organization and store id; init compiles under
     * this key and every invoke calls under it.
     */
    private final ScriptKey scriptKey;
    /**
     * Describes the expected result as a List of UserAccount; rolesReturnType does the same for
     * UserRole.
     */
    private static final ScriptReturnType accountsReturnType = new ScriptReturnType(List.class, UserAccount.class);
    private static final ScriptReturnType rolesReturnType = new ScriptReturnType(List.class, UserRole.class);

    static {
        functionArgs.put(AUTHENTICATE, "username, password");
        functionArgs.put(SEARCH_USERS, "searchSettings");
        functionArgs.put(SEARCH_ROLES, "searchSettings");
        functionArgs.put(GET_USER, "username, needroles");
        functionArgs.put(GET_USER_ROLES, "username");
        functionArgs.put(GET_ROLE_MEMBERS, "roleId");
        functionArgs.put(ON_STORE_START, "");
        functionArgs.put(ON_STORE_END, "");
        functionArgs.put(TEST, "");
    }

    public JavaScriptUserstore(UserStoreConfig storeConfig, String storeId, ScriptService scriptService) {
        this.scriptService = scriptService;
        // Goes through the overridden setter, which also derives the scriptConfig that init needs.
        setUserStoreConfig(storeConfig);
        setUserStoreId(storeId);
        scriptKey = new ScriptKey(ScriptKey.ScriptType.USERSTORE, storeConfig.getOrganization(), storeId);
        execContext.setContext(ScriptExecutionContext.Context.ADMIN);
        execContext.setOrganization(storeConfig.getOrganization());
    }

    @Override
    public List<UserAccount> searchUsers(SearchFilter settings) throws UserStoreServiceException {
        return invoke(accountsReturnType, SEARCH_USERS, settings);
    }

    @Override
    public UserAccount getUser(String userName) throws UserStoreServiceException {
        return (UserAccount) invoke(UserAccount.class, GET_USER, userName, false);
    }

    @Override
    public UserAccount getUser(String userName, boolean getRoles) throws UserStoreServiceException {
        return (UserAccount) invoke(UserAccount.class, GET_USER, userName, getRoles);
    }

    @Override
    public List<UserRole> getUserRoles(String userName) throws UserStoreServiceException {
        return invoke(rolesReturnType, GET_USER_ROLES, userName);
    }

    @Override
    public String AuthenticateUser(String userName, String password) throws UserStoreServiceException {
        // Only a true result returns the user name; false, or null from a script that has no auth
        // function, returns null.
        Boolean result = (Boolean) invoke(Boolean.class, AUTHENTICATE, userName, password);
        if (result != null && result) {
            return userName;
        } else {
            return null;
        }
    }

    @Override
    public List<UserRole> searchRoles(SearchFilter settings) throws UserAccountException, UserStoreServiceException {
        return invoke(rolesReturnType, SEARCH_ROLES, settings);
    }

    @Override
    public List<UserAccount> getRoleUsers(String userName) throws UserAccountException, UserStoreServiceException {
        return invoke(accountsReturnType, GET_ROLE_MEMBERS, userName);
    }

    @Override
    public void test() throws UserStoreServiceException {
        // The cast selects the Class overload, because a bare null would be ambiguous between the
        // two invoke methods.
        invoke((Class<?>) null, TEST, EMPTY_ARGS);
    }


    public void onStoreStop() throws UserStoreServiceException {
        // With no arguments the varargs array is empty, as EMPTY_ARGS is for test.
        invoke((Class<?>) null, ON_STORE_END);
    }

    /**
     * A missing script function is logged at debug level and returns null, so callers get null
     * instead of an error. A ScriptException is logged as an error and rethrown wrapped in
     * UserStoreServiceException. The cast to T is unchecked.
     */
    protected <T> T invoke(Class<?> returnType, String method, Object... args) throws UserStoreServiceException {

        try {
            return (T) scriptService.invokeFunction(scriptKey, execContext, returnType, method, args);
        } catch (NoSuchMethodException e) {
            LOGGER.debug(DebugMarkers.RUNTIME, e.getMessage(), e);
            return null;
        } catch (ScriptException e) {
            LOGGER.error(DebugMarkers.RUNTIME, e.getMessage(), e);
            throw new UserStoreServiceException(e);
        }
    }


    /**
     * Same handling as the Class overload, used where the result is a typed list.
     */
    protected <T> T invoke(ScriptReturnType returnType, String method, Object... args) throws UserStoreServiceException {

        try {
            return scriptService.invokeFunction(scriptKey, execContext, returnType, method, args);
        } catch (NoSuchMethodException e) {
            LOGGER.debug(DebugMarkers.RUNTIME, e.getMessage(), e);
            return null;
        } catch (ScriptException e) {
            LOGGER.error(DebugMarkers.RUNTIME, e.getMessage(), e);
            throw new UserStoreServiceException(e);
        }
    }


    @Override
    public void init() throws Exception {
        Bindings bindings = new SimpleBindings();
        String fullScript = scriptConfig.getFullScript();
        // A blank full script, including one made only of whitespace, counts as absent; only then
        // are the operations combined, and only if there are any.
        if ((fullScript == null || fullScript.trim().isEmpty())
                && scriptConfig.getOperations() != null
                && scriptConfig.getOperations().size() > 0) {
            fullScript = combineAllOperations();
        }

        if (fullScript == null || fullScript.trim().isEmpty()) {
            // Thrown when neither setting yields script text, so the store cannot start without a
            // script.
            throw new IllegalStateException("No Script is Provided");
        } else {
            scriptService.compileScript(scriptKey, fullScript, getScriptContext(scriptConfig));
        }
    }


    /**
     * Builds one script from the operations map in two passes. First, onstorestart bodies, matched
     * in any letter case, go in as top-level code; then every other entry becomes a function named
     * by its key. For example {getUser: "return u;"} becomes a getUser(username, needroles)
     * function around that body. Entries follow the map's iteration order.
     */
    protected String combineAllOperations() {
        String lineSeparator = System.lineSeparator();
        StringBuilder generatedScript = new StringBuilder("// Auto Generated Script by ColdFusion API Manager");
        generatedScript.append(lineSeparator).append(lineSeparator);
        scriptConfig.getOperations().forEach((method, script) -> {
            if (method.equalsIgnoreCase(ON_STORE_START)) {
                generatedScript.append((String) script).append(lineSeparator).append(lineSeparator);
            }
        });
        scriptConfig.getOperations().forEach((method, script) -> {
            if (!method.equalsIgnoreCase(ON_STORE_START)) {
                // The parameter lookup is case-sensitive, so an unknown name, or a key not spelled
                // exactly as in functionArgs, gets an empty parameter list.
                generatedScript.append("function ").append(method).append("(").append(functionArgs.getOrDefault(method, "")).append("){").append(lineSeparator).append(script).append(lineSeparator).append("}").append(lineSeparator).append(lineSeparator);
            }
        });
        // The whole generated script, including all operation bodies, is written to the info log.
        LOGGER.info("Auto Generated script: \n\n" + generatedScript.toString());
        return generatedScript.toString();
    }

    protected ScriptContext getScriptContext(ScriptConfiguration scriptConfig) {
        ScriptContext context = new SimpleScriptContext();
        Bindings bindings = new SimpleBindings();
        if (scriptConfig.getConstants() != null) {
            bindings.putAll(scriptConfig.getConstants());
        }
        // Constants become engine-scope bindings; Scopes.ENGINE_SCOPE has the same value as
        // ScriptContext.ENGINE_SCOPE, which SimpleScriptContext accepts.
        context.setBindings(bindings, Scopes.ENGINE_SCOPE);
        return context;
    }

    @Override
    public void setUserStoreConfig(UserStoreConfig userStoreConfig) {
        super.setUserStoreConfig(userStoreConfig);
        // Rebuilt on every config change, so a later init or reset compiles the new script
        // settings.
        scriptConfig = ConfigMapper.getScriptConfiguration(getUserStoreConfig());
    }

    @Override
    public void reset() throws Exception {
        // The end hook runs against the currently compiled script before init replaces it; a
        // script without onstoreend is skipped quietly.
        onStoreStop();
        init();
    }

    @Override
    public ConnectorIdentifier getConnectorIdentifier() {
        return null;
    }

    @Override
    public UserStoreConfigTemplate getConfigTemplate() {
        return null;
    }
}
