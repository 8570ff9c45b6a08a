/*
 * Keeps portal accounts in a read-write connector store, saving each account's name as
 * "internal:", "external:" or "federated:" plus the lowercased user name. The prefix depends on
 * whether the logon identifier in the name resolves to a configured user store, to a SAML identity
 * provider, or to neither. Lookups, updates, deletes, role queries and status changes map the
 * caller's name through getUserName before delegating, and toAccount strips the prefix back off.
 * Password reset codes are hashed into a Redis key that expires, and the same key is written to
 * the account's resetcode attribute so resetPassword can check that both still agree. Tryout API
 * keys and client secrets are stored encrypted and decrypted on read; the client id is stored as
 * plain text.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.security.util.SecurityUtils;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.Encryptor;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.federation.FederationProviderSevice;
import com.adobe.amp.spi.userstore.model.ExternalPortalAccount;
import com.adobe.amp.spi.userstore.model.ExternalUserName;
import com.adobe.amp.spi.userstore.model.PagedSearchFilter;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;

import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.exceptions.ConnectorSecurityException;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;
import org.identityconnectors.framework.common.objects.filter.FilterBuilder;

/**
 * Implementation class for {@link PortalUserStore}
 * 
 * 
 */
public class PortalUserStoreImpl extends ReadWriteUserStoreImpl implements PortalUserStore {

    /**
     * Reset codes are hashed with this algorithm before being used as a Redis key suffix, so the
     * key itself never holds the raw code.
     */
    private static final String SHA_256 = "SHA-256";
    /**
     * When a connector object carries this attribute, toAccount builds an ExternalPortalAccount
     * instead of a plain PortalUserAccount.
     */
    private static final String EXTERNAL_ID = "externalId";

    /**
     * Storage prefixes: every Name written by this class is one of these followed by the
     * lowercased user name, and removeIdentifier strips whichever one leads.
     */
    public static final String INTERNAL = "internal:";
    public static final String EXTERNAL = "external:";
    public static final String FEDERATED = "federated:";

    /**
     * Supplies the security config (encryptor, reset timeout, key migration flag), the default
     * admin name, user store and SAML provider lookups, and app key generation.
     */
    protected SecurityService securityService;
    /**
     * Set after construction through setRedisClient; getAllUsers and every reset-code path
     * dereference it, so it must be set before those are called.
     */
    private RedisService redisClient;

    /**
     * A reset code's Redis key is this prefix plus the SHA-256 hash of the code, and that full key
     * is also the value kept in the account's resetcode attribute.
     */
    private static final String RESET_CODE_KEY = RedisKeyRegistry.getRedisPrefix("resetPassword");
    private static final String TRY_OUT_API_KEY_ATTRIBUTE = "tryoutapikey";
    private static final String TRY_OUT_CLIENTID_ATTRIBUTE = "tryoutclientid";
    private static final String TRY_OUT_CLIENTSECRET_ATTRIBUTE = "tryoutclientsecret";
    private static final String API_VISIBILITY = "visibility";
    private static final String RESET_CODE = "resetcode";
    private static final Logger log = LogManager.getLogger(PortalUserStoreImpl.class.getName());

    /*
     * (non-Javadoc)
     * 
     * @see com.adobe.amp.userstore.impl.ReadWriteUserStoreImpl#ReadWriteUserStoreImpl(java.lang.String,
     * com.adobe.amp.spi.userstore.UserStoreConfig, org.identityconnectors.framework.api.ConnectorFacade)
     */
    public PortalUserStoreImpl(final String storeName, final UserStoreConfig config,
            final ConnectorFacade facade, final SecurityService service) {
        super(storeName, config, facade);
        this.securityService = service;
    }

    @Override
    public void setRedisClient(final RedisService client) {
        this.redisClient = client;
    }

    @Override
    public RedisService getRedisService() {
        return this.redisClient;
    }

    /**
     * Passed as the expiry to setHashWithExpiry, so a reset code's Redis entry lasts as long as
     * the configured reset-code timeout.
     */
    public int getResetCodeLifeTime() {
        return this.securityService.getSecurityConfig().getPasswordResetCodeTimeout();
    }

