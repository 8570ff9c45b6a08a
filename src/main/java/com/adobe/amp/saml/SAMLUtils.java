package com.adobe.amp.saml;

import javax.servlet.http.HttpServletRequest;

public final class SAMLUtils {

    /**
     * Where the SAML paths of a client name it, as their service provider's alias.
     */
    public static final String ALIAS = "/alias/";

    private SAMLUtils() {
    }

    /**
     * The OAuth2 client the SAML request is for: the parameter client_id, or the alias in the path
     * (".../saml/SSO/alias/&lt;client id&gt;"). Null when it names none, or outside a request
     * (the injected request then has none to stand for).
     */
    public static String getClientId(HttpServletRequest request) {
        String clientId;
        try {
            clientId = request.getParameter("client_id");
        } catch (IllegalStateException e) {
            return null;
        }
        if (clientId == null) {
            String uri = request.getRequestURI();
            int alias = uri.indexOf(ALIAS);
            if (alias >= 0) {
                clientId = uri.substring(alias + ALIAS.length()).split("/")[0];
            }
        }
        return clientId == null || clientId.isEmpty() ? null : clientId;
    }
}
