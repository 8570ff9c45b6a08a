/*
 * Handles portal login, logout, password reset and change, login status and organization
 * resolution, returning JAX-RS Responses throughout. Login passes through validateCredentials,
 * which rejects blank fields and trims the username, then getAuthResult, which looks the account
 * up in the organization's user store, checks that it is enabled and holds an allowed role, and
 * then checks the password. On success a session is opened, metrics enrollment is queued on a
 * thread pool, onLoginSuccess enrolls the user, and a LoginResponseHandler delivers the session id
 * either as cookies or as a token in the body. The password notifier is built lazily and shared by
 * forgotPassword and resetPassword.
 */
package com.adobe.amp;

import com.adobe.amp.services.ServiceConstants;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.api.ApiPortalCredentials;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.multitenancy.bean.Organization;
import com.adobe.amp.spi.multitenancy.exception.MultiTenancyException;
import com.adobe.amp.spi.portal.UserLoginService;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.AMPSessionManager;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.federation.FederationProviderSevice;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpLoginInfo;
import com.adobe.amp.spi.userstore.federation.saml.SAMLSpConfiguration;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.util.Utils;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.script.ScriptException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Supports login and sessions for a portal user. */
public abstract class UserLoginServiceImpl extends AbstractKeyStoreService implements UserLoginService{

    /**
     * Prefix that getMessage strips from the front of script error messages.
     */
    private static final String JAVA_SCRIPT_EXCEPTION_ERROR = "Error: ";
    private static final Logger log = LogManager.getLogger(UserLoginServiceImpl.class.getName());

    /**
     * Ten fixed worker threads run the enrollment tasks queued by enrollUserToMetrics, so login
     * does not wait for metric setup.
     */
    private ExecutorService metricRegThreadPool = Executors.newFixedThreadPool(10);

    /**
     * Volatile so that the double-checked locking in getPasswordNotifier hands other threads a
     * fully built notifier.
     */
    private volatile PasswordNotifier passwordNotifier;

    /**
     * Injected by JAX-RS; the cookie handler reads isSecure from it to set the secure flag on the
     * session cookies.
     */
    @Context
    private SecurityContext securityContext;

    public static final int FILE_SIZE_LIMIT = 2000000;

    @Override
    public Response login(ApiPortalCredentials creds) {
        // A new handler is built on each call because it is an inner class that reads this
        // instance's context path and security context.
        return _login(creds, new CookiesBasedResponsehandler());
    }

    @Override
    public Response loginForToken(ApiPortalCredentials creds) {
        // Token login reuses the stateless singleton handler, which returns the session id in the
        // body rather than in cookies.
        return _login(creds, BearerTokenBasedResponseHandler.INSTANCE);
    }

    /**
     * This class represent the result of a user authentication
     */
    private class AuthenticationResult {
        private static final String SUCCESS = "SUCCESS";
        private static final String FAILURE = "FAILURE";
        private PortalUserAccount account;
        private String error;
        /**
         * Starts as FAILURE, so every early return in getAuthResult that only sets error counts as
         * a failed login.
         */
        private String status = FAILURE;
    }

