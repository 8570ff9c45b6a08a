/*
 * Looks up a user's role ids in a read-only user store and gives an empty list when the store
 * returns no role list or fails.
 */
package com.adobe.amp.oauth2.auth.userstore;

import com.adobe.amp.security.util.Utils;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.UserRole;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class UserStoreUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private UserStoreUtils() {
    }

    /**
     * The ids of the user's roles in the store; none when the store cannot tell.
     */
    public static List<String> getRoleIds(ReadOnlyUserStore userStore, String userName) {
        try {
            List<UserRole> roles = userStore.getUserRoles(userName);
            return roles != null ? Utils.getRoleIds(roles) : Collections.<String>emptyList();
        } catch (UserAccountException e) {
            // The failure is logged, not rethrown, so callers cannot tell a store error from a
            // user with no roles.
            LOGGER.error(e);
            return Collections.emptyList();
        }
    }
}
