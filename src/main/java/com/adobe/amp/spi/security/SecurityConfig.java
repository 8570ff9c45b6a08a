/*
 * Holds the security settings (session and token timeouts, login lockout, cookie flags, key store)
 * and the encryptor built from the configured seed. Timeout-type settings are kept as a stored
 * object in Redis under "CONFIG:SECURITY_CONFIG" and copied into this instance by reload;
 * encryption keys and key store details come from the "seed" and "keystore" configuration nodes
 * instead. load() runs reload, then loadKeys, then loadKeyStoreConfig, and finally registers a
 * CryptoModule built on this instance with JsonSerializer. A key change is staged as "newseed" by
 * setNewEncryptionKey. The next loadKeys builds a two-key encryptor and flags migration, and
 * migrationCompleted promotes the new key to "seed".
 */
package com.adobe.amp.spi.security;

import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigurationNode;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.util.HashUtils;
import com.adobe.amp.spi.util.Hex;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SecurityConfig {
	/**
	 * Property holding a staged key; its non-blank presence is what makes loadKeys enter migration
	 * mode.
	 */
	private static final String NEWSEED = "newseed";

	private static final String SEED = "seed";

	/**
	 * JsonIgnore fields are neither written to nor read from the stored JSON, so they keep their
	 * defaults or configuration-node values on every instance.
	 */
	@JsonIgnore
	private String portalCookieName = "AMPSESSIONID";
	private int portalSessionTimeout = 1800;
	@JsonIgnore
	private boolean portalCookieIsSecure = false;
	@JsonIgnore
	private String oAuthSessionCookieName = "AMPOAUTHSESSIONID";
	@JsonIgnore
	private boolean oAuthCookieIsHttpOnly = true;
	private boolean oAuthCookieIsSecure = false;
	private int oAuthSessionTimeout = 14400;
	private int oAuthAccessTokenLifetime = 1200;
	private int oAuthRefreshTokenLifetime = 86400;
	private int oAuthAuthCodeTimeout = 300;
	private int passwordResetCodeTimeout = 1800;
	private int invalidLoginAttempts = 5;
	private int accountLockoutDuration = 1800;
	private boolean oAuthMandateHttps = false;

	@JsonIgnore
	private KeyStoreConfig keyStoreConfig;


	private RedisService redisService;
    private ConfigurationNode securityNode;

	/**
	 * Stays null until loadKeys runs, which needs a securityNode.
	 */
	@JsonIgnore
	private Encryptor encryptor;

	/**
	 * Active key. Its getter is JsonIgnore while its setter is a JsonProperty, so incoming JSON
	 * may carry a requested key but serialization never writes one out.
	 */
	private String encryptionSeed;
	
	@JsonIgnore
	private boolean requireMigration;

	private boolean sendResetPasswordCompleteEmail = true;

	/**
	 * Needed for deserializing through getObject(..., SecurityConfig.class). Such instances have
	 * no redisService or securityNode and only carry values into load or save.
	 */
	public SecurityConfig() {

	}

	public SecurityConfig(RedisService redisService, ConfigurationNode securityNode) {
		this.redisService = redisService;
        this.securityNode = securityNode;
	}

	/**
	 * Without a securityNode, load() skips key and key store loading, so getEncryptor returns
	 * null.
	 */
	public SecurityConfig(RedisService redisService) {
		this.redisService = redisService;
	}

	/**
	 * The first six values are read unconditionally; the last three overwrite the defaults only
	 * when the node supplies them.
	 */
	public void populateDeafultSetting(ConfigurationNode securityNode) {

		if (securityNode != null) {
			this.portalSessionTimeout = securityNode.getInteger("portalSessionTimeout");
			this.oAuthSessionTimeout = securityNode.getInteger("oauth2SessionTimeout");
			this.oAuthAccessTokenLifetime = securityNode.getInteger("oauth2accessTokenTimeout");
			this.oAuthRefreshTokenLifetime = securityNode.getInteger("oauth2refreshTokenTimeout");
			this.oAuthAuthCodeTimeout = securityNode.getInteger("oauth2authcodeTimeout");
			this.oAuthMandateHttps = securityNode.getBoolean("oauth2mandateHTTPS");

			Integer temp = securityNode.getInteger("passwordResetCodeTimeout");
			if(temp !=null) {
				passwordResetCodeTimeout = temp;
			}

			temp = securityNode.getInteger("invalidLoginAttempts");
			if(temp !=null) {
				invalidLoginAttempts = temp;
			}

			temp = securityNode.getInteger("accountLockoutDuration");
			if(temp !=null) {
				accountLockoutDuration = temp;
			}
		}
 
		// Runs even when securityNode is null, storing the current values. notify=false, and
		// because this instance is passed, the load step inside _save is skipped.
		_save(this, false);
	}

	/**
	 * reload must come first so stored values are in place before the module is registered;
	 * registration is last so the module receives a fully loaded instance.
	 */
	public void load() throws ServiceException {
		reload();

		if (securityNode != null) {
			loadKeys();
		}

		loadKeyStoreConfig();
		JsonSerializer.registerModules(new CryptoModule(this));
	}

	/**
	 * Example: seed "abc" with newseed " def " gives encryptionSeed "def" and an Encryptor("def",
	 * "abc") in fail-safe mode with migration pending. Seed "abc" with no newseed gives a
	 * single-key Encryptor("abc").
	 */
	private void loadKeys() throws ServiceException {
		ConfigurationNode seedNode = securityNode.get(SEED);

		String newEncryptionKey = seedNode.getStringProperty(NEWSEED);
		// The assignment inside the condition trims the staged key before it is checked and used.
		if (newEncryptionKey != null && !(newEncryptionKey = newEncryptionKey.trim()).isEmpty()) {
			String oldEncryptionKey = seedNode.getStringProperty(SEED);
			if (oldEncryptionKey == null || oldEncryptionKey.trim().isEmpty()) {
				// A staged key without the old one is fatal, because data under the old key could
				// not be read.
				throw new ServiceException("Old Encryption key is not found in Config.xml. Can't decrypt & migrate");
			}

			encryptionSeed = newEncryptionKey;
			encryptor = new Encryptor(newEncryptionKey, oldEncryptionKey.trim());
			encryptor.setFailSafeMode(true);
			requireMigration = true;
		} else {
			encryptionSeed = seedNode.getStringProperty(SEED);
			if (encryptionSeed == null || encryptionSeed.trim().isEmpty()) {
				throw new ServiceException("No Encryption Keys were found in Config.xml");
			}
			encryptionSeed = encryptionSeed.trim();
			encryptor = new Encryptor(encryptionSeed);
		}
	}

	/**
	 * If nothing is stored, load ignores the null result and the current field values stay
	 * unchanged.
	 */
	public void reload() {
        SecurityConfig securityConfig = redisService.getObject("CONFIG:SECURITY_CONFIG", SecurityConfig.class);
		load(securityConfig);
	}

	private void _save(SecurityConfig securityConfig) {
		_save(securityConfig, true);
	}

	/**
	 * Passing another instance also copies its values into this one. notify publishes on the admin
	 * config channel after the write.
	 */
	private void _save(SecurityConfig securityConfig, boolean notify) {
		if (securityConfig != null) {
			redisService.saveObject(securityConfig, "CONFIG:SECURITY_CONFIG");
			if (securityConfig != this) {
				load(securityConfig);
			}
			if (notify) {
				redisService.publish("com.adobe.amp.pubsup.adminconfig", 18, "NA");
			}
		}
	}

	/**
	 * The seed is removed from the caller's object before persisting, so the stored copy never
	 * holds it. A non-blank requested key is then hashed and staged through setNewEncryptionKey.
	 */
	public void save(SecurityConfig securityConfig) {
		String newEncryptionKey = securityConfig.getEncryptionSeed();
		securityConfig.setEncryptionSeed(null);
		_save(securityConfig);

		if(newEncryptionKey != null && !newEncryptionKey.trim().isEmpty()) {
			setNewEncryptionKey(newEncryptionKey);
		}
	}

	/**
	 * Copies only the stored settings; cookie names, the HTTP-only flag, the portal secure flag,
	 * the key store and the key are left untouched.
	 */
	private void load(SecurityConfig securityConfig) {
		if (securityConfig != null) {
			this.portalSessionTimeout = securityConfig.getPortalSessionTimeout();
			this.passwordResetCodeTimeout = securityConfig.getPasswordResetCodeTimeout();
			this.oAuthSessionTimeout = securityConfig.getoAuthSessionTimeout();
			this.oAuthAccessTokenLifetime = securityConfig.getoAuthAccessTokenLifetime();
			this.oAuthRefreshTokenLifetime = securityConfig.getoAuthRefreshTokenLifetime();
			this.oAuthAuthCodeTimeout = securityConfig.getoAuthAuthCodeTimeout();
			this.oAuthMandateHttps = securityConfig.isoAuthMandateHttps();
			this.oAuthCookieIsSecure = securityConfig.isoAuthCookieIsSecure();
			this.passwordResetCodeTimeout = securityConfig.getPasswordResetCodeTimeout();
			this.invalidLoginAttempts = securityConfig.getInvalidLoginAttempts();
			this.accountLockoutDuration = securityConfig.getAccountLockoutDuration();
			this.sendResetPasswordCompleteEmail = securityConfig.isSendResetPasswordCompleteEmail();
		}
	}

	/**
	 * Built at most once. It is skipped if already set, if there is no keystore node, or if the
	 * node has no path; the other attributes may come back null.
	 */
	private void loadKeyStoreConfig() {
		if (keyStoreConfig == null && securityNode != null) {
			ConfigurationNode keyStoreNode = securityNode.get("keystore");
			if (keyStoreNode != null) {
				String keyStorePath = keyStoreNode.getString("path");
				if (keyStorePath != null) {
					KeyStoreConfig keyStoreConfig = new KeyStoreConfig();
					keyStoreConfig.setKeyStorePath(keyStorePath);
					keyStoreConfig.setKeyStoreType(keyStoreNode.getString("type"));
					keyStoreConfig.setKeyStorePassword(keyStoreNode.getString("password"));
					keyStoreConfig.setSamlSPAlias(keyStoreNode.getString("samlspalias"));
					keyStoreConfig.setSamlSPPassword(keyStoreNode.getString("samlspkeypassword"));
					this.keyStoreConfig = keyStoreConfig;
				}
			}
		}
	}

	public boolean requiresKeyMigration() {
		return requireMigration;
	}
	
	/**
	 * encryptionSeed already holds the staged key, set by loadKeys. It is written as "seed",
	 * "newseed" is removed, and the two-key encryptor is replaced by one built from the new key
	 * alone.
	 */
	public void migrationCompleted() {
		ConfigurationNode seedNode = this.securityNode.get(SEED);
        seedNode.setProperty(SEED, encryptionSeed);
        seedNode.removeProperty(NEWSEED);
        seedNode.save();
        
        encryptor = new Encryptor(encryptionSeed);
        requireMigration = false;
	}

	public String getPortalCookieName() {
		return portalCookieName;
	}

	public void setPortalCookieName(String portalCookieName) {
		this.portalCookieName = portalCookieName;
	}

	public int getPortalSessionTimeout() {
		return portalSessionTimeout;
	}

	public void setPortalSessionTimeout(int portalSessionTimeout) {
		this.portalSessionTimeout = portalSessionTimeout;
	}

	public boolean getPortalCookieIsSecure() {
		return portalCookieIsSecure;
	}

	public void setPortalCookieIsSecure(boolean portalCookieIsSecure) {
		this.portalCookieIsSecure = portalCookieIsSecure;
	}

	public String getoAuthSessionCookieName() {
		return oAuthSessionCookieName;
	}

	public void setoAuthSessionCookieName(String oAuthSessionCookieName) {
		this.oAuthSessionCookieName = oAuthSessionCookieName;
	}

	public boolean isoAuthCookieIsHttpOnly() {
		return oAuthCookieIsHttpOnly;
	}

	public void setoAuthCookieIsHttpOnly(boolean oAuthCookieIsHttpOnly) {
		this.oAuthCookieIsHttpOnly = oAuthCookieIsHttpOnly;
	}

	public boolean isoAuthCookieIsSecure() {
		return oAuthCookieIsSecure;
	}

	public void setoAuthCookieIsSecure(boolean oAuthCookieIsSecure) {
		this.oAuthCookieIsSecure = oAuthCookieIsSecure;
	}

	public int getoAuthSessionTimeout() {
		return oAuthSessionTimeout;
	}

	public void setoAuthSessionTimeout(int oAuthSessionTimeout) {
		this.oAuthSessionTimeout = oAuthSessionTimeout;
	}

	public int getoAuthAccessTokenLifetime() {
		return oAuthAccessTokenLifetime;
	}

	public void setoAuthAccessTokenLifetime(int oAuthAccessTokenLifetime) {
		this.oAuthAccessTokenLifetime = oAuthAccessTokenLifetime;
	}

	public int getoAuthRefreshTokenLifetime() {
		return oAuthRefreshTokenLifetime;
	}

	public void setoAuthRefreshTokenLifetime(int oAuthRefreshTokenLifetime) {
		this.oAuthRefreshTokenLifetime = oAuthRefreshTokenLifetime;
	}

	public int getoAuthAuthCodeTimeout() {
		return oAuthAuthCodeTimeout;
	}

	public void setoAuthAuthCodeTimeout(int oAuthAuthCodeTimeout) {
		this.oAuthAuthCodeTimeout = oAuthAuthCodeTimeout;
	}

	public int getPasswordResetCodeTimeout() {
		return passwordResetCodeTimeout;
	}

	public void setPasswordResetCodeTimeout(int passwordResetCodeTimeout) {
		this.passwordResetCodeTimeout = passwordResetCodeTimeout;
	}

	public boolean isoAuthMandateHttps() {
		return oAuthMandateHttps;
	}

	public void setoAuthMandateHttps(boolean oAuthMandateHttps) {
		this.oAuthMandateHttps = oAuthMandateHttps;
	}

	/**
	 * Writes to the configuration node and saves it before caching the value, creating the
	 * "keystore" node when absent; requires a securityNode.
	 */
	public void setKeyStoreConfig(KeyStoreConfig keyStoreConfig) {
		ConfigurationNode keyStoreNode = this.securityNode.get("keystore");
		if (keyStoreNode == null) {
			keyStoreNode = securityNode.setNode("keystore");
		}
		keyStoreNode.set("path", keyStoreConfig.getKeyStorePath());
		keyStoreNode.set("type", keyStoreConfig.getKeyStoreType());
		keyStoreNode.set("password", keyStoreConfig.getKeyStorePassword());
		keyStoreNode.set("samlspalias", keyStoreConfig.getSamlSPAlias());
		keyStoreNode.set("samlspkeypassword", keyStoreConfig.getSamlSPPassword());
		keyStoreNode.save();
		this.keyStoreConfig = keyStoreConfig;
	}

	public KeyStoreConfig getKeyStoreConfig() {
		return keyStoreConfig;
	}

	public int getInvalidLoginAttempts() {
		return invalidLoginAttempts;
	}

	public void setInvalidLoginAttempts(int invalidLoginAttempts) {
		this.invalidLoginAttempts = invalidLoginAttempts;
	}

	public Encryptor getEncryptor() {
		return encryptor;
	}

	@JsonIgnore
	public String getEncryptionSeed() {
		return encryptionSeed;
	}

	@JsonProperty("encryptionSeed")
	public void setEncryptionSeed(String encryptionSeed) {
		this.encryptionSeed = encryptionSeed;
	}

	/**
	 * The stored key is the first 16 characters of the hex form of the key's hash, not the raw
	 * input. It is staged as "newseed" only when it differs from the current seed. The encryptor
	 * does not change until the next loadKeys.
	 */
	public void setNewEncryptionKey(String encryptionKey) {
		byte[] hashedKeyBytes = HashUtils.generateHash(encryptionKey);
		String newEncKey = Hex.bytesToHex(hashedKeyBytes).substring(0, 16);
		
    	if(!encryptionSeed.equals(newEncKey)) {
    		ConfigurationNode seedNode = this.securityNode.get(SEED);
            seedNode.setProperty(NEWSEED, newEncKey);
            seedNode.save();
    	}
		
	}

	/**
	 * Unlike setNewEncryptionKey, the key is used as given, with no hashing or migration step. The
	 * encryptor is replaced at once and "seed" is overwritten; blank keys and the current key are
	 * ignored.
	 */
	public void setCryptoKey(String encryptionKey) {
		if(encryptionKey != null && !encryptionKey.trim().isEmpty()) {
			if(!encryptionSeed.equals(encryptionKey)) {
				this.encryptionSeed = encryptionKey;
				encryptor = new Encryptor(encryptionKey);

				ConfigurationNode seedNode = this.securityNode.get(SEED);
                seedNode.setProperty(SEED, encryptionKey);
                seedNode.save();
			}
		}
	}

	public int getAccountLockoutDuration() {
		return accountLockoutDuration;
	}

	public void setAccountLockoutDuration(int accountLockoutDuration) {
		this.accountLockoutDuration = accountLockoutDuration;
	}

	public boolean isSendResetPasswordCompleteEmail() {
		return sendResetPasswordCompleteEmail;
	}

	public void setSendResetPasswordCompleteEmail(boolean sendResetPasswordCompleteEmail) {
		this.sendResetPasswordCompleteEmail = sendResetPasswordCompleteEmail;
	}
	
}
