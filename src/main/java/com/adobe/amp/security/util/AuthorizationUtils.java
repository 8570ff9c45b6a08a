package com.adobe.amp.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the parts of an Authorization header.
 */
public final class AuthorizationUtils {

    private AuthorizationUtils() {
    }

    /**
     * The scheme and the credentials of the header, or null when the header is missing or of
     * another scheme (compared ignoring case).
     */
    public static String[] getPair(String authHeader, String scheme) {
        if (authHeader != null) {
            String[] pair = authHeader.trim().split("\\s+", 2);
            if (pair.length == 2 && pair[0].equalsIgnoreCase(scheme)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * The user name and password of a Basic header, or null when it holds none.
     */
    public static String[] getBasicUserNamePassword(String authHeader) {
        String[] pair = getPair(authHeader, "Basic");
        if (pair != null) {
            try {
                String credentials = new String(Base64.getDecoder().decode(pair[1]), StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                if (colon > 0) {
                    return new String[] { credentials.substring(0, colon), credentials.substring(colon + 1) };
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
