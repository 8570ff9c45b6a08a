/*
 * Holds the settings the Redis connector runs with. Connection values pass straight through to a
 * RedisClientConfig, while the key prefixes and hash field names for users and roles have
 * defaults. The framework fills it through the setters and then calls validate, which rejects
 * blank or out-of-range values and normalizes both prefixes. Other code uses it to build Redis
 * keys, format messages and reach the shared RedisService, which exists only after createClient
 * has run, while the lockout threshold and duration are read from the security service on each
 * call.
 */
package com.adobe.aap.userstore.bundles.redis;

import com.adobe.amp.security.ServiceHolder;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.redis.RedisService;

import org.identityconnectors.common.StringUtil;
import org.identityconnectors.framework.common.exceptions.ConfigurationException;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.spi.AbstractConfiguration;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.ConfigurationProperty;

/**
 * Extends the {@link AbstractConfiguration} class to provide all the necessary
 * parameters to initialize the Redis Connector. At runtime, the framework
 * initializes this class and calls its {@link RedisConfiguration#validate()} method
 * to validate the configuration.
 *
 */
public class RedisConfiguration extends AbstractConfiguration {

    private Configuration config;
    /**
     * Host, port, password, pool file, database, timeout and client name are kept only here; their
     * accessors read and write through this object.
     */
    private RedisClientConfig clientConfig = new RedisClientConfig();
    /**
     * Stays null until createClient runs.
     */
    private RedisService redisConnection;

    private String userKeyPrefix = "user:";
    private String roleKeyPrefix = "role:";
    private String passwordKey = "password";
    private String enableKey="enabled";
    private String createdAt = "createdat";
    private String lastLoggedInAt = "lastloggedinat";
    private String accountRoleKeyAttribute = "roles";
    private String roleAccountKeyAttribute = "users";

    /**
     * Hash field names for the failed-login count and the unlock epoch, read and written during
     * authentication.
     */
    private String loginAttemptsAttribute= "invalidlogincount";
    private String lockoutTimeAttribute="unlocktime";

    private String userIndexKeyPrefix = "user:index:";
    private String[] indexedAttributes = {"email"};
    private String useridIndexAttribute = "user:index:id";

    public Configuration getConfig() {
        return this.config;
    }

    @Override
    public void validate() {
        checkNotBlank(clientConfig.getHost(), "host.notBlank");
        if (clientConfig.getPort()<0 || clientConfig.getPort() >65535) {
            failValidation("port.legalValue");
        }
        checkNotBlank(userKeyPrefix, "userKeyPrefix.notBlank");
        // A prefix without a trailing dot gets one, so the default user: becomes user:. and
        // accounts becomes accounts.
        if (!userKeyPrefix.endsWith(".")) {
            userKeyPrefix += ".";
        }
        checkNotBlank(roleKeyPrefix, "roleKeyPrefix.notBlank");
        if (!roleKeyPrefix.endsWith(".")) {
            roleKeyPrefix += ".";
        }
        checkNotBlank(passwordKey, "passwordKey.notBlank");
        checkNotBlank(accountRoleKeyAttribute, "accountRoleKeySuffix.notBlank");
    }

    @ConfigurationProperty(order = 1, displayMessageKey = "host.display", helpMessageKey = "host.help", required = true)
    public String getHost() {
        return clientConfig.getHost();
    }

    public void setHost(String host) {
        clientConfig.setHost(host);
    }

    @ConfigurationProperty(order = 2, displayMessageKey = "port.display", helpMessageKey = "port.help")
    public int getPort() {
        return clientConfig.getPort();
    }

    public void setPort(int port) {
        clientConfig.setPort(port);
    }

    @ConfigurationProperty(order = 3, displayMessageKey = "password.display", helpMessageKey = "password.help", required = true)
    public String getPassword() {
        return clientConfig.getPassword();
    }

    public void setPassword(String password) {
        clientConfig.setPassword(password);
    }