    /**
     * Reuses the superclass attributes but swaps the Name for its prefixed form; visibility is
     * added only for portal accounts whose visibility string is not blank.
     */
    @Override
    protected Set<Attribute> getAttributesForAdd(UserAccount userAccount) {
        final Set<Attribute> attributes = super.getAttributesForAdd(userAccount);
        // Drops any Name equal to the raw user name so that only the prefixed Name added below is
        // sent to the connector.
        attributes.remove(new Name(userAccount.getUserName()));
        final String logonIdentifier = ExternalUserName.getLogonIdentifier(userAccount
                .getUserName());
        if (logonIdentifier != null) {
            // Tri-state answer: TRUE means a user store owns the identifier, FALSE a SAML
            // provider, and null neither, which falls through to the internal prefix.
            final Boolean val = this.isFederatedOrUserStore(logonIdentifier);
            if (val != null) {
                if (val) {
                    // Only user-store-backed accounts keep their unique id in externalId, which
                    // getExternalUser later uses to fetch the account from the owning store;
                    // federated accounts get no such attribute.
                    attributes.add(AttributeBuilder.build(EXTERNAL_ID, userAccount.getUniqueId()));
                    attributes.add(new Name(EXTERNAL + userAccount.getUserName().toLowerCase()));
                } else {
                    attributes.add(new Name(FEDERATED + userAccount.getUserName().toLowerCase()));
                }

            } else {
                attributes.add(new Name(INTERNAL + userAccount.getUserName().toLowerCase()));
            }
        } else {
            attributes.add(new Name(INTERNAL + userAccount.getUserName().toLowerCase()));
        }

        if (userAccount instanceof PortalUserAccount) {
            final String visibility = ((PortalUserAccount) userAccount).getVisibilityString();
            if (visibility != null && visibility.trim().length() > 0) {
                attributes.add(AttributeBuilder.build(API_VISIBILITY, visibility));
            }
        }

        return attributes;
    }

    /**
     * Returns null for a null object; otherwise it picks the account type from the externalId
     * attribute, maps the attributes, decrypts the tryout secrets, then strips the storage prefix
     * and lowercases the user name.
     */
    @Override
    protected PortalUserAccount toAccount(ConnectorObject connObj) {
        PortalUserAccount o = null;

        if (connObj != null) {
            final Attribute idAttribute = connObj.getAttributeByName(EXTERNAL_ID);
            if (idAttribute != null) {
                final ExternalPortalAccount account = new ExternalPortalAccount();
                account.setExternalId(ObjectMapper.getValue(idAttribute));
                o = account;
            } else {
                o = new PortalUserAccount();
            }

            ObjectMapper.map(connObj, this.getAttributeMapping(), o);
            // The API key and client secret are read through the encryptor, while the client id is
            // read as stored, matching updateTryoutClientId, which writes it without encryption.
            o.setTryOutApiKey(this.getEncryptedAttribute(connObj, TRY_OUT_API_KEY_ATTRIBUTE));
            o.setTryOutClientId(ObjectMapper.getValue(connObj, TRY_OUT_CLIENTID_ATTRIBUTE));
            o.setTryOutClientSecret(this.getEncryptedAttribute(connObj, TRY_OUT_CLIENTSECRET_ATTRIBUTE));
            o.setVisibilityFromString(ObjectMapper.getValue(connObj, API_VISIBILITY));

            // Removes the storage prefix from both the user name and the unique id, so callers see
            // "alice" rather than "internal:alice".
            this.removeIdentifiers(o);
            o.setUserName(o.getUserName().toLowerCase());
        }
        return o;
    }

    /**
     * Returns the decrypted value of the named attribute, or null when the object does not carry
     * it, without calling the encryptor.
     */
    private String getEncryptedAttribute(final ConnectorObject connObj, final String attribute) {
        final String tryoutKey = ObjectMapper.getValue(connObj, attribute);

        if (tryoutKey != null) {
            final Encryptor encryptor = this.securityService.getSecurityConfig().getEncryptor();
            return encryptor.decrypt(tryoutKey);
        }

        return null;
    }

    private void removeIdentifiers(final UserAccount userAccount) {
        userAccount.setUserName(this.removeIdentifier(userAccount.getUserName()));
        userAccount.setUniqueId(this.removeIdentifier(userAccount.getUniqueId()));
    }

    /**
     * Strips at most one leading prefix, checked in the order internal, external, federated; null
     * and unprefixed names are returned unchanged. For example, "external:corp\bob" becomes
     * "corp\bob".
     */
    private String removeIdentifier(String userName) {
        if (userName != null) {
            if (userName.startsWith(INTERNAL)) {
                userName = userName.replaceFirst(INTERNAL, "");
            } else if (userName.startsWith(EXTERNAL)) {
                userName = userName.replaceFirst(EXTERNAL, "");
            } else if (userName.startsWith(FEDERATED)) {
                userName = userName.replaceFirst(FEDERATED, "");
            }
        }
        return userName;
    }

    @Override
    public List<UserRole> getUserRoles(String userName) throws UserAccountException {
        // Roles are stored against the prefixed name, so the caller's plain name is mapped first.
        userName = this.getUserName(userName);
        return super.getUserRoles(userName);
    }

