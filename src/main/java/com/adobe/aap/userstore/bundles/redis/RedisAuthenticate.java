/*
 * Checks a user's password against a Redis hash and enforces the shared failed-attempt and lockout
 * policy. The public authenticate reads four fields from the account hash in a fixed order: the
 * enabled flag, unlock time, failed count and stored password. The private authenticate uses them
 * to decide on lockout before it verifies the password. The success and failure handlers then
 * write back the login time, the failed count or a new unlock time, and every refusal is thrown as
 * an InvalidCredentialException.
 */
package com.adobe.aap.userstore.bundles.redis;

import com.adobe.aap.userstore.bundles.redis.util.PasswordUtil;
import com.adobe.aap.userstore.bundles.redis.util.Utils;
import com.adobe.amp.spi.redis.RedisService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.identityconnectors.common.StringUtil;
import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.InvalidCredentialException;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;

public class RedisAuthenticate {

    private RedisConfiguration config;

    //index in the hash field list read by getHashValues() in authenticate().
    private static final int  ENABLED = 0;
    private static final int  LOCKOUT_TIME = 1;
    private static final int  INVALID_ATTEMPTS = 2;
    private static final int  PASSWORD = 3;


    public RedisAuthenticate(RedisConfiguration config) {
        this.config = config;
    }

    /**
     * Only ACCOUNT objects with a non-blank name are checked; any other class, a blank name or a
     * false result ends in the generic login.invalid.attempt exception, while lockout and
     * disabled-account exceptions thrown deeper propagate unchanged.
     */
    public Uid authenticate(ObjectClass oClass, String username, GuardedString password) {
        if (ObjectClass.ACCOUNT.equals(oClass) && StringUtil.isNotBlank(username)) {
            String redisKey = config.getHashKey(oClass, username);
            List<String> attrs =null;
            // The field order here must match the ENABLED, LOCKOUT_TIME, INVALID_ATTEMPTS and
            // PASSWORD indexes.
            attrs = config.getConnection().getHashValues(redisKey,
                        config.getEnableKey(), config.getLockoutTimeAttribute(), config.getLoginAttemptsAttribute(),
                        config.getPasswordKey());
            if (authenticate(attrs, redisKey, password)) {
                return new Uid(username);
            }
        }
        throw new InvalidCredentialException(config.getMessage("login.invalid.attempt"));
    }

    /**
     * Returns a Uid only when the lowercased account key exists as a Redis hash; other classes,
     * blank names and other key types give null rather than an exception.
     */
    public Uid resolveUsername(ObjectClass oClass, String username) {
        if (ObjectClass.ACCOUNT.equals(oClass) && StringUtil.isNotBlank(username)) {
            String redisKey = config.getHashKey(oClass, username);
            RedisService redisClient = config.getConnection();
            String type = redisClient.getKeyDataType(redisKey);
            if (type.equalsIgnoreCase("hash")) {
                return new Uid(username);
            }
        }
        return null;
    }

    /**
     * Without exactly four values and a stored password it returns false and writes nothing.
     * invalidLoginAttempts stays null when the threshold is off or the count cannot be parsed, and
     * the handlers treat null differently from zero.
     */
    private boolean authenticate(List<String> attrs, String redisKey, GuardedString password) {
        if (attrs != null && attrs.size() == 4 && attrs.get(PASSWORD) != null) {
            // Only the text true in any case enables the account; a disabled account skips every
            // lockout check but is still refused below.
            boolean isAccountEnabled = Boolean.valueOf(attrs.get(ENABLED));
            Long invalidLoginAttempts  = null;
            if (isAccountEnabled) {
                Long unlocktime = null;
                if (isLockoutDurationEnabled()) {
                    unlocktime = Utils.getLong(attrs.get(LOCKOUT_TIME));
                    if (unlocktime != null && unlocktime > 0) {
                        long currentUTC = Utils.getCurrentUTCEpoch();
                        // Example: unlock time 1000 and current epoch 940 leaves 60 seconds, which
                        // is reported as the remaining lockout; at 1000 or later the lockout is
                        // cleared instead.
                        if (currentUTC >= unlocktime) {
                            // If the unlock time has expired, it would be 0
                            resetAccountLockout(redisKey);
                            // Zero replaces the stale count, so the threshold check below does not
                            // re-lock an account whose lockout just expired.
                            invalidLoginAttempts = 0L;
                        } else {
                            reportAccountLockedout(unlocktime - currentUTC);
                        }
                    }
                }
                if (config.getInvalidLoginAttempts() > 0) {
                    if (invalidLoginAttempts == null) {
                        invalidLoginAttempts =Utils.getLong(attrs.get(INVALID_ATTEMPTS));
                    }
                    // Reaching the threshold refuses the login before any password check, and this
                    // report gives the full configured duration rather than the time remaining.
                    if (invalidLoginAttempts != null && invalidLoginAttempts >= config.getInvalidLoginAttempts()) {
                        // 1. Invalid login attempts was exceeded without Account lockout
                        // 2. Account lockout was enabled after exceeding invalid login attempts
                        if (config.getAccountLockoutDuration() > 0 && (unlocktime == null || unlocktime <= 0)) {
                            // No unlock time recorded yet, so start the lockout now
                            config.getConnection().setHashField(redisKey,
                                    config.getLockoutTimeAttribute(), Utils.getUTCEpoch(config.getAccountLockoutDuration()));
                        }
                        reportAccountLockedout(Long.valueOf(config.getAccountLockoutDuration()));
                    }
                }
            }
            // A disabled account still reaches verification, and onAuthenticationSuccess then
            // throws account.locked, so only a correct password reveals that it is disabled.
            if (PasswordUtil.verify(password, attrs.get(PASSWORD))) {
                onAuthenticationSuccess(isAccountEnabled, invalidLoginAttempts, redisKey);
                return true;
            } else {
                onAuthenticationFailure(isAccountEnabled, invalidLoginAttempts, redisKey);
            }
        }
        return false;
    }

