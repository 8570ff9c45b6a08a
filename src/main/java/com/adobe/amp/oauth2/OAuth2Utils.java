/*
 * Turns a granted access token into the JSON summary passed on about the token of an API call.
 */
package com.adobe.amp.oauth2;

import com.adobe.amp.security.util.Utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;

public final class OAuth2Utils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OAuth2Utils() {
    }

    /**
     * What the API's backend is told about the token of a call, as JSON.
     */
    public static String getSerializedTokenInfo(ServerAccessToken token) throws Exception {
        // Insertion order keeps the JSON keys in this order: client_id, user, scope, grant_type,
        // issued_at, expires_in.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("client_id", token.getClient().getClientId());
        // A token without a subject gives "user": null.
        info.put("user", token.getSubject() != null ? token.getSubject().getLogin() : null);
        // The scopes go out as one space-separated string, the way OAuth2 writes them.
        info.put("scope", Utils.join(Utils.convertPermissionsToScopes(token.getScopes()), " "));
        info.put("grant_type", token.getGrantType());
        info.put("issued_at", token.getIssuedAt());
        info.put("expires_in", token.getExpiresIn());
        return MAPPER.writeValueAsString(info);
    }
}
