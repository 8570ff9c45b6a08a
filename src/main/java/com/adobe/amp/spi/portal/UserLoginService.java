/*
 * Declares the HTTP endpoints for sign-in and account upkeep: password login with or without a
 * returned token, logout, token revocation, login status, password recovery, reset and change,
 * user store listing and organization lookup. JAX-RS annotations bind each method to a verb and a
 * relative path, and map cookies, query strings and form fields to parameters.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.models.api.ApiPortalCredentials;
import com.adobe.amp.spi.security.PublicAPI;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

public interface UserLoginService {

    /**
     * Name of the cookie that logout takes its session ID from.
     */
    static final String AMPSESSIONID = "AMPSESSIONID";
    /**
     * Same text as the query parameter name that revokeToken writes out as a literal, so the two
     * must change together.
     */
    static final String TOKEN        = "token";


    /**
     * Web service for password based authentication
     */

    @POST
    @Consumes ({ "application/json" })
    @Produces ({ "application/json" })
    @Path ("login")
    @PublicAPI
    Response login(ApiPortalCredentials creds);

    /**
     * Exactly same as the login method above, but also returns authentication token as part of the response.
     */

    @POST
    @Consumes ({ "application/json" })
    @Produces ({ "application/json" })
    @Path ("login/token")
    @PublicAPI
    Response loginForToken(ApiPortalCredentials creds);

    /**
     * Logs out an user
     */
    @GET
    @Path ("logout")
    Response logout(@CookieParam (value = AMPSESSIONID) String sessionID);
    
    //
    // Remove the specified auth-token from the app cache.
    //
    @GET
    @Path ("logout/revoke")
    @PublicAPI
    Response revokeToken(@QueryParam(value="token") String token);

    /**
     * Returns the current status of the user login
     */
    @GET
    @Produces ({ "application/json" })
    @Path ("loginstatus")
    Response getLoginStatus();

    /**
     * A missing organization field arrives as "default" rather than null, while a missing username
     * arrives as null.
     */
    @POST
    @Path ("forgot_password")
    @Produces ({ "application/json" })
    @PublicAPI
    Response forgotPassword(@FormParam (value = "organization") @DefaultValue ("default") String orgName,
            @FormParam (value = "username") String username);

    @POST
    @Path ("reset_password")
    @Produces ({ "application/json" })
    @PublicAPI
    Response resetPassword(@FormParam (value = "organization") @DefaultValue ("default") String orgName,
            @FormParam (value = "code") String code, @FormParam (value = "password") String Password);

    /**
     * Accepts only urlencoded form bodies, and unlike the other password endpoints it carries no
     * PublicAPI mark.
     */
    @POST
    @Consumes ({ "application/x-www-form-urlencoded" })
    @Path ("user/password")
    @Produces ({ "application/json" })
    Response changePassword(@FormParam (value = "newpassword") String newpassword, @FormParam (
            value = "oldpassword") String oldpassword);
    
    /**
     * JAX-RS ignores the leading slash in a method-level path, so this resolves beside the other
     * login paths.
     */
    @GET
    @Produces ({ "application/json" })
    @Path ("/login/userstore/all")
    Response getAllStores(@QueryParam (value = "organization") @DefaultValue ("default") String orgName)
            throws Exception;

    /**
     * Check if it is multi tenant system
     */
    @GET
    @Path ("login/orgs/active")
    @Produces ({ "text/plain" })
    @PublicAPI
    Response isMultiTenantSystem();

    /**
     * The domain comes from the q query parameter and is null when the request omits it.
     */
    @GET
    @Path ("login/orgs")
    @Produces ({ "application/json" })
    @PublicAPI
    Response resolveOrganizationName(@QueryParam (value = "q") String domainName);
}