    /**
     * Works only for internal accounts, since it authenticates with the "internal:" name. A wrong
     * old password becomes the oldpasswdincorrect message, other security failures become
     * UserAccountException, and any other connector failure becomes UserStoreServiceException. The
     * more specific catches come first, so each failure reaches its own branch.
     */
    @Override
    public boolean changePassword(final String userName, final String oldPassword,
            final String newPassword) throws UserAccountException, UserStoreServiceException {
        Uid userId;

        try {
            // We authenticate first then we change the password.
            userId = this.realConnection.authenticate(ObjectClass.ACCOUNT,
                    this.getInternalUserName(userName.toLowerCase()),
                    new GuardedString(oldPassword.toCharArray()),
                    this.getOperationOptions(ObjectClass.ACCOUNT));
        } catch (final InvalidCredentialException e) {
            throw new UserAccountException(Messages.getString("PortalUserStoreImpl.oldpasswdincorrect")); //$NON-NLS-1$
        } catch (final ConnectorSecurityException e) {
            throw new UserAccountException(e.getMessage());
        } catch (final ConnectorException e) {
            throw new UserStoreServiceException(e.getMessage());
        }

        if (userId != null) {
            // The new password is set against the uid returned by authentication, not the name the
            // caller passed.
            return super.changePassword(userId.getUidValue(), newPassword);
        }

        return false;
    }

    @Override
    public boolean changePassword(final String userName, final String newPassword)
            throws UserAccountException {
        // Always targets the internal account, whatever logon identifier the name carries.
        return super.changePassword(this.getInternalUserName(userName.toLowerCase()), newPassword);
    }

    /**
     * Overwrites the password directly, without checking the old one; with unlock set, it also
     * writes "0" to the login-attempt and lockout-time attributes named in the connector
     * configuration. Connector failures become UserAccountException; otherwise it returns true.
     */
    @Override
    public boolean changePassword(final String userName, final String newPassword, final boolean unlock)
            throws UserAccountException {
        try {
            final Set<Attribute> attributes = new HashSet<Attribute>();
            final char[] newpwdChars = newPassword.toCharArray();
            attributes.add(AttributeBuilder.buildPassword(newpwdChars));
            if (unlock) {
                attributes.add(AttributeBuilder.build((String) this
                                .getConfigurationProperty("loginAttemptsAttribute"), "0"));
                attributes.add(AttributeBuilder.build((String) this
                                .getConfigurationProperty("lockoutTimeAttribute"), "0"));
            }
            this.realConnection.update(ObjectClass.ACCOUNT, new Uid(
                    this.getInternalUserName(userName.toLowerCase())), attributes,
                    this.getOperationOptions(ObjectClass.ACCOUNT));
        } catch (final ConnectorException e) {
            throw new UserAccountException(e.getMessage());
        }
        return true;
    }

    @Override
    public String AuthenticateUser(final String userName, final String password)
            throws UserAccountException, UserStoreServiceException {
        // Names that ExternalUserName treats as external are checked against their own store, and
        // all other names are checked against this store's internal accounts.
        if (ExternalUserName.isExternal(userName)) {
            return this.authenticateExternalUser(userName, password);
        } else {
            return this.authenticateInternalUser(userName, password);
        }
    }

    protected String authenticateInternalUser(final String userName, final String password)
            throws UserAccountException, UserStoreServiceException {
        final String uid = this.authenticate(this.getInternalUserName(userName), password, this.realConnection);
        // On success it returns the caller's name lowercased, not the connector uid; null means
        // authentication returned no uid.
        return uid != null ? userName.toLowerCase() : null;
    }

    /**
     * Splits the name into logon identifier and store-local name, then authenticates against that
     * store. It returns the caller's name unchanged on success and null on rejection or an
     * unsplittable name. It throws servererror when no store matches or the store is disabled.
     */
    protected String authenticateExternalUser(final String userName, final String password)
            throws UserAccountException, UserStoreServiceException {
        final String[] pair = ExternalUserName.getPair(userName);
        if (pair != null) {
            final ReadOnlyUserStore store = this.getUserStoreByLogonIdentifier(pair[0]);
            if (store != null && !store.isDisabled()) {
                final String uid = store.AuthenticateUser(pair[1], password);
                if (uid != null) {
                    return userName;
                }
            } else {
                throw new UserStoreServiceException(
                        Messages.getString("PortalUserStoreImpl.servererror")); //$NON-NLS-1$
            }
        }

        return null;
    }

    protected ReadOnlyUserStore getUserStoreByLogonIdentifier(final String logonId) {
        return this.securityService.getUserStoreByLogonIdentifier(logonId);
    }

