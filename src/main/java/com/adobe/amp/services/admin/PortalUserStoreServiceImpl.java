/*
 * REST endpoints under store manage user store connectors for the caller's organization. They list
 * connector types, fetch a connector's config template or a saved store as JSON, and add, update,
 * delete or list stores. JSON conversion in both directions goes through AngularJsonBuilder, and
 * persistence goes through the security service. Adding and updating reject the scripted
 * JavaScript connector while scripting is in protected mode, and refuse a logon identifier already
 * used as a SAML identity provider name. A thrown UserStoreServiceException reaches the client
 * through UserStoreServiceExceptionMapper as a 500 JSON body.
 */
package com.adobe.amp.services.admin;

import com.adobe.amp.AbstractRestService;
import com.adobe.amp.spi.models.api.ApiIdentifier;
import com.adobe.amp.spi.portal.PortalUserStoreService;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.UserStorePair;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("store")
public class PortalUserStoreServiceImpl extends AbstractRestService implements PortalUserStoreService {

    @Override
    public Collection<ConnectorIdentifier> getUserStores() throws Exception {
        return getSecurityService().getConnectorIdentifiers();
    }

    @Override
    public String getUserStoreTemplate(ConnectorIdentifier identifier, String lang)
            throws Exception {
        SecurityService securityService = getSecurityService();
        UserStoreConfigTemplate userStoreConfigTemplate = securityService
                .getUserStoreConfigTemplate(identifier);
        Locale localeObj = null;
        // Only "ja" or "_ja", trimmed and case ignored, selects Japanese; any other value, or
        // none, passes a null locale to the builder.
        if ((lang != null)
                && (lang.trim().equalsIgnoreCase("ja") || lang.trim().equalsIgnoreCase("_ja"))) {
            localeObj = Locale.JAPANESE;
        }
        return new AngularJsonBuilder(userStoreConfigTemplate, localeObj).getJSON();
    }

    @Override
    public Response addUserStore(String configJson)  throws Exception {
        SecurityService securityService = getSecurityService();

        AngularJsonBuilder jsonBuilder = new AngularJsonBuilder(getSecurityService());
        UserStoreConfig config = jsonBuilder.getConfigFromJSON(configJson);
        // Runs before the other checks, so a scripted connector in protected mode fails with an
        // exception rather than a 400 response.
        checkForJavaScriptConnector(config.getIdentifier());

        if(!validateLogonIdentifier(config.getLogonIdentifier())) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new PortalException(Messages.getString("PortalUserStoreServiceImpl.NameIdpConflict",
                            config.getLogonIdentifier()), "error")).build();
        }

        // The store always belongs to the caller's organization, whatever the JSON said.
        config.setOrganization(getUserOrganization());

        ReadOnlyUserStore addedStore = securityService.addUserStore(config);

        // The response body is a hand-built JSON object holding only the new store's id.
        return Response.ok().entity("{\"storeid\": \"" + addedStore.getId() + "\"}").build();
    }

    /**
     * Returns true when the identifier is null or blank, or when no SAML identity provider of the
     * caller's organization has that name. For example, a store named corp-sso is rejected if an
     * IdP named corp-sso exists.
     */
    public boolean validateLogonIdentifier(String logonIdentifier) {
        if(logonIdentifier == null || logonIdentifier.trim().isEmpty()) {
            return true;
        }
        SecurityService svc = getSecurityService();
        return svc.getFederationProviderService(getUserOrganization()).getSAMLidentityProvider(logonIdentifier) == null;
    }
    @Override
    public String getUserStore(String storeId, String lang)  throws Exception {
        SecurityService securityService = getSecurityService();
        UserStoreConfig userStoreConfig = securityService.getUserStoreConfig(storeId);
        Locale localeObj = null;
        // Same locale rule as the template endpoint: only "ja" or "_ja" selects Japanese.
        if ((lang != null) && (lang.trim().equalsIgnoreCase("ja")
                || lang.trim().equalsIgnoreCase("_ja"))) {
            localeObj = Locale.JAPANESE;
        }
        return new AngularJsonBuilder(userStoreConfig, securityService, localeObj).getJSON();
    }

    @Override
    public Response updateUserStore(String configJson, String storeId)  throws Exception {
        SecurityService securityService = getSecurityService();

        AngularJsonBuilder jsonBuilder = new AngularJsonBuilder(securityService);
        UserStoreConfig config = jsonBuilder.getConfigFromJSON(configJson, storeId);
        checkForJavaScriptConnector(config.getIdentifier());

        UserStoreConfig saved = securityService.getUserStoreConfig(storeId);
        // The conflict check runs only when a saved store exists with no logon identifier and the
        // update supplies a non-blank one. Changing an identifier that was already set is not
        // checked here.
        if(saved != null &&
                (config.getLogonIdentifier() != null && !config.getLogonIdentifier().trim().isEmpty()) &&
                (saved.getLogonIdentifier() == null || saved.getLogonIdentifier().trim().isEmpty())) {
            if (!validateLogonIdentifier(config.getLogonIdentifier())) {
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new PortalException(Messages.getString("PortalUserStoreServiceImpl.NameIdpConflict",
                                config.getLogonIdentifier()), "error")).build();
            }
        }
        securityService.updateUserStore(config, storeId);
        return Response.ok().build();
    }

    @Override
    public boolean deleteUserStore(String storeId)  throws Exception{
        Collection<ApiIdentifier> apisForUserStore = getResourceConfigService().getApisForUserStore(storeId);
        // A store still referenced by any API cannot be removed, and the thrown exception becomes
        // a 500 response.
        if(apisForUserStore.size() > 0){
            throw new UserStoreServiceException(Messages.getString("PortalUserStoreServiceImpl.0"));
        }
        return getSecurityService().deleteUserStore(getUserOrganization(), storeId);
    }

    @Override
    public List<UserStorePair> getAllStores() throws Exception{
        return getSecurityService().getUserStores(getUserOrganization());
    }


    /**
     * Matches the connector's bundle name case-insensitively and throws only when the scripting
     * service reports protected mode; other connectors always pass.
     */
    protected void checkForJavaScriptConnector(ConnectorIdentifier identifier){
        if(identifier.getBundleName().equalsIgnoreCase("com.adobe.amp.connector-scripted-js")) {
            if (getSecurityService().getScriptService().getScriptingConfig().isProtectedMode()) {
                throw new UserStoreServiceException(
                        Messages.getString("PortalUserStoreServiceImpl.ScriptProtected")
                );
            }
        }
    }

}
