package com.adobe.amp.oauth2.auth;

import com.adobe.amp.oauth2.OAuth2Client;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Signs in the users of an OAuth2 client that has no signed-in user yet.
 */
public interface OAuth2Authenticator {

    /**
     * Answers an authorization request of the client that came without a signed-in user: the
     * sign-in page, the result of a sign-in posted from it, or the way to the identity provider.
     *
     * @param form the form posted with the request, empty for a GET
     */
    Response authenticate(ContainerRequestContext request, MultivaluedMap<String, String> form, OAuth2Client client);
}