    /**
     * Shared authentication step: security exceptions become UserAccountException, other connector
     * failures become UserStoreServiceException, and a null uid becomes null.
     */
    private String authenticate(final String userName, final String password,
            final ConnectorFacade connection) throws UserAccountException,
            UserStoreServiceException {
        Uid userId;
        try {
            userId = connection.authenticate(ObjectClass.ACCOUNT, userName,
                    new GuardedString(password.toCharArray()),
                    this.getOperationOptions(ObjectClass.ACCOUNT));
        } catch (final ConnectorSecurityException e) {
            throw new UserAccountException(e.getMessage());
        } catch (final ConnectorException e) {
            throw new UserStoreServiceException(e.getMessage());
        }
        if (userId != null) {
            return userId.getUidValue();
        }
        return null;
    }

    @Override
    public String updateUser(final UserAccount userAccount) throws UserAccountException {
        // Portal accounts whose non-null role list lacks "subscriber" lose their visibility, and
        // the default admin cannot drop the administrator role; a null role list leaves both
        // untouched.
        if (userAccount instanceof PortalUserAccount) {
            final List<String> roles = userAccount.getRoles();
            if (roles != null && !roles.contains("subscriber")) {
                ((PortalUserAccount) userAccount).setVisibilityFromString(null);
            }
            this.checkDefaultRootAdmin(userAccount.getUserName(), roles, true);
        }
        return super.updateUser(userAccount);
    }

    /**
     * Matches the default admin name case-insensitively. A delete (update false) is always
     * refused, while an update is refused only when a non-null role list lacks "administrator".
     */
    protected void checkDefaultRootAdmin(final String userName, final List<String> roles,
            final boolean update) throws UserAccountException {
        if (userName.equalsIgnoreCase(this.securityService.getDefaultAdmin())) {
            if (!update) {
                throw new UserAccountException(MessageFormat.format(Messages
                        .getString("PortalUserStoreImpl.cannotdeletedefaultadmin"), userName)); //$NON-NLS-1$
            } else if (roles != null && !roles.contains("administrator")) {
                throw new UserAccountException(
                        MessageFormat
                                .format(Messages
                                                .getString("PortalUserStoreImpl.cannotdeletedefaultadminfromadminrole"),
                                        userName)); //$NON-NLS-1$
            }
        }
    }

    @Override
    protected void getAttributesForUpdate(final Set<Attribute> additions,
            final Set<Attribute> deletions, final Set<Attribute> updations,
            final UserAccount storedAccount, final UserAccount userAccount) {
        // Visibility is compared only when the incoming value is non-null: a blank value becomes
        // null so doDiff treats it as a removal, and a null value leaves the stored visibility as
        // it is.
        if (storedAccount instanceof PortalUserAccount && userAccount instanceof PortalUserAccount) {
            final String stored = ((PortalUserAccount) storedAccount).getVisibilityString();
            String toUpdate = ((PortalUserAccount) userAccount).getVisibilityString();

            if (toUpdate != null) {
                if (toUpdate.trim().equals("")) {
                    toUpdate = null;
                }
                this.doDiff(stored, toUpdate, API_VISIBILITY, additions, deletions, updations);
            }
        }

        // Both the user name and the unique id of the caller's account object are overwritten with
        // the prefixed name before the superclass computes its diff.
        final String userName = this.getUserName(userAccount.getUserName());
        userAccount.setUserName(userName);
        userAccount.setUniqueId(userName);
        super.getAttributesForUpdate(additions, deletions, updations, storedAccount, userAccount);
    }

    /**
     * Uses the same rule as getAttributesForAdd, so reads hit the name that was written; for
     * example, "Alice" with no logon identifier maps to "internal:alice".
     */
    protected String getUserName(final String userName) {
        final String logonIdentifier = ExternalUserName.getLogonIdentifier(userName);
        if (logonIdentifier != null) {
            final Boolean val = this.isFederatedOrUserStore(logonIdentifier);
            if (val != null) {
                return val ? this.getExternalUserName(userName)
                        : this.getFederatedUserName(userName);
            }
        }

        return this.getInternalUserName(userName);
    }

    protected String getInternalUserName(final String userName) {
        return INTERNAL + userName.toLowerCase();
    }

    protected String getExternalUserName(final String userName) {
        return EXTERNAL + userName.toLowerCase();
    }

    protected String getFederatedUserName(final String userName) {
        return FEDERATED + userName.toLowerCase();
    }

    @Override
    public boolean deleteUser(String userName) throws UserAccountException {
        // The default-admin check runs on the unprefixed name, because getDefaultAdmin is compared
        // without any storage prefix.
        this.checkDefaultRootAdmin(userName, null, false);
        userName = this.getUserName(userName);
        return super.deleteUser(userName);
    }