    @ConfigurationProperty(order = 4, displayMessageKey = "userKeyPrefix.display", helpMessageKey = "userKeyPrefix.help")
    public String getUserKeyPrefix() {
        return userKeyPrefix;
    }

    public void setUserKeyPrefix(String userKeyPrefix) {
        this.userKeyPrefix = userKeyPrefix;
    }

    @ConfigurationProperty(order = 5, displayMessageKey = "roleKeyPrefix.display", helpMessageKey = "roleKeyPrefix.help")
    public String getRoleKeyPrefix() {
        return roleKeyPrefix;
    }

    public void setRoleKeyPrefix(String roleKeyPrefix) {
        this.roleKeyPrefix = roleKeyPrefix;
    }

    @ConfigurationProperty(order = 6, displayMessageKey = "poolConfigFilepath.display", helpMessageKey = "poolConfigFilepath.help")
    public String getPoolConfigFilepath() {
        return clientConfig.getPoolConfigFilepath();
    }

    public void setPoolConfigFilepath(String poolConfigFilePath) {
       clientConfig.setPoolConfigFilepath(poolConfigFilePath);
    }

    @ConfigurationProperty(order = 7, displayMessageKey = "database.display", helpMessageKey = "database.help")
    public int getDatabase() {
        return clientConfig.getDatabase();
    }

    public void setDatabase(int database) {
        clientConfig.setDatabase(database);
    }

    @ConfigurationProperty(order = 8, displayMessageKey = "database.display", helpMessageKey = "database.help")
    public int getTimeout() {
        return clientConfig.getTimeout();
    }

    public void setTimeout(int timeout) {
        clientConfig.setTimeout(timeout);
    }


    @ConfigurationProperty(order = 9, displayMessageKey = "database.display", helpMessageKey = "database.help")
    public String getClientName() {
        return clientConfig.getClientName();
    }

    public void setClientName(String clientName) {
        clientConfig.setClientName(clientName);
    }


    @ConfigurationProperty(order = 10, displayMessageKey = "passwordKey.display", helpMessageKey = "passwordKey.help")
    public String getPasswordKey() {
        return passwordKey;
    }