    /**
     * Returns 400 with the validation error for blank credentials, 401 with the authentication
     * error, 500 with a generic message on any unexpected exception, and otherwise whatever the
     * handler builds from the user and the session id.
     */
    protected Response _login(ApiPortalCredentials creds, LoginResponseHandler responseHandler) {
        PortalException response = validateCredentials(creds);
        if (response == null) {
            // One error body serves both failure branches below.
            response = new PortalException();
            try {
                AuthenticationResult result = getAuthResult(creds);
                if (AuthenticationResult.SUCCESS.equals(result.status)) {
                    log.info(PortalMessages.getString("UserLoginServiceImpl.loginsuccessaudit"), creds.getUsername());
                    PortalUserAccount account = result.account;

                    // Queued before the session is created and run asynchronously, so an
                    // enrollment failure does not change the login result.
                    enrollUserToMetrics(account);

                    AMPSessionManager sessionMgr = getSecurityService().getPortalSessionManager();

                    // The id of this session becomes the cookie value or the token, and logout and
                    // revokeToken later remove the session by that id.
                    AMPSession session = sessionMgr.getNewSession(account);
                    ApiUser user = onLoginSuccess(account);

                    return responseHandler.getResponse(user, session.getId());
                }
                log.info(PortalMessages.getString("UserLoginServiceImpl.invalidlogonattempt"), creds.getUsername(), result.error);
                response.setStatus("error");
                response.setError(result.error);
                // The message comes from getAuthResult, so a wrong password and an unknown user
                // both give the same incorrect-username-or-password text.
                return Response.status(Status.UNAUTHORIZED).entity(response).build();
            } catch (Exception e) {
                // catch generic exception here
                // so that no system exception is returned
                log.error(PortalMessages.getString("UserLoginServiceImpl.cannotauthenticate"), e);
                response.setStatus("error");
                response.setError(PortalMessages.getString("UserLoginServiceImpl.servererror"));

                return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        }
        // Reached only when validateCredentials returned an error, whose status field reads
        // "unauthorized" even though the HTTP code is 400.
        return Response.status(Status.BAD_REQUEST).entity(response).build();
    }

    /**
     * Returns null when both fields are present. The password is not trimmed, so a password of
     * only spaces passes this check, while a username of only spaces is rejected.
     */
    private PortalException validateCredentials(ApiPortalCredentials creds) {
        String username = creds.getUsername();

        if ((username == null) || username.trim().equals("")) {
            return getUnAuthorizedResponse(PortalMessages.getString("UserLoginServiceImpl.blankusername"));
        }

        String password = creds.getPassword();
        if ((password == null) || password.equals("")) {
            return getUnAuthorizedResponse(PortalMessages.getString("UserLoginServiceImpl.blankpassword"));
        }

        // Writes the trimmed name back, so "  alice " is looked up, authenticated and logged as
        // "alice".
        creds.setUsername(username.trim());
        return null;
    }

    /**
     * The checks run in order: account lookup, enabled flag, roles, then password. As a result, a
     * locked or role-less account is reported before its password is ever checked.
     */
    private AuthenticationResult getAuthResult(ApiPortalCredentials credentials) {
        AuthenticationResult result = new AuthenticationResult();

        try {
            String organization = credentials.getOrganization();

            PortalUserStore store = getSecurityService().getPortalUserStore(organization);
            // The cast relies on the portal store returning PortalUserAccount instances.
            PortalUserAccount account = (PortalUserAccount) store.getUser(credentials.getUsername(), true);
            if (account == null) {
                result.error = PortalMessages.getString("UserLoginServiceImpl.incorrectusernamepassword");
                return result;
            }
            if (!account.getAccountEnabled()) {
                result.error = PortalMessages.getString("UserLoginServiceImpl.accountlocked");
                return result;
            }
            // Throws UserAccountException when the account has no allowed role; the catch below
            // turns that exception's message into the result error.
            validateRoles(account);

            // A null uid means the password did not match.
            String uid = store.AuthenticateUser(credentials.getUsername(), credentials.getPassword());

            if (uid == null) {
                result.error = PortalMessages.getString("UserLoginServiceImpl.incorrectusernamepassword");
                return result;
            }

            result.status = AuthenticationResult.SUCCESS;
            result.account = account;
            return result;
        } catch (UserAccountException | UserStoreServiceException e) {
            //In case of ScriptException, provide the exception message presented by JavaScript
            log.debug(PortalMessages.getString("UserLoginServiceImpl.cannotauthuser") + credentials.getUsername(), e);
            // When the cause is a ScriptException its message is trimmed by getMessage; otherwise
            // the wrapper's own message is used.
            result.error = e.getCause() instanceof ScriptException ? getMessage(e.getCause()) : e.getMessage();
            return result;
        }
    }

    /**
     * Example: "Error: Invalid user in <eval> at line number 3" gives a beginIndex of 0 plus 7 and
     * an endIndex at "in <eval>", which yields "Invalid user " with its trailing space kept.
     * Messages from non-script exceptions and null messages are returned unchanged.
     */
    protected String getMessage(Throwable e) {
        String errorMsg = e.getMessage();
        if ((e instanceof ScriptException) && (errorMsg!=null)) {
            // In case of ScriptException, strip the "Error: " prefix and the script location suffix
           int beginIndex = errorMsg.indexOf(JAVA_SCRIPT_EXCEPTION_ERROR);
           // Without the prefix, the text is kept from its start.
           if (beginIndex==-1) {
               beginIndex=0;
           } else {
               beginIndex+=JAVA_SCRIPT_EXCEPTION_ERROR.length();
           }
           int endIndex = errorMsg.indexOf("in <eval> at ");
           // Without the location suffix, the text is kept to its end.
           if (endIndex==-1) {
               endIndex=errorMsg.length();
           }
           return errorMsg.substring(beginIndex, endIndex);
        }
        return errorMsg;
    }

    /**
     * check if this user is allowed to login
     * this will throw exception if user is not allowed to login.
     * @param account
     * @throws UserAccountException
     */
    public void validateRoles(UserAccount account) throws UserAccountException {
        List<String> roles = account.getRoles();
        // A null or empty role list is rejected. Otherwise at least one role must appear in
        // getAllowedRoles, which subclasses may override.
        if ((roles == null) || (roles.size() <= 0) || Collections.disjoint(account.getRoles(), getAllowedRoles())) {
            throw new UserAccountException(PortalMessages.getString("UserLoginServiceImpl.unauthorizeduser"));
        }
    }

    /**
     * Builds only the error body; each caller chooses the HTTP status.
     */
    protected PortalException getUnAuthorizedResponse(String message) {
        PortalException portalException = new PortalException();
        portalException.setStatus("unauthorized");
        portalException.setError(message);

        return portalException;
    }

    @Override
    public Response logout(String cookie) {
        // The cookie value is the session id set at login.
        if (cookie != null) {
            getSecurityService().getPortalSessionManager().removeSession(cookie);
            String portalServerPath = getPortalContextPath();
            // Each cookie has an empty value and a max age of 0, so the browser drops it. The four
            // paths must match those set in CookiesBasedResponsehandler, or the browser keeps the
            // login cookies; with a context path of "/", the first path is "/analytics".
            NewCookie metricsCookie = new NewCookie("AMPSESSIONID",
                    "",
                    portalServerPath + "analytics",
                    null,
                    "",
                    0,
                    false);
            NewCookie apiCookie = new NewCookie("AMPSESSIONID",
                    "",
                    portalServerPath + "amp",
                    null,
                    "",
                    0,
                    false);
            NewCookie publisherCookie = new NewCookie("AMPSESSIONID",
                    "",
                    portalServerPath + "portal",
                    null,
                    "",
                    0,
                    false);
            NewCookie adminCookie = new NewCookie("AMPSESSIONID",
                    "",
                    portalServerPath + "admin",
                    null,
                    "",
                    0,
                    false);
            return Response.ok().cookie(metricsCookie, apiCookie, publisherCookie, adminCookie).build();
        }
        // With no cookie there is nothing to remove, and the call still succeeds.
        return Response.ok().build();
    }

    @Override
    public Response revokeToken(String token) {
        if (token != null) {
            // The token is the session id issued by loginForToken.
            getSecurityService().getPortalSessionManager().removeSession(token);
        }
        return Response.ok().build();
    }

    @Override
    public Response forgotPassword(String organization, String userName) {
        // The assignment inside the condition trims userName before the empty check, so null or
        // whitespace-only names give 400 and later calls receive the trimmed name.
        if ((userName == null) || (userName = userName.trim()).equals("")) {
            return Response.status(Status.BAD_REQUEST).build();
        }
        try {
            getPasswordNotifier().resetPassword(organization, userName);
        } catch (Exception e) {
            // log the failure and report a server error
            if (log.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                log.debug(DebugMarkers.RUNTIME_SECURITY, PortalMessages.getString("UserLoginServiceImpl.cantreset")
                        + userName, e);
            } else {
                log.error(PortalMessages.getString("UserLoginServiceImpl.cantreset")
                        + userName + ". Cause: " + e.getMessage());
            }
            return Response.serverError().build();
        }
        return Response.ok().build();
    }


    /**
     * this function can be overriden to replace the instance of PasswordNotifier
     * **/
    public PasswordNotifier getPasswordNotifier() {
        // Double-checked locking. The lock is the class object, shared by all instances, while the
        // field belongs to each instance.
        if (null == passwordNotifier) {
            synchronized (UserLoginServiceImpl.class) {
                if (null == passwordNotifier) {
                    passwordNotifier = new PasswordNotifier(getNotificationService(),
                            getSecurityService(),
                            getConfigService().getCoreConfig());
                }
            }
        }

        return passwordNotifier;

    }

    @Override
    public Response resetPassword(String organization, String resetCode, String password) {
        try {
            PortalUserStore portalUserStore = getSecurityService().getPortalUserStore(organization);
            PortalUserAccount userAccount = portalUserStore.resetPassword(
                    resetCode, password);

            // The completion email goes out only after the store reset succeeds and only when the
            // security config enables it.
            if (getSecurityService().getSecurityConfig().isSendResetPasswordCompleteEmail()) {
                getPasswordNotifier().resetPasswordCompleted(userAccount);
            }
        } catch (Exception e) {
            // Account errors give 500 with their message, multi-tenancy errors give the HTTP
            // status mapped from the exception's own status, and any other failure gives a bare
            // 500.
            if (e instanceof UserAccountException) {
                return Response.serverError().entity(((UserAccountException) e).getMessage()).build();
            }
            if (e instanceof MultiTenancyException) {
                MultiTenancyException multiTenancyException = (MultiTenancyException) e;
                return Response.status(MultiTenancyException.getStatusMapping().get(multiTenancyException.getStatus())).entity(e.getMessage()).build();
            }
            return Response.serverError().build();
        }
        return Response.ok().build();
    }

    @Override
    public Response changePassword(String newPassword, String oldPassword) {
        try {
            // Acts on the current request's user and that user's organization. Store errors become
            // 400 with a PortalException carrying the message.
            getSecurityService().getPortalUserStore(getUserOrganization()).changePassword(getUser(), oldPassword, newPassword);
            return Response.ok().build();
        } catch (UserAccountException | UserStoreServiceException e) {
            return Response.status(Status.BAD_REQUEST).entity(new PortalException(e.getMessage())).build();
        }
    }

	protected ApiUser onLoginSuccess(PortalUserAccount account) {
		// The returned ApiUser becomes the login response body. Subclasses may override this to
		// change what login returns.
		return getResourceConfigService().enrollUserIfNot(account);
	}

    @Override
    public Response getLoginStatus() {
        String user = getUser();
        // A null user means the request carries no logged-in user.
        if (null == user) {
            return Response.status(Status.UNAUTHORIZED).entity(getUnAuthorizedResponse(PortalMessages.getString("UserLoginServiceImpl.requiredlogin"))).build();
        }
        // Escaping keeps quotes and backslashes in the name from breaking the hand-built JSON; for
        // example a"b is sent as a\"b.
        String escapedString = StringEscapeUtils.escapeJavaScript(user);
        return Response.status(Status.OK).entity("{\"username\":\"" + escapedString + "\"}").build();
    }

    @Override
    public Response getAllStores(String organization) throws Exception {

        // The given name is mapped through getOrganizationForLogin before its user stores are
        // listed.
        String organizationForLogin = getOrganizationForLogin(organization);
        return Response.ok().entity(getSecurityService().getUserStores(organizationForLogin)).build();
    }

	private void enrollUserToMetrics(UserAccount account) {
		// The exception stays inside the returned Future, which is not kept, so the error logged
		// here is the only trace of a failed enrollment.
		metricRegThreadPool.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				try {
					getMetricService().prepareUser(account);
					return null;
				} catch (Exception e) {
					log.error(DebugMarkers.PORTAL, PortalMessages.getString("UserLoginServiceImpl.cannotenrolluser")
							+ account.getUserName() + PortalMessages.getString("UserLoginServiceImpl.analytics"), e);
					throw e;
				}
			}
		});
	}

    protected String getPortalContextPath() {
        // Examples: a null or blank path gives "/", "portal/" gives "/portal/", and "/ctx/" is
        // returned as is. No trailing slash is added.
        String portalServerPath = getConfigService().getCoreConfig().getPortalContextPath();
        if(portalServerPath == null || portalServerPath.trim().isEmpty())
            return "/";

        if (!portalServerPath.startsWith("/"))
            return "/" + portalServerPath;

        return portalServerPath;
    }

    protected List<String> getAllowedRoles() {
        // Subclasses override this to widen or narrow who may log in.
        return ServiceConstants.VALID_PORTAL_ROLES;
    }

    /**
     * Returns if this system is multi-tenant or not
     *
     * @return
     */
    @Override
    public Response isMultiTenantSystem() {
        try {
            //return true if Federation IDP is configured in AMP.
            List<String> providerNames = getSecurityService().getFederationProviderService().getActiveSAMLIdentityProviderNames();
            if (providerNames == null || providerNames.isEmpty()) {
                Set<String> organizationNames = getResourceConfigService().getOrganizationNames();

                //return true if organizations are present in AMP
                if (organizationNames == null || organizationNames.isEmpty()) {
                    return Response.ok().entity(false).build();
                }
            }
            return Response.ok().entity(true).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    /**
     * Returns the sso urls.
     * Return the login info for the given name, or NOT_FOUND if it cannot be resolved.
     */
    @Override
    public Response resolveOrganizationName(String organizationName) {

        // The name is first tried as an identity provider name; only when no such provider exists
        // is it treated as an organization.
        FederationProviderSevice federationProviderSevice = getSecurityService().getFederationProviderService();

        SAMLIdpConfiguration idpConfiguration = federationProviderSevice.getSAMLidentityProvider(organizationName);
        if (idpConfiguration != null) {
            SAMLSpConfiguration spConfiguration = federationProviderSevice.getSAMLServiceProvider(idpConfiguration.getSpToUse());
            // A disabled provider, or one with no matching service provider, falls through to 404
            // without trying the organization lookup.
            if (spConfiguration != null && idpConfiguration.isEnabled()) {
                // return the SAML SSO url for login
                String ssoURL = Utils.getPortalBaseURL(getConfigService().getCoreConfig()) + "amp/saml/login/" + "default" + "?idp=" + idpConfiguration.getName();
                SAMLIdpLoginInfo idpLoginInfo = new SAMLIdpLoginInfo(idpConfiguration, ssoURL);
                return Response.ok().entity(new LoginResolveResponse("saml", idpLoginInfo)).build();
            }
        } else {
            String organization = getOrganizationForLogin(organizationName);

            final String organizationDisplayName;
            try {
                // An unknown organization raises MultiTenancyException, which is answered with
                // 404.
                Organization organizationObject = getResourceConfigService().getOrganization(organization);
                organizationDisplayName = organizationObject.getOrganizationDisplayName();
            } catch (MultiTenancyException e) {
                return Response.status(Status.NOT_FOUND).build();
            }

            if (organization != null) {
                FederationProviderSevice providerSevice = getSecurityService().getFederationProviderService(organization);
                // Builds one login entry per active provider of that organization, with the
                // organization name in the login path.
                List<SAMLIdpLoginInfo> idps = providerSevice.getActiveSAMLIdentityProviders()
                        .values().stream()
                        .map(idpConfig -> {
                            final String ssoURL = Utils.getPortalBaseURL(getConfigService().getCoreConfig()) + "amp/saml/login/" + organization + "?idp=" + idpConfig.getName();
                            return new SAMLIdpLoginInfo(idpConfig, ssoURL);
                        }).collect(Collectors.toList());
                // The response carries type "organization", the resolved name, its display name
                // and the provider list, which may be empty.
                return Response.ok().entity(new LoginResolveResponse("organization", organization, organizationDisplayName, idps)).build();
            }
        }
        return Response.status(Status.NOT_FOUND).build();
    }


    /**
     * JSON body for resolveOrganizationName. The SAML constructor leaves organizationName at
     * "default" and the display name null.
     */
    public static class LoginResolveResponse {
        private List<SAMLIdpLoginInfo> loginInfo;
        private String type;
        private String organizationName = "default";
        private String organizationDisplayName = null;

        public LoginResolveResponse(String type, String organization, String organizationDisplayName) {
            setType(type);
            setOrganizationName(organization);
            setOrganizationDisplayName(organizationDisplayName);
        }

        public LoginResolveResponse(String type, SAMLIdpLoginInfo loginInfo) {
            setType(type);
            // The single entry is wrapped in an immutable one-element list.
            setLoginInfo(Collections.singletonList(loginInfo));
        }

        public LoginResolveResponse(String type, String organization, String organizationDisplayName, List<SAMLIdpLoginInfo> loginInfo) {
            this(type, organization, organizationDisplayName);
            setLoginInfo(loginInfo);
        }

        public List<SAMLIdpLoginInfo> getLoginInfo() {
            return loginInfo;
        }

        public void setLoginInfo(List<SAMLIdpLoginInfo> loginInfo) {
            this.loginInfo = loginInfo;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public void setOrganizationName(String organizationName) {
            this.organizationName = organizationName;
        }

        public String getOrganizationDisplayName() {
            return organizationDisplayName;
        }

        public void setOrganizationDisplayName(String organizationDisplayName) {
            this.organizationDisplayName = organizationDisplayName;
        }

    }

    /**
     * An inner class so that it can read the outer instance's context path and injected security
     * context.
     */
    private class CookiesBasedResponsehandler implements LoginResponseHandler {

        @Override
        public Response getResponse(ApiUser user, String sessionId) {

            String portalServerPath = getPortalContextPath();
            // The secure flag follows whether the JAX-RS security context reports the request as
            // secure.
            boolean isSecure = securityContext.isSecure();

            // The same session id is set under four paths. DEFAULT_MAX_AGE sends no max age, so
            // each cookie lasts for the browser session; logout expires the same four paths.
            NewCookie metricsCookie = new NewCookie("AMPSESSIONID",
                    sessionId,
                    portalServerPath + "analytics",
                    null,
                    "",
                    NewCookie.DEFAULT_MAX_AGE,
                    isSecure);

            NewCookie apiCookie = new NewCookie("AMPSESSIONID",
                    sessionId,
                    portalServerPath + "amp",
                    null,
                    "",
                    NewCookie.DEFAULT_MAX_AGE,
                    isSecure);
            NewCookie publisherCookie = new NewCookie("AMPSESSIONID",
                    sessionId,
                    portalServerPath + "portal",
                    null,
                    "",
                    NewCookie.DEFAULT_MAX_AGE,
                    isSecure);
            NewCookie adminCookie = new NewCookie("AMPSESSIONID",
                    sessionId,
                    portalServerPath + "admin",
                    null,
                    "",
                    NewCookie.DEFAULT_MAX_AGE,
                    isSecure);
            // The user is the body and the session travels only in the cookies.
            return Response.ok(user)
                    .cookie(metricsCookie, apiCookie, publisherCookie, adminCookie)
                    .build();
        }

    }
    private static class BearerTokenBasedResponseHandler implements LoginResponseHandler {
        /**
         * A single shared instance is enough because the handler keeps no state.
         */
        private final static BearerTokenBasedResponseHandler INSTANCE =  new BearerTokenBasedResponseHandler();

        @Override
        public Response getResponse(ApiUser user, String sessionId) {
            return Response.ok(new TokenBasedResponse(sessionId, user)).build();
        }
    }

    /**
     * Body for token login, holding the session id as token next to the user.
     */
    public static class TokenBasedResponse {
        private final String token;

        /**
         * JsonUnwrapped puts the user's properties at the top level beside "token" rather than
         * under a "user" key.
         */
        @JsonUnwrapped
        private final ApiUser user;

        public String getToken() {
            return token;
        }

        public ApiUser getUser() {
            return user;
        }

        public TokenBasedResponse(String token, ApiUser user) {
            this.token = token;
            this.user = user;
        }
    }

    /**
     * Strategy for delivering the session id; _login calls it once, after the session is created.
     */
    private static interface LoginResponseHandler {
        Response getResponse(ApiUser user, String sessionId);
    }
}