    /**
     * Loads the local record by the given id as is, and only for an ExternalPortalAccount with
     * both an externalId and a resolvable store does it return that store's copy; otherwise it
     * returns null.
     */
    @Override
    public UserAccount getExternalUser(final String uniqueId) throws UserAccountException {
        final UserAccount account = super.getUser(uniqueId);
        if (account instanceof ExternalPortalAccount) {
            final ReadOnlyUserStore store = this.getStoreByName(uniqueId);
            final String externalId = ((ExternalPortalAccount) account).getExternalId();
            if (externalId != null && store != null) {
                return store.getUser(externalId);
            }
        }
        return null;
    }

    @Override
    public UserAccount getUser(String userName, final boolean getRoles) throws UserAccountException {
        userName = getUserName(userName);

        // Loads the account without roles and then, only if asked, fetches roles by the same
        // prefixed name.
        UserAccount account = super.getUser(userName, false);
        if (account != null && getRoles) {
            account.setRolesList(super.getUserRoles(userName));
        }
        return account;
    }

    @Override
    public PortalUserAccount getInternalUser(final String userName) throws UserAccountException {
        // Always looks up the "internal:" name; the cast holds because toAccount builds
        // PortalUserAccount or its ExternalPortalAccount subtype.
        return (PortalUserAccount) super.getUser(getInternalUserName(userName), false);
    }

    @Override
    public List<PortalUserAccount> getAllUsers() throws UserAccountException {
        // The Redis sorted set at the configured index key lists one entry per user, each being
        // the user key prefix followed by the stored name.
        final Set<String> userNames = this.redisClient
                .getSortedSet(this.getUserIndexAttributeKey());
        if (userNames != null && userNames.size() > 0) {
            final List<PortalUserAccount> accounts = new LinkedList<PortalUserAccount>();

            for (final String userName : userNames) {
                final String userKeyPrefix = this.getUserKeyPrefix();
                // Entries that lack the prefix or have nothing after it are skipped; the remainder
                // is passed to the superclass lookup as is.
                if (userName.startsWith(userKeyPrefix) && userName.length() > userKeyPrefix.length()) {
                    final String realName = userName.substring(userKeyPrefix.length());
                    final PortalUserAccount account = (PortalUserAccount) super.getUser(realName,
                            false);
                    if (account != null) {
                        // Each listed account is loaded, re-encrypted if needed and given its
                        // roles one by one, so the cost grows with the number of users.
                        migratePortalAccount(account);
                        account.setRolesList(super.getUserRoles(realName));
                        accounts.add(account);
                    }
                }
            }
            return accounts;
        }

        return Collections.emptyList();
    }

    protected ReadOnlyUserStore getStoreByName(final String uniqueId) {
        return ExternalUserName.getStoreByName(uniqueId, this.securityService);
    }

    protected String getUserKeyPrefix() {
        return (String) this.getConfigurationProperty("userKeyPrefix");
    }

    protected String getUserIndexAttributeKey() {
        return (String) this
                .getConfigurationProperty("useridIndexAttribute");
    }

    /**
     * When the security config asks for key migration, it writes the tryout API key and client
     * secret back through the current encryptor. toAccount has already decrypted them, and
     * getUserName adds the prefix back to the stripped name.
     */
    private void migratePortalAccount(final PortalUserAccount account) {
        final SecurityConfig securityConfig = this.securityService.getSecurityConfig();
        final boolean requiresMigration = securityConfig.requiresKeyMigration();

        if (requiresMigration) {
            if (account.getTryOutApiKey() != null) {
                this.updateTryoutApiKey(account.getTryOutApiKey(), account.getUserName());
            }
            if (account.getTryOutClientSecret() != null) {
                this.updateTryoutClientSecret(account.getTryOutClientSecret(), account.getUserName());
            }
        }
    }

    @Override
    public List<UserAccount> searchAllInternalUsers(final PagedSearchFilter search, final String role)
            throws UserAccountException {
        // Internal searches just use the "internal:" prefix as the name filter root.
        return this.searchPortalUsers(role, search, INTERNAL);
    }