    private void resetAccountLockout(String redisKey) {
        Map<String, String> hashFields = new HashMap<String, String>();
        hashFields.put(config.getLoginAttemptsAttribute(), "0");
        hashFields.put(config.getLockoutTimeAttribute(), "0");
        config.getConnection().setHash(redisKey, hashFields);
    }

    /**
     * A null count is also reset, because the stored field may hold a nonzero or unparsable value.
     */
    private void onAuthenticationSuccess(boolean isAccountEnabled, Long invalidLoginAttempts, String redisKey) {
        if (!isAccountEnabled) {
            throw new InvalidCredentialException(config.getMessage("account.locked"));
        }
        Map<String, String> hashFields = new HashMap<String, String>();
        hashFields.put(config.getLastLoggedInAt(), Utils.getCurrentUTCTime());
        if (invalidLoginAttempts == null || invalidLoginAttempts != 0) { // skip setting in redis, if it is already 0
            hashFields.put(config.getLoginAttemptsAttribute(), "0");
        }
        config.getConnection().setHash(redisKey, hashFields);
    }

    /**
     * A null count is overwritten with 1 rather than incremented; otherwise the incremented value
     * is used. Example: threshold 3 and stored count 2 give 3, so an unlock time is stored when a
     * duration is set and the lockout exception is thrown.
     */
    private void onAuthenticationFailure(boolean isAccountEnabled, Long invalidLoginAttempts, String redisKey) {
        if (isAccountEnabled && config.getInvalidLoginAttempts() > 0) {
            if (invalidLoginAttempts == null) {
                config.getConnection().setHashField(redisKey, config.getLoginAttemptsAttribute(), "1");
                invalidLoginAttempts = 1L;
            } else {
                invalidLoginAttempts = config.getConnection().incrementHashFieldBy(redisKey,
                        config.getLoginAttemptsAttribute(), 1L);
            }
            if (invalidLoginAttempts  >= config.getInvalidLoginAttempts()) {
                if (config.getAccountLockoutDuration() > 0) {
                    config.getConnection().setHashField(redisKey, config.getLockoutTimeAttribute(),
                            Utils.getUTCEpoch(config.getAccountLockoutDuration()));
                }
                reportAccountLockedout(Long.valueOf(config.getAccountLockoutDuration()));
            }
        }
    }

    /**
     * Always throws; with a duration the seconds become milliseconds written in words without
     * leading or trailing zero units.
     */
    private void reportAccountLockedout(Long unlockTime) {
        if (config.getAccountLockoutDuration() > 0) {
            throw new InvalidCredentialException(config.getMessage("login.locked.temp",
                    DurationFormatUtils.formatDurationWords(unlockTime * 1000L, true, true)));
        } else {
            throw new InvalidCredentialException(config.getMessage("login.invalidattempts.exceed"));
        }
    }

    /**
     * Timed lockout needs both a positive duration and a positive attempt threshold.
     */
    private boolean isLockoutDurationEnabled() {
        return config.getAccountLockoutDuration() > 0 && config.getInvalidLoginAttempts() > 0;
    }
}
