/*
 * Checks a user account's roles against fixed role names without regard to case, and produces
 * random tokens from UUIDs.
 */
package com.adobe.amp.spi.util;

import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.List;
import java.util.UUID;

public class SecurityUtils {

    public static String generateRandom() {
        // A random UUID with its dashes removed leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isPublisher(UserAccount account)
    {
        return isUserInRole(account, "publisher");
    }
    public static boolean isAdministrator(UserAccount account)
    {
        return isUserInRole(account, "administrator");
    }

    public static boolean isSubscriber(UserAccount account)
    {
        return isUserInRole(account, "subscriber");
    }

    /**
     * Returns false for a null account or a null role list, skips null entries, and returns true
     * once any entry equals the role ignoring case, so "Publisher" matches "publisher".
     */
    public static boolean isUserInRole(UserAccount account, String role)
    {
        if (account != null)
        {
            List<String> roles = account.getRoles();
            if (roles != null)
            {
                return roles
                    .stream()
                    .filter(s -> s != null && s.equalsIgnoreCase(role))
                    .findFirst()
                    .isPresent();
            }
            else
                return false;
        }
        else
            return false;
    }
}