    @Override
    public List<UserAccount> searchAllExternalUsers(final PagedSearchFilter search,
            final String logonIdentifier, final String role) throws UserAccountException {
        // A null or blank logon identifier, or one that resolves to neither a store nor a SAML
        // provider, yields an empty list.
        if (logonIdentifier != null && !logonIdentifier.trim().equals("")) {
            final Boolean val = this.isFederatedOrUserStore(logonIdentifier);
            if (val != null) {
                // For example, a logon identifier "corp" that resolves to a user store gives names
                // starting with "external:corp\" followed by the search filter text.
                return this.searchPortalUsers(role, search, val ? EXTERNAL + logonIdentifier
                                + "\\" : FEDERATED + logonIdentifier
                        + "\\");
            }
            // If no user store or SAML configuration is found for the logon Id, then we need to return an empty list.
            return Collections.<UserAccount> emptyList();
        }
        // If user store is mentioned but key/label is not specified. Then return an empty list of users.
        return new LinkedList<UserAccount>();
    }

    @Override
    public String forgotPassword(final String userName) throws UserAccountException {
        // Only internal accounts can request a reset; it returns the raw code for delivery to the
        // user, or null when no such account exists.
        final UserAccount account = this.getInternalUser(userName);
        if (account != null) {
            // if user is found in DB, generate a reset password code and save it to redis
            final String resetCode = SecurityUtils.generateRandom();
            this._saveResetCodeToRedis(resetCode, userName);
            return resetCode;
        }
        return null;
    }

    @Override
    public PortalUserAccount resetPassword(final String resetCode, final String newPassword)
            throws UserAccountException {
        // A blank password is rejected first, then getRedisKeyForCode rejects a blank code. If no
        // account matches the code, it fails with expiredresetcode; otherwise it returns the
        // account whose password was reset.
        if (newPassword != null && newPassword.trim().length() != 0) {
            final String resetCodeRedisKey = this.getRedisKeyForCode(resetCode);
            final PortalUserAccount account = this.getUserFromResetCode(resetCode, resetCodeRedisKey);

            if (account != null && account.getUserName().trim().length() > 0) {
                _resetPassword(this.getInternalUserName(account.getUserName()), newPassword, resetCodeRedisKey);
                return account;
            } else {
                throw new UserAccountException(
                        Messages.getString("PortalUserStoreImpl.expiredresetcode")); //$NON-NLS-1$
            }
        } else {
            throw new UserAccountException(Messages.getString("PortalUserStoreImpl.invalidpassword")); //$NON-NLS-1$
        }
    }

    private PortalUserAccount getUserFromResetCode(final String resetCode,
            final String resetCodeRedisKey) throws UserAccountException {
        // A missing or expired Redis entry yields no name, so this returns null without touching
        // the connector.
        final String userName = this.redisClient.getHashField(resetCodeRedisKey,
                "username");
        if (userName != null && userName.trim().length() > 0) {
            final ConnectorObject userObject = this.realConnection.getObject(ObjectClass.ACCOUNT,
                    new Uid(this.getInternalUserName(userName)),
                    this.getOperationOptions(ObjectClass.ACCOUNT));

            if (userObject != null) {
                // User still exists. Make sure the user still has the same reset code saved in the DB.
                final String userResetCode = ObjectMapper.getValue(userObject
                        .getAttributeByName(RESET_CODE));
                // The attribute holds the Redis key from the user's latest forgotPassword call, so
                // an older code whose entry has not yet expired fails this comparison.
                if (resetCodeRedisKey.equals(userResetCode)) {
                    log.debug(Messages.getString("PortalUserStoreImpl.validresetcode"), userName); //$NON-NLS-1$
                    return this.toAccount(userObject);
                }
            } else {
                log.info(Messages.getString("PortalUserStoreImpl.deleteduserresetcode")); //$NON-NLS-1$
            }
            // If the resetcode is invalid / previously reset it, delete it!
            this.redisClient.delete(resetCodeRedisKey);
            log.debug(Messages.getString("PortalUserStoreImpl.deletedresetcode")); //$NON-NLS-1$
        }
        log.info(Messages.getString("PortalUserStoreImpl.invalidresetcode")); //$NON-NLS-1$
        return null;
    }

    /**
     * Takes an already prefixed name. It sets the new password, blanks the resetcode attribute and
     * zeroes the lockout counters in one update, and deletes the Redis entry only after that
     * update succeeds.
     */
    private void _resetPassword(final String userName, final String newPassword,
            final String resetCodeRedisKey) {
        try {
            final Set<Attribute> attributes = new HashSet<Attribute>();
            attributes.add(AttributeBuilder.buildPassword(newPassword.toCharArray()));
            attributes.add(AttributeBuilder.build(RESET_CODE, ""));
            attributes.add(AttributeBuilder.build((String) this
                            .getConfigurationProperty("loginAttemptsAttribute"), "0"));
            attributes.add(AttributeBuilder.build((String) this
                            .getConfigurationProperty("lockoutTimeAttribute"), "0"));
            this.realConnection.update(ObjectClass.ACCOUNT, new Uid(userName), attributes,
                    this.getOperationOptions(ObjectClass.ACCOUNT));
            // Get rid of resetcode
            log.debug(
                    Messages.getString("PortalUserStoreImpl.resetpasswordsuccess"), userName); //$NON-NLS-1$
            this.redisClient.delete(resetCodeRedisKey);
            log.debug(Messages.getString("PortalUserStoreImpl.deletedresetcode")); //$NON-NLS-1$
        } catch (final ConnectorException e) {
            log.error(Messages.getString("PortalUserStoreImpl.cantresetpassword"), userName);
            log.error(e);
            // The connector exception is rethrown as is; the Redis entry is left in place because
            // the delete comes after the update.
            throw e;
        }
    }