    public void setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
    }

    @ConfigurationProperty(order = 11, displayMessageKey = "accountRoleKeyAttribute.display", helpMessageKey = "accountRoleKeyAttribute.help")
    public String getAccountRoleKeyAttribute() {
        return accountRoleKeyAttribute;
    }

    public void setaccountRoleKeyAttribute(String accountRoleKeyAttribute) {
        this.accountRoleKeyAttribute = accountRoleKeyAttribute;
    }

    /**
     * Blank covers null, empty and whitespace-only values; the second argument is the message key
     * reported on failure.
     */
    private void checkNotBlank(String value, String string) {
        if (StringUtil.isBlank(value)) {
            failValidation(string);
        }
    }

    /**
     * Formats the message with no default text and throws ConfigurationException, which ends
     * validate at this check.
     */
    private void failValidation(String key, Object... args) {
        String message = getConnectorMessages().format(key, null, args);
        throw new ConfigurationException(message);
    }

    /**
     * Uses the name exactly as given, without the lowercasing that getHashKey applies; a class
     * other than ACCOUNT or GROUP gives null.
     */
    String getKey(ObjectClass oClass, String name) {
        if (ObjectClass.ACCOUNT.equals(oClass)) {
            return getUserKey(name);
        } else if (ObjectClass.GROUP.equals(oClass)) {
            return getRoleKey(name);
        }
        return null;
    }

    String getUserKey(String username) {
        return userKeyPrefix + username;
    }

    String getRoleKey(String roleName) {
        return roleKeyPrefix + roleName;
    }

    /**
     * When the key has no message, the key itself is returned as the default, so callers always
     * get a string.
     */
    public String getMessage(String key, Object... args) {
        return getConnectorMessages().format(key, key, args);
    }

    /**
     * Every class other than ACCOUNT, including null, maps to the role-side attribute.
     */
    public String getRelationKey(ObjectClass oClass) {
        if (ObjectClass.ACCOUNT.equals(oClass)) {
            return getAccountRoleKeyAttribute();
        } else {
            return getRoleAccountKeyAttribute();
        }
    }

    /**
     * As with getRelationKey, any class other than ACCOUNT gets the role prefix.
     */
    public String getKeyPrefix(ObjectClass oClass) {
        if (ObjectClass.ACCOUNT.equals(oClass)) {
            return getUserKeyPrefix();
        } else {
            return getRoleKeyPrefix();
        }
    }

    /**
     * Example: ACCOUNT with uid Alice and prefix user. gives user.alice, so names differing only
     * in case share one key; a null uid throws NullPointerException.
     */
    public String getHashKey(ObjectClass oClass, String uid) {
        return getKeyPrefix(oClass) + uid.toLowerCase();
    }


    @ConfigurationProperty(order = 12, displayMessageKey = "roleAccountKeyAttribute.display", helpMessageKey = "roleAccountKeyAttribute.help")
    public String getRoleAccountKeyAttribute() {
        return roleAccountKeyAttribute;
    }

    public void setRoleAccountKeyAttribute(String attribute) {
        this.roleAccountKeyAttribute = attribute;
    }

    public RedisClientConfig getClientConfig() {
        return this.clientConfig;
    }

    /**
     * Fetches the shared service on the first call and caches it, so later calls and getConnection
     * return the same instance.
     */
    public RedisService createClient() throws Exception {
        if (this.redisConnection == null) {
            this.redisConnection = ServiceHolder.getRedisService();
        }
        return this.redisConnection;
    }


    /**
     * Returns null until createClient has been called, so authentication and lookups must run
     * after it.
     */
    public RedisService getConnection() {
        return this.redisConnection;
    }

    public String getEnableKey() {
        return enableKey;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLastLoggedInAt() {
        return lastLoggedInAt;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this configuration; by
     * default only email is indexed.
     */
    public String[] getIndexedAttributes() {
        return indexedAttributes;
    }

    public void setIndexedAttributes(String[] indexedAttributes) {
        this.indexedAttributes = indexedAttributes;
    }

    public String getUserIndexKeyPrefix() {
        return userIndexKeyPrefix;
    }

    public void setUserIndexKeyPrefix(String userIndexKeyPrefix) {
        this.userIndexKeyPrefix = userIndexKeyPrefix;
    }

    public String getUseridIndexAttribute() {
        return useridIndexAttribute;
    }

    public void setUseridIndexAttribute(String useridIndexAttribute) {
        this.useridIndexAttribute = useridIndexAttribute;
    }

    public String getLoginAttemptsAttribute() {
        return loginAttemptsAttribute;
    }

    public void setLoginAttemptsAttribute(String loginAttemptsAttribute) {
        this.loginAttemptsAttribute = loginAttemptsAttribute;
    }

    /**
     * Read from the shared security configuration on every call rather than cached; zero or less
     * turns off failed-attempt counting during authentication.
     */
    public int getInvalidLoginAttempts() {
        return ServiceHolder.getSecurityService()
            .getSecurityConfig()
            .getInvalidLoginAttempts();
    }

    /**
     * Also read on every call; the lockout code treats it as seconds, multiplying by 1000 for the
     * message, and zero or less disables timed lockout.
     */
    public int getAccountLockoutDuration() {
        return ServiceHolder.getSecurityService()
            .getSecurityConfig()
            .getAccountLockoutDuration();
    }

    public String getLockoutTimeAttribute() {
        return lockoutTimeAttribute;
    }

    public void setLockoutTimeAttribute(String lockoutTimeAttribute) {
        this.lockoutTimeAttribute = lockoutTimeAttribute;
    }


}
