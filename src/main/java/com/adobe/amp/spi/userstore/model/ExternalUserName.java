package com.adobe.amp.spi.userstore.model;

import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;

/**
 * The name of a user of another user store or identity provider, written as
 * "logonIdentifier\\userName" with the logon identifier that names the store.
 */
public class ExternalUserName {

    private ExternalUserName() {
    }

    public static boolean isExternal(String userName) {
        return getPair(userName) != null;
    }

    /**
     * Null for an internal user name.
     */
    public static String getLogonIdentifier(String userName) {
        String[] pair = getPair(userName);
        return pair == null ? null : pair[0];
    }

    /**
     * The logon identifier and the user name within that store, or null for an internal user
     * name.
     */
    public static String[] getPair(String userName) {
        if (userName == null) {
            return null;
        }
        int index = userName.indexOf(PortalUserStore.LOGON_DELIMITER);
        if (index <= 0 || index == userName.length() - 1) {
            return null;
        }
        return new String[] { userName.substring(0, index), userName.substring(index + PortalUserStore.LOGON_DELIMITER.length()) };
    }

    /**
     * The store an external user name points at, or null.
     */
    public static ReadOnlyUserStore getStoreByName(String userName, SecurityService securityService) {
        String logonIdentifier = getLogonIdentifier(userName);
        return logonIdentifier == null ? null : securityService.getUserStoreByLogonIdentifier(logonIdentifier);
    }
}