    @Override
    public void changeStatus(final boolean enable, final String username)
            throws UserAccountException {
        // The Uid is the prefixed name, as in the other direct connector updates here.
        final Uid uid = new Uid(this.getUserName(username));
        final Set<Attribute> enabledAttribute = Collections
                .singleton(AttributeBuilder.buildEnabled(enable));
        try {

            this.realConnection.update(ObjectClass.ACCOUNT, uid, enabledAttribute,
                    this.getOperationOptions(ObjectClass.ACCOUNT));
        } catch (final ConnectorException e) {
            throw new UserAccountException(e.getMessage());
        }
    }

    protected List<UserAccount> searchPortalUsers(final String role,
            final PagedSearchFilter search, final String startsWith) throws UserAccountException {
        final List<ConnectorObject> searchResults = this.getSearchResults(
                this.getSearchFilter(role, search, startsWith), search, ObjectClass.ACCOUNT);

        return this.toAccounts(searchResults);
    }

    /**
     * Combines a Name starts-with filter with an optional role filter using AND. For example,
     * prefix "internal:", filter text "jo" and role "subscriber" match names starting with
     * "internal:jo" whose mapped role attribute contains "subscriber".
     */
    protected Filter getSearchFilter(final String role, final PagedSearchFilter search,
            final String startsWith) {
        final Filter userNameFilter = FilterBuilder.startsWith(AttributeBuilder.build(Name.NAME,
                startsWith + search.getFilter()));
        final List<Filter> filters = new ArrayList<Filter>();
        filters.add(userNameFilter);
        if (role != null && !role.trim().equals("")) {
            filters.add(FilterBuilder.containsAllValues(AttributeBuilder.build(this
                    .getAttributeMapping().getUserrole(), role)));
        }
        return FilterBuilder.and(filters.toArray(new Filter[filters.size()]));
    }

    /**
     * Stores the user name and request time under the hashed key with the reset-code lifetime as
     * expiry, then records that key on the user. This is what getUserFromResetCode later compares
     * against, and why a newer request invalidates older codes.
     */
    protected void _saveResetCodeToRedis(final String resetCode, final String userName)
            throws UserAccountException {
        final String resetCodeKey = getRedisKeyForCode(resetCode);
        final Map<String, String> resetCodeMap = new HashMap<String, String>();
        resetCodeMap.put("username", userName);
        // Epoch seconds do not depend on the zone, so the stored requestedAt is the same number in
        // any offset.
        final ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        resetCodeMap
                .put("requestedAt", Long.toString(utc.toInstant().getEpochSecond()));
        this.redisClient.setHashWithExpiry(resetCodeKey, resetCodeMap, this.getResetCodeLifeTime());
        this.updateAttribute(this.getUserName(userName),
                RESET_CODE, resetCodeKey);
    }

    /**
     * A null or blank code throws invalidresetcode; otherwise the key is the reset prefix plus the
     * SHA-256 hash of the code.
     */
    protected String getRedisKeyForCode(final String resetCode) throws UserAccountException {
        if (resetCode != null && resetCode.trim().length() != 0) {
            final String hashedResetCode = SecurityUtils.hash(resetCode, SHA_256);
            return (RESET_CODE_KEY + hashedResetCode);
        }
        throw new UserAccountException(Messages.getString("PortalUserStoreImpl.invalidresetcode")); //$NON-NLS-1$
    }

    @Override
    public String generatePublisherTryOutKey(final String username) throws UserAccountException {
        // Each generator creates a fresh app key, stores it on the user and returns the plain
        // value; the API key and client secret are stored encrypted.
        final String tryOutKey = this.securityService.generateAppKey();
        this.updateTryoutApiKey(tryOutKey, username);
        return tryOutKey;
    }

    @Override
    public String generateTryOutClientId(final String username) throws UserAccountException {
        final String tryoutClientId = this.securityService.generateAppKey();
        this.updateTryoutClientId(tryoutClientId, username);
        return tryoutClientId;
    }

    @Override
    public String generateTryOutClientSecret(final String username) throws UserAccountException {
        final String tryoutClientSecret = this.securityService.generateAppKey();
        this.updateTryoutClientSecret(tryoutClientSecret, username);
        return tryoutClientSecret;
    }

    /**
     * Writes all three attributes in a single updateAttributes call and returns the plain values
     * in the order API key, client id, client secret.
     */
    @Override
    public List<String> generateAllTryOutKeys(final String username) throws UserAccountException {
        final String tryOutKey = this.securityService.generateAppKey();
        final String encryptedTryoutKey = this.getEncryptedValue(tryOutKey);
        final String tryoutClientId = this.securityService.generateAppKey();

        final String tryoutClientSecret = this.securityService.generateAppKey();
        final String encryptedTryoutClientSecret = this.getEncryptedValue(tryoutClientSecret);

        final Map<String, String> allKeysMap = new HashMap<String, String>();
        allKeysMap.put(TRY_OUT_API_KEY_ATTRIBUTE, encryptedTryoutKey);
        allKeysMap.put(TRY_OUT_CLIENTID_ATTRIBUTE, tryoutClientId);
        allKeysMap.put(TRY_OUT_CLIENTSECRET_ATTRIBUTE, encryptedTryoutClientSecret);

        this.updateAttributes(this.getUserName(username), allKeysMap);

        return Arrays.asList(tryOutKey, tryoutClientId, tryoutClientSecret);
    }

    private void updateTryoutApiKey(final String tryoutKey, final String username) {
        this.updateTryoutKey(tryoutKey, username, TRY_OUT_API_KEY_ATTRIBUTE);
    }

    private void updateTryoutClientId(final String tryoutKey, final String username) {
        this.updateTryoutKey(tryoutKey, username, TRY_OUT_CLIENTID_ATTRIBUTE, false);
    }

    private void updateTryoutClientSecret(final String tryoutKey, final String username) {
        this.updateTryoutKey(tryoutKey, username, TRY_OUT_CLIENTSECRET_ATTRIBUTE);
    }

    private void updateTryoutKey(final String tryoutKey, final String username,
            final String attribute) {
        this.updateTryoutKey(tryoutKey, username, attribute, true);
    }

    /**
     * The encrypt flag is false only for the client id, which must stay plain text so
     * getUserByTryoutClientId can match it with an equality filter.
     */
    private void updateTryoutKey(final String tryoutKey, final String username,
            final String attribute, final boolean encrypt) {
        String encryptedTryoutKey = tryoutKey;
        if (encrypt) {
            encryptedTryoutKey = this.getEncryptedValue(tryoutKey);
        }
        this.updateAttribute(this.getUserName(username), attribute, encryptedTryoutKey);
    }

    private String getEncryptedValue(final String value) {
        return this.securityService.getSecurityConfig().getEncryptor().encrypt(value);
    }

    /**
     * Returns the account only when exactly one user has this client id; more than one match is
     * logged as an error and, like no match, gives null.
     */
    @Override
    public PortalUserAccount getUserByTryoutClientId(final String tryoutClientId)
            throws UserAccountException {
        final Filter tryoutClientIdFilter = FilterBuilder.equalTo(AttributeBuilder.build(
                TRY_OUT_CLIENTID_ATTRIBUTE, tryoutClientId));
        final ReadOnlyUserStoreImpl.ToListResultsHandler handler = new ReadOnlyUserStoreImpl.ToListResultsHandler();

        this.doSearch(tryoutClientIdFilter, ObjectClass.ACCOUNT, handler, null);
        final List<ConnectorObject> searchResults = handler.getObjects();
        if (searchResults != null && searchResults.size() == 1) {
            return this.toAccount(searchResults.get(0));
        } else if (searchResults.size() > 1) {
            log.error("Two Users found with the same tryout client Id " + tryoutClientId);
        }
        return null;
    }

    protected FederationProviderSevice getFederationProviderService() {
        return this.securityService.getFederationProviderService();
    }

    /**
     * A configured user store takes precedence: the SAML provider is consulted only when no store
     * matches, so TRUE wins when both exist.
     */
    @Override
    public Boolean isFederatedOrUserStore(final String logonIdentifier) {
        if (this.getUserStoreByLogonId(logonIdentifier) != null) {
            return Boolean.TRUE;
        } else if (this.getFederationProviderService().getSAMLidentityProvider(logonIdentifier) != null) {
            return Boolean.FALSE;
        }

        return null;
    }

    protected ReadOnlyUserStore getUserStoreByLogonId(final String logonIdentifier) {
        return this.securityService.getUserStoreByLogonIdentifier(logonIdentifier);
    }

}
