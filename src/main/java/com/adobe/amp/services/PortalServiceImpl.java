/*
 * Serves the portal's publisher and subscriber requests under the "portal" path: API definitions,
 * subscriptions, applications and their keys, notifications, logos and SLA tiers. Most methods
 * take the signed-in user and organization from the inherited login support, read or change
 * records through the resource config service, and wrap either the result or a PortalException
 * with status "error" in a Response. Edits that need ownership compare the current user with the
 * API's owner id first. setLifecycle, addSLA, deleteSLA and setAuthentication load an API through
 * getApi, change it and save it through updateApi, while createApiFromSwagger and
 * createApiFromFile build new metadata and save it through saveApi. Static fields hold the
 * reserved context words and the canonical logo directory, which is resolved once when the class
 * loads.
 */
package com.adobe.amp.services;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.adobe.amp.UIAPIMetadata;
import com.adobe.amp.UserLoginServiceImpl;
import com.adobe.amp.spi.core.ContextNameAlreadyExistsException;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.SLAConfig;
import com.adobe.amp.spi.models.admin.SLA;
import com.adobe.amp.spi.models.api.ApiAuthorizations;
import com.adobe.amp.spi.models.api.ApiCORSConfig;
import com.adobe.amp.spi.models.api.ApiConstants;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiInfo;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiParameter;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.models.user.SecretKeyType;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.portal.PortalService;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.security.RolesAllowed;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.soapproxy.ServicePort;
import com.adobe.amp.spi.soapproxy.SoapProxyBean;
import com.adobe.amp.spi.soapproxy.SoapProxyException;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.APIVisibility;
import com.adobe.amp.spi.userstore.model.ExternalUserName;
import com.adobe.amp.spi.userstore.model.PagedSearchFilter;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;
import com.adobe.amp.spi.web.CoreConfig;
import com.adobe.amp.util.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.models.HttpMethod;
import io.swagger.models.Info;
import io.swagger.models.Operation;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.parser.SwaggerParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-request state comes only from the injected servlet request; every other field is static and
 * shared by all instances of the resource.
 */
@Path("portal")
public class PortalServiceImpl extends UserLoginServiceImpl implements PortalService {
    /**
     * The no-argument getLogger names the logger after the calling class; the separate log field
     * below, named by class name, is used only when closing the logo output stream.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Injected by JAX-RS for each request; it is read only to pass the current request URL to the
     * SOAP proxy service in saveApi and updateSoapProxy.
     */
    @Context
    private HttpServletRequest servletRequest;

    private static Logger log = LogManager.getLogger(PortalServiceImpl.class.getName());

    /**
     * Contexts that saveApi and updateApi refuse. HashSet.contains is exact and case-sensitive, so
     * a context of "admin" is rejected while "Admin" passes.
     */
    private static HashSet<String> reservedKeywordsForApiContext = new HashSet<String>();

    static {
        reservedKeywordsForApiContext.add("admin");
        reservedKeywordsForApiContext.add("portal");
        reservedKeywordsForApiContext.add("amp");
        reservedKeywordsForApiContext.add("analytics");
        reservedKeywordsForApiContext.add("soaptoRest");
        reservedKeywordsForApiContext.add("oauth2");
        reservedKeywordsForApiContext.add("rest");
        reservedKeywordsForApiContext.add("api");
    };

    /**
     * Canonical logo directory set by the second static initializer; uploadLogo requires each
     * target file's canonical path to start with this value plus a separator.
     */
    private static String logoAbsPath;

    /**
     * Maximum logo size in bytes; the check in uploadLogo is strictly greater-than, so exactly
     * 2000000 bytes is accepted and 2000001 is refused.
     */
    public static final int FILE_SIZE_LIMIT = 2000000;

    /**
     * We assume all services will have some roles that are allowed to call them.
     * This method returns a list of roles.
     */
    @Override
    protected List<String> getAllowedRoles() {
        return Arrays.asList("publisher", "subscriber");
    }

    /**
     * The keystores of the signed-in user.
     */
    @Override
    protected KeyManager getKeyManager() {
        // When no one is signed in, this returns null without querying the store; otherwise the
        // key manager comes from the stored ApiUser, or is null if the store has no such user.
        ApiUser user = getUser() == null ? null : getResourceConfigService().getApiUser(getUserOrganization(), getUser());
        return user == null ? null : user.getKeyManager();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response saveApi(ApiMetadata api) {
        // The order matters: reserved context, then a duplicate name and version in the caller's
        // organization, then timestamps and owner, the optional SOAP rebuild, persisting, and
        // finally a re-read through getApi, so the reply is the stored view rather than the
        // request body.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Saving API  : {}", api);
        SoapProxyBean soapProxyBean=null;
        PortalException response = new PortalException();
        if(reservedKeywordsForApiContext.contains(api.getContext())){
            response.setStatus("error");
            String msg = Messages.getString("PortalServiceImpl.5");
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        ApiMetadata existingapi = getResourceConfigService().getApiMetaData(getUserOrganization(),api.getName(),api.getApiVersion());
        if(null!=existingapi){
            response.setStatus("error");
            String msg = Messages.getString("PortalServiceImpl.2");
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        // One timestamp is used for both creation and last update, so a newly created API reports
        // equal values for the two.
        long time = System.currentTimeMillis();
        api.setCreatetime(time);
        api.setLastupdated(time);
        api.setOwnerid(getUser());

        // For a SOAP proxy, the WSDL is parsed and its service ports become the API's resources,
        // replacing any resources the client sent.
        if(api.isSoapProxy()) {
            LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Creating soap proxy.");
            try {
                // The URL of the current request is passed so the proxy information is built
                // against the portal's own address; an unparsable URL or WSDL ends the save with
                // 400 before anything is stored.
                URL portalUrl = new URL(servletRequest.getRequestURL().toString());
                soapProxyBean = api.getSoapProxyBean();
                soapProxyBean = getSoapProxyService().getSoapProxyInfo(api.getWsdlendpoint(), api.getName(), api.getApiVersion(), null, null, portalUrl, true, soapProxyBean);
                updateApiMetadataWthSoapProxy(api, soapProxyBean);
            } catch (MalformedURLException e) {
                LOGGER.error("Invalid domain for soap proxy.");
                return Response.status(BAD_REQUEST).entity(response).build();
            } catch (SoapProxyException e) {
                LOGGER.error("Not able to parse input wsdl : " + api.getWsdlendpoint() + " for soap proxy.", e);
                return Response.status(BAD_REQUEST).entity(response).build();
            }
        }
        try {
            // The organization is forced to the caller's own, overriding the body, and the store
            // may refuse a context that is already taken, which maps to 400.
            api.setOrganization(getUserOrganization());
            getResourceConfigService().saveApiMetadata(api.getName(), api);
        } catch (ContextNameAlreadyExistsException e) {
            response.setStatus("error");
            String msg = Messages.getString("PortalServiceImpl.3");
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        // The reply is whatever getApi returns for the saved name, version and organization, which
        // is the UIAPIMetadata view of the stored record.
        response.setStatus("success");
        return getApi(api.getApiVersion(), api.getName(), api.getOrganization());
    }

    /**
     * Builds one resource for each service port, each holding one path and one POST operation
     * whose path, mapped name and nickname are "/" plus the port binding type; a binding type
     * "SOAP12" gives "/SOAP12". Each operation copies the API's authentication choice and gets one
     * resource tier per selected API tier.
     */
    private void updateApiMetadataWthSoapProxy(ApiMetadata api, SoapProxyBean soapProxyBean) {
        api.setSoapProxyBean(soapProxyBean);
        Set<ServicePort> servicePorts = soapProxyBean.getServicePorts();
        List<ApiResource> apiResources = new ArrayList<ApiResource>();
        for (ServicePort servicePort : servicePorts) {
            ApiResource apiResource = new ApiResource();
            apiResource.setResourcePath("/"+servicePort.getPortbindingType());
            apiResource.setMapedname("/"+servicePort.getPortbindingType());
            List<Apis> apiList = new ArrayList<Apis>();
            Apis apis = new Apis();
            apis.setPath("/"+servicePort.getPortbindingType());
            List<ApiOperation> apiOperations = new ArrayList<ApiOperation>();
            ApiOperation apioperation =  new ApiOperation();
            apioperation.setMethod("post");
            apioperation.setNickname("/"+servicePort.getPortbindingType());
            apioperation.setAuthenticationselected(api.getAuthenticationselected());
            List<ApiTier> tiers = api.getTiers();
            List<ApiResourceTier> apiResourceTiers = new ArrayList<ApiResourceTier>();
            // Only tiers marked selected are copied, so an API with no selected tier produces
            // operations with an empty tier list.
            for (ApiTier apiTier : tiers) {
                if (apiTier.isSelected()) {
                    ApiResourceTier apiResourceTier = new ApiResourceTier();
                    apiResourceTier.setSelected(apiTier.isSelected());
                    apiResourceTier.setName(apiTier.getName());
                    apiResourceTier.setRateLimit(apiTier.getRateLimit());
                    apiResourceTier.setRateLimitUnit(apiTier.getRateLimitUnit());
                    apiResourceTiers.add(apiResourceTier);
                }
            }
            apioperation.setTiers(apiResourceTiers);
            apiOperations.add(apioperation);
            apis.setOperations(apiOperations);
            apiList.add(apis);
            apiResource.setApis(apiList);
            apiResources.add(apiResource);
        }
        // Any resources already on the API are discarded and replaced by the list built from the
        // ports.
        api.setResources(apiResources);
    }

    @Override
    public Response getLoginStatus() {
        // With no signed-in user this returns null instead of a Response, which JAX-RS sends as an
        // empty 204 reply.
        String user = getUser();
        if(null==user) return null;
        ApiUser apiuser = getResourceConfigService().getApiUser(getUserOrganization(),getUser());
        return Response.ok(apiuser).build();
    }


    @Override
    @RolesAllowed(value={"publisher"})
    public Response updateApi(ApiMetadata api, String oldname,
            String oldversion) {
        // Mirrors saveApi for edits. The existing record is found by the old name and version, and
        // the caller must own it. A rename or new version may not collide with another API. The
        // record is then stamped, optionally rebuilt from the WSDL, stored under the old keys and
        // re-read through getApi.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "In updateApi method with old API name as {} and old version as {}. Updated api : {}", oldname, oldversion, api);
        PortalException response = new PortalException();
        if(reservedKeywordsForApiContext.contains(api.getContext())){
            response.setStatus("error");
            String msg = Messages.getString("PortalServiceImpl.5");
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        // The lookup uses the organization named in the request body, not the caller's
        // organization; a missing record and a foreign owner both give 400 with no body.
        ApiMetadata a = getResourceConfigService().getApiMetaData(api.getOrganization(),oldname,oldversion);
        if(a == null || !isAccessAllowed(a)){
            return Response.status(BAD_REQUEST).build();
        }
        // The collision check runs only when the name or version changes, so saving an API under
        // its own keys does not match itself.
        if(!api.getName().equals(oldname) || !api.getApiVersion().equals(oldversion)){
            ApiMetadata existingapi = getResourceConfigService().getApiMetaData(api.getOrganization(), api.getName(),api.getApiVersion());
            if(null!=existingapi){
                response.setStatus("error");
                String msg = Messages.getString("PortalServiceImpl.2");
                response.setError(msg);
                LOGGER.error(msg);
                return Response.status(BAD_REQUEST).entity(response).build();
            }
        }
        // The creation time is left as the client sent it, and the owner is set to the caller, who
        // the access check has already shown to be the owner.
        api.setLastupdated(System.currentTimeMillis());
        api.setOwnerid(getUser());
        try {
            boolean soapProxy = api.isSoapProxy() ;
            // The SOAP rebuild runs before persisting, so the stored resources reflect the WSDL;
            // if the rebuild fails, nothing is stored and the reply is 400.
            if(soapProxy && !updateSoapProxy(api, response)){
                return Response.status(BAD_REQUEST).entity(response).build();
            }
            getResourceConfigService().updateApiMetadata(api, oldname, oldversion);
        } catch(ContextNameAlreadyExistsException e) {
            response.setStatus("error");
            String msg = Messages.getString("PortalServiceImpl.3");
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        } catch(Exception e){
            response.setStatus("error");
            response.setError(e.getMessage());
            LOGGER.error(e);
            return Response.status(INTERNAL_SERVER_ERROR).entity(response).build();
        }
        response.setStatus("success");
        return getApi(api.getApiVersion(), api.getName(),api.getOrganization());
    }

    /**
     * Same steps as the SOAP branch of saveApi, but failure is reported by returning false so the
     * caller chooses the status; true means the API's resources were replaced.
     */
    private boolean updateSoapProxy(ApiMetadata api, PortalException response) {
        try {
            URL portalUrl = new URL(servletRequest.getRequestURL().toString());
            SoapProxyBean soapProxyBean = api.getSoapProxyBean();
            soapProxyBean = getSoapProxyService().getSoapProxyInfo(api.getWsdlendpoint(),api.getName(),api.getApiVersion(),null,null,portalUrl,true,soapProxyBean);
            updateApiMetadataWthSoapProxy(api,soapProxyBean);
        } catch (MalformedURLException e) {
            LOGGER.error("Invalid domain for soap proxy.");
            return false;
        } catch (SoapProxyException e) {
            LOGGER.error("Not able to parse input wsdl : " + api.getWsdlendpoint() + " for soap proxy.", e);
            return false;
        }
        return true;
    }

    @Override
    public Response updateApiSubscription(ApiUserSubscription subscription) {
        // Passes update=true, so an existing subscription is updated rather than reported as a
        // duplicate; this method carries no role annotation.
        return _subscribeApi(subscription,true);
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response subscribeApi(ApiUserSubscription subscription) {
        // Passes update=false, so an identical active subscription is refused with 400.
        return _subscribeApi(subscription,false);
    }

    /**
     * The target API is looked up by the subscription's target organization, name and version, and
     * deprecated or retired APIs are refused. For a "TRY OUT" tier, matched ignoring case, the API
     * must have a selected tier whose name equals the requested tier exactly, so a request for
     * "try out" needs an API tier spelled "try out".
     */
    public Response _subscribeApi(ApiUserSubscription subscription,boolean update)
    {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "In subscribeApi method with subscription as : {}", subscription);
        ApiMetadata api = getResourceConfigService().getApiMetaData(subscription.getTargetOrganization(),subscription.getApiname(),subscription.getVersion());
        if(api.getLifecycle().equals("deprecated") || api.getLifecycle().equals("retired")){
            PortalException response = new PortalException();
            response.setStatus("error");
            response.setError(Messages.getString("PortalServiceImpl.6")+ " " +Messages.getString(api.getLifecycle().toUpperCase()));
            return Response.status(BAD_REQUEST).entity(response).build();
        }

        boolean isTryOutAllowed = false;
        if(subscription.getTier().equalsIgnoreCase("TRY OUT")){
            for(ApiTier apitier: api.getTiers()){
                if(apitier.getName().equals(subscription.getTier()) && apitier.isSelected()){
                    isTryOutAllowed =true; break;
                }
            }
            if(!isTryOutAllowed){
                PortalException response = new PortalException();
                response.setStatus("error");
                response.setError("Try out is not allowed. Please subscribe to comsume this API");
                return Response.status(BAD_REQUEST).entity(response).build();
            }
        }
        // Existing subscriptions are compared with ApiUserSubscription.equals. A match on a
        // try-out tier returns 200 with no body and changes nothing. A match whose status is not
        // "subscribed", such as "waiting" or "revoked", turns the call into an update. Otherwise a
        // non-update call gets 400.
        List<ApiUserSubscription> allsubs = getResourceConfigService().getAllSubscriptions(getUserOrganization(),getUser());
        for(ApiUserSubscription sub: allsubs){
            if(sub.equals(subscription)) {
                if(subscription.getTier().equalsIgnoreCase("TRY OUT")) return Response.ok().build();
                if (!sub.getStatus().equals("subscribed")) {
                    update = true;
                }
                if (!update) {
                    PortalException response = new PortalException();
                    response.setStatus("error");
                    response.setError("You are already subscribed to this API with this application");
                    return Response.status(BAD_REQUEST).entity(response).build();
                }
            }
        }

        // The status comes from the matching tier's approval flag: "waiting" when approval is
        // required, "subscribed" otherwise. If no tier has the requested name, the status stays as
        // the client sent it.
        for(ApiTier apitier: api.getTiers()){
            if(apitier.getName().equals(subscription.getTier())){
                if(apitier.isApprovalRequired()){
                    subscription.setStatus("waiting");
                }else{
                    subscription.setStatus("subscribed");
                }
            }
        }

        // The user, creation time and owner organization always come from the session, so on an
        // update the creation time is overwritten with the current time.
        subscription.setUser(getUser());
        //Set the createtime
        subscription.setCreatetime(System.currentTimeMillis());
        subscription.setOwnerOrganization(getUserOrganization());
        if(!update)getResourceConfigService().addSubscription(subscription);
        else getResourceConfigService().updateSubscription(subscription);
        return Response.ok(subscription).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response saveApplication(ApiUserApplication app) {
        // A client id in the body marks an edit. The stored application with that id must belong
        // to the caller's organization and user name, or the reply is 403, and it is then updated
        // with the body as given, without generating keys. Without a client id, missing keys are
        // generated and the application is created. Both paths reply with the applications of the
        // ApiUser loaded at the start.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "In saveApplication method with application as : {}", app);
        String username= getUser();
        ApiUser user = getResourceConfigService().getApiUser(getUserOrganization(),username);
        String clientId = app.getClientId();
        if(clientId!=null){
            ApiUserApplication oldApp = getResourceConfigService().getApplication(clientId);
            if(oldApp.getOrganization().equals(getUserOrganization()) && oldApp.getOwnerId().equals(username)){
                getResourceConfigService().updateApplication(app);
            } else {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            return Response.ok(user.getApplications()).build();
        }
        attachKeys(app,false);
        app.setCreatetime(System.currentTimeMillis());
        app.setOrganization(getUserOrganization());
        getResourceConfigService().createApplication(username,app);
        return Response.ok(user.getApplications()).build();
    }

    /**
     * Each key is generated only when regenerate is true or the current value is blank. The client
     * id and secret are generated together when either one is blank, so the pair never mixes an
     * old value with a new one. Token lifetimes are overwritten from the security config on every
     * call.
     */
    private void attachKeys(ApiUserApplication app, boolean regenerate) {
        SecurityService securityService = getSecurityService();
        if (regenerate || StringUtils.isBlank(app.getAppkey())) {
            app.setAppkey(securityService.generateAppKey());
        }
        if (regenerate || StringUtils.isBlank(app.getSandboxappkey())) {
            app.setSandboxappkey(securityService.generateAppKey());
        }
        if (regenerate || StringUtils.isBlank(app.getClientId()) || StringUtils.isBlank(app.getClientSecret())) {
            app.setClientId(securityService.generateAppKey());
            app.setClientSecret(securityService.generateAppKey());
        }

        SecurityConfig securityConfig = securityService.getSecurityConfig();
        app.setAccessTokenLifetime(securityConfig.getoAuthAccessTokenLifetime());
        app.setRefreshTokenLifetime(securityConfig.getoAuthRefreshTokenLifetime());
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response deleteApplication(String appkey) {
        // Deletes by the caller's organization, user name and the given key, then replies with the
        // caller's remaining applications.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Deleting application : {}", appkey);
        String username = getUser();
        getResourceConfigService().deleteApplication(getUserOrganization(),username, appkey);
        List<ApiUserApplication> apps = getResourceConfigService().getAllApplicationsForSubscriber(getUserOrganization(),username);
        return Response.ok(apps).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response getConsumerSubscriptions() throws Exception {
        List<ApiUserSubscription> subs = getResourceConfigService().getAllSubscriptions(getUserOrganization(),getUser());
        return Response.ok(subs).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getPublisherSubscriptions() throws Exception {
        // Checks every subscription of every user against each of the caller's APIs by API id,
        // skipping try-out tiers; 3 APIs and 100 users with 5 subscriptions each make 1500
        // comparisons. The user name is set on each matched subscription object before it is
        // collected.
        List<ApiUserSubscription> subs= new ArrayList<ApiUserSubscription>();
        Collection<ApiMetadata> userapis = getResourceConfigService().getAllApiMetadataForPublisher(getUserOrganization(),getUser());
        Collection<ApiUser> allUsers = getResourceConfigService().getAllUsers();
        for(ApiMetadata api : userapis ){
            for(ApiUser euser: allUsers){
                for(ApiUserSubscription sub: euser.getAllSubscriptions()){
                    if(api.getApiId().equals(sub.getApiId()) && !sub.getTier().equalsIgnoreCase("TRY OUT")) {
                        sub.setUser(euser.getUserName());
                        subs.add(sub);
                    }
                }
            }
        }
        return Response.ok(subs).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getSubscribers() throws Exception {
        // Collects the profiles of users holding an active, non-try-out subscription to any of the
        // caller's APIs, matched by name, version and target organization rather than by id. The
        // HashSet removes repeats according to UserAccount's equals and hashCode, so a user
        // subscribed to two of the APIs can appear once.
        Set<UserAccount> subs= new HashSet<UserAccount>();
        Collection<ApiMetadata> userapis = getResourceConfigService()
                .getAllApiMetadataForPublisher(getUserOrganization(), getUser());
        Collection<ApiUser> allUsers = getResourceConfigService().getAllUsers();
        for (ApiMetadata api : userapis) {
            for (ApiUser euser: allUsers){
                for (ApiUserSubscription sub : euser.getAllSubscriptions()) {
                    if (api.getName().equals(sub.getApiname())
                            && api.getApiVersion().equals(sub.getVersion())
                            && api.getOrganization().equals(
                                    sub.getTargetOrganization())
                            && sub.getStatus().equals("subscribed")
                            && !sub.getTier().equalsIgnoreCase("TRY OUT")) {
                        subs.add(euser.getProfile());
                    }
                }
            }
        }
        return Response.ok(subs).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response deleteSubscriber(String organization, String userid) throws Exception {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Deleting subscriber : {}", userid);
        // Revokes every active, non-try-out subscription the named user holds on the caller's
        // APIs; the reply body is the empty set created here.
        Set<UserAccount> subs= new HashSet<UserAccount>();
        Collection<ApiMetadata> userapis = getResourceConfigService()
                .getAllApiMetadataForPublisher(getUserOrganization(), getUser());
        ApiUser euser = getResourceConfigService().getApiUser(organization, userid);
        for (ApiMetadata api : userapis) {
            for (ApiUserSubscription sub : euser.getAllSubscriptions()) {
                if (api.getApiId().equals(sub.getApiId())
                        && sub.getStatus().equals("subscribed")
                        && !sub.getTier().equalsIgnoreCase("TRY OUT")) {
                    // The status is changed on the subscription object and then stored through
                    // changePublisherSubscription, which checks ownership again; its Response is
                    // not used.
                    sub.setStatus("revoked");
                    changePublisherSubscription(sub);
                }
            }
        }

        return Response.ok(subs).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response changePublisherSubscription(ApiUserSubscription subscription) throws Exception {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Changing the subscription to : {}", subscription);
        // The caller must own the API the subscription targets. The subscription is stored as
        // given, and the reply lists the caller's own subscriptions rather than the subscriber's.
        ApiMetadata api = getResourceConfigService().getApiMetaData(subscription.getTargetOrganization(),
                subscription.getApiname(), subscription.getVersion());
        if(api == null || !isAccessAllowed(api)){
            return Response.status(BAD_REQUEST).build();
        }
        getResourceConfigService().updateSubscription(subscription);
        return Response.ok(getResourceConfigService().getAllSubscriptions(getUserOrganization(),getUser())).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response regenerateKey(String env, ApiUserApplication app) {
        // For each of the caller's applications whose name matches, env selects the key type,
        // ignoring case: production maps to the app key, sandbox to the sandbox key and secret to
        // the client secret. Any other env gives 400, but only when some name matched; with no
        // match, nothing is regenerated and the reply is 200 with the application list.
        ApiUser user = getResourceConfigService().getApiUser(getUserOrganization(),getUser());
        List<ApiUserApplication> apps = user.getApplications();
        String userName =  user.getUserName();
        for(ApiUserApplication exapp : apps){
            if(exapp.getName().equals(app.getName())){
                SecretKeyType keyType = null;
                if(env.equalsIgnoreCase("production"))keyType=SecretKeyType.APPKEY;
                else if(env.equalsIgnoreCase("sandbox"))keyType=SecretKeyType.SANDBOXAPPKEY;
                else if(env.equalsIgnoreCase("secret"))keyType=SecretKeyType.CLIENTSECRET;
                else {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
                LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Regenerating key for {} environment and application : {}", env, app);
                getResourceConfigService().regenerateKey(user.getProfile().getOrganizationName(),userName,app.getName(),
                        keyType);
            }
        }
        List<ApiUserApplication> applications = getResourceConfigService().getAllApplicationsForSubscriber(user.getProfile().getOrganizationName(),userName);
        return Response.ok(applications).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response regeneratePublisherKey() throws Exception {
        // Key generation is delegated to the resource config service, and the new key is returned
        // as the plain response body; the two methods below do the same for the client id and
        // secret.
        String key = getResourceConfigService().generateTryoutKey(getUserOrganization(),getUser());
        return Response.ok(key).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response regeneratePublisherClientId() throws Exception {
        String key = getResourceConfigService().generateTryoutClientId(getUserOrganization(),getUser());
        return Response.ok(key).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response regeneratePublisherClientSecret() throws Exception {
        String key = getResourceConfigService().generateTryoutClientSecret(getUserOrganization(),getUser());
        return Response.ok(key).build();
    }

    @Override
    public Response deleteSubscription(String appname, String organization,
            String apiname, String version) {
        // Carries no role annotation and is scoped to the caller's organization and user name. The
        // other organization argument names the API's owner organization, and the reply lists the
        // caller's remaining subscriptions.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Deleting subscription for api {}, version {} and appname {}", apiname, version, appname);
        String user = getUser();
        String userOrganization = getUserOrganization();
        getResourceConfigService().deleteSubscription(userOrganization,user,appname, organization,apiname,version, true);
        List<ApiUserSubscription> subs = getResourceConfigService().getAllSubscriptions(userOrganization,user);
        return Response.ok(subs).build();
    }

    /**
     * True only when someone is signed in and their user name equals the API's owner id, so
     * anonymous callers are never owners.
     */
    private boolean isAccessAllowed(ApiMetadata api){
        return getUser() != null && getUser().equals(api.getOwnerid());
    }

    /**
     * Compares the signed-in user with a user name taken from the request, so the notification and
     * profile methods that call it act only on the caller's own data.
     */
    private boolean isAccessAllowed(String id){
        return getUser().equals(id);
    }

    /**
     * A missing API and an API the caller may not see both give 400 with no body, so callers such
     * as setLifecycle find a null entity in either case. Visible APIs are wrapped in UIAPIMetadata
     * together with the config and security services.
     */
    @Override
    public Response getApi(String version, String name, String organization) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching API details for api {} and version {}", name, version);
        ApiMetadata api = getResourceConfigService().getApiMetaData(organization,name, version);
        if(api == null || (!isAccessAllowed(api) && !hasVisibility(api))){
            return Response.status(BAD_REQUEST).build();
        }
        return Response.ok(new UIAPIMetadata(api, getResourceConfigService(), getSecurityService())).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response getApplication(String appname) {
        return Response.ok(getResourceConfigService().getApplication(getUserOrganization(),getUser(),appname)).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response getApplications() {
        return Response.ok(getResourceConfigService().getAllApplicationsForSubscriber(getUserOrganization(),getUser())).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response deleteApi(String apiname, String version) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Deleting api {} of version {}", apiname, version);
        ApiMetadata api = getResourceConfigService().getApiMetaData(getUserOrganization(),apiname, version);
        if(api == null || !isAccessAllowed(api)){
            return Response.status(BAD_REQUEST).build();
        }
        getResourceConfigService().deleteApi(getUserOrganization(), apiname, version);
        return Response.ok().build();
    }

    @Override
    public Response getAllPublicApis() throws Exception {

        // Starts from the public APIs and appends the intranet and partner ones only when the
        // signed-in profile holds those visibilities, so an anonymous caller sees public APIs
        // only.
        ResourceConfigService service = getResourceConfigService();
        Collection<ApiMetadata> apis = service.getApiMetaDataForVisibility("public");
        PortalUserAccount profile = getUserProfile();

        if (profile != null) {

            if (profile.hasVisibility(APIVisibility.INTRANET)) {
                apis.addAll(service.getApiMetaDataForVisibility("intranet"));
            }

            if (profile.hasVisibility(APIVisibility.PARTNER)) {
                apis.addAll(service.getApiMetaDataForVisibility("partner"));
            }
        }
        return Response.ok(apis).build();
    }

    /**
     * Public APIs are visible to everyone; any other visibility needs a signed-in profile that
     * holds it, and without a profile the answer is false.
     */
    private boolean hasVisibility(ApiMetadata api) {

        if (api.getVisibility().equals("public")) {
            return true;
        }

        PortalUserAccount profile = getUserProfile();
        if (profile != null) {
            return profile.hasVisibility(api.getVisibility());
        }
        return false;
    }

    // Get the User's public profile if logged in.  Useful for access to their visibility information.
    private PortalUserAccount getUserProfile() {
        // Returns null whenever the store has no ApiUser for the current organization and user.
        ApiUser apiUser = getResourceConfigService().getApiUser(getUserOrganization(), getUser());
        if(apiUser != null){
            return apiUser.getProfile();
        }
        return null;
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getUserApis() throws Exception {
        // Lists the APIs owned by the caller within the caller's organization.
        return Response.ok(getResourceConfigService().getAllApiMetadataForPublisher(getUserOrganization(),getUser())). build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getUserStores() {
        // Lists the user stores configured for the caller's organization.
        return Response.ok(getSecurityService().getUserStores(getUserOrganization())).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getRoles(String search,String storeName) throws UserAccountException {
        // Returns the first page of at most 10 roles whose names match the search text; an unknown
        // store gives 200 with an empty array rather than an error.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching roles for store name {}", storeName);
        ReadOnlyUserStore store = getSecurityService().getUserStore(storeName);
        if(store != null){
            PagedSearchFilter searchFilter = new PagedSearchFilter(null, null, search);
            searchFilter.setPageSize(10);
            return Response.ok(store.searchRolesByName(searchFilter)).build();
        }
        return Response.ok(new UserRole[]{}).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getAllRolesForUserstore(String storeName) throws UserAccountException {
        // Uses an empty search string to request every role, but the page size limits the reply to
        // 100 roles; an unknown store gives an empty array.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching roles for store name {}", storeName);
        ReadOnlyUserStore store = getSecurityService().getUserStore(storeName);
        if (store != null) {
            PagedSearchFilter searchFilter = new PagedSearchFilter(null, null, "");
            searchFilter.setPageSize(100);
            return Response.ok(store.searchRolesByName(searchFilter)).build();
        }
        return Response.ok(new UserRole[]{}).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getPublisherNotifications(String userName) {
        // The caller may read only their own publisher notifications. The channel string selects
        // the publisher feed, and the consumer and admin variants pass their own channel names.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching publisher notifications for user {}", userName);
        if(!isAccessAllowed(userName)){
            return Response.status(BAD_REQUEST).build();
        }
        List<NotificationMessage> messages = getNotifications(userName, "com.adobe.amp.notification.publisher");
        return Response.ok(messages).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response getConsumerNotifications(String userName) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching consumer notifications for user {}", userName);
        if(!isAccessAllowed(userName)){
            return Response.status(BAD_REQUEST).build();
        }
        List<NotificationMessage> messages = getNotifications(userName, "com.adobe.amp.notification.consumer");
        return Response.ok(messages).build();
    }

    @Override
    @RolesAllowed(value={"administrator"})
    public Response getAdminNotifications(String userName) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching admin notifications for user {}", userName);
        // Unlike the publisher and consumer variants, the user name is passed straight through
        // without comparing it to the caller.
        List<NotificationMessage> messages = getNotifications(userName, "com.adobe.amp.notification.admin");
        return Response.ok(messages).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getPublisherNotificationSettings(String userName) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching notification settings for user {}", userName);
        // The role names passed for settings are "publisher", "subscriber" and "administrator",
        // unlike the channel strings used when reading messages.
        return Response.ok(getNotificationSettings(userName, "publisher")).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response getConsumerNotificationSettings(String userName) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching consumer notification settings for user {}", userName);
        return Response.ok(getNotificationSettings(userName, "subscriber")).build();
    }

    @Override
    @RolesAllowed(value={"administrator"})
    public Response getAdminNotificationSettings(String userName) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Fetching admin notification settings for user {}", userName);
        return Response.ok(getNotificationSettings(userName, "administrator")).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response deletePublisherNotification(String userName,String messageId) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Deleting publisher notifications for user {} and messageId {}", userName, messageId);
        if(!isAccessAllowed(userName)){
            return Response.status(BAD_REQUEST).build();
        }
        // The delete is scoped to the caller's organization and the publisher channel; the given
        // message id selects the message.
        NotificationService service = getNotificationService();
        service.deleteNotification(getUserOrganization(), userName, messageId, "com.adobe.amp.notification.publisher");
        return Response.ok().build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response deleteConsumerNotification(String userName, String messageId) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Deleting consumer notifications for user {} and messageId {}", userName, messageId);
        if(!isAccessAllowed(userName)){
            return Response.status(BAD_REQUEST).build();
        }
        NotificationService service = getNotificationService();
        service.deleteNotification(getUserOrganization(), userName, messageId, "com.adobe.amp.notification.consumer");
        return Response.ok().build();
    }

    @Override
    @RolesAllowed(value={"administrator"})
    public Response deleteAdminNotification(String userName, String messageId) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Deleting admin notifications for user {} and messageId {}", userName, messageId);
        NotificationService service = getNotificationService();
        service.deleteNotification(getUserOrganization(), userName, messageId, "com.adobe.amp.notification.admin");
        return Response.ok().build();
    }

    @Override
    public Response updateNotificationSettings(NotificationSettings settings, String userName) {
        // A null body or user name ends with 200 and no change, and a user name other than the
        // caller's gives 400; this method carries no role annotation.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Updating notification settings for user {} ", userName);
        if(settings != null && userName != null) {
            if(!userName.equals(getUser())){
                return Response.status(BAD_REQUEST).build();
            }
            ResourceConfigService service = getResourceConfigService();
            service.updateNotificationSettings(userName,settings,true);
        }
        return Response.ok().build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response markAsReadPublisher(String userName) {
        // The caller may mark only their own publisher messages as read.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Marking notifications as read for user {} ", userName);
        if(!isAccessAllowed(userName)){
            return Response.status(BAD_REQUEST).build();
        }
        ResourceConfigService service = getResourceConfigService();
        markAsRead(userName, service,"com.adobe.amp.notification.publisher");
        return Response.ok().build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response markAsReadConsumer(String userName) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Marking consumer notifications as read for user {} ", userName);
        if(!isAccessAllowed(userName)){
            return Response.status(BAD_REQUEST).build();
        }
        ResourceConfigService service = getResourceConfigService();
        markAsRead(userName,service,"com.adobe.amp.notification.consumer");
        return Response.ok().build();
    }

    @Override
    @RolesAllowed(value={"administrator"})
    public Response markAsReadAdmin(String userName) {
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Marking admin notifications as read for user {} ", userName);
        ResourceConfigService service = getResourceConfigService();
        markAsRead(userName,service,"com.adobe.amp.notification.admin");
        return Response.ok().build();
    }

    /**
     * Fetches the channel's messages and, for each unread one, sends a clone with the read flag
     * set to the notification service, leaving the fetched objects unchanged. Messages that are
     * already read cause no write, and a clone failure skips that message silently.
     */
    private void markAsRead(String userName, ResourceConfigService service,String userRole) {
        NotificationService notificationService = getNotificationService();
        List<NotificationMessage> messages = notificationService.getNotifications(getUserOrganization(),userName,userRole);
        if(messages!= null){
            Iterator<NotificationMessage> itr = messages.iterator();
            NotificationMessage message = null;
            NotificationMessage clonedMessage = null;
            while (itr.hasNext()) {
                message = itr.next();
                if (!message.isRead()) {
                    try {
                        clonedMessage = (NotificationMessage) message.clone();
                        clonedMessage.setRead(true);
                        notificationService.updateNotifications(getUserOrganization(),userName,clonedMessage,userRole);
                    } catch (CloneNotSupportedException e) {
                        //should not reach this part
                    }
                }
            }
        }
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response getPublisherNotificationCount(String userName) {
        // The body is the JSON text built by getNotificationCount, not an object serialized by the
        // framework.
        return Response.ok(getNotificationCount(userName,"com.adobe.amp.notification.publisher")).build();
    }

    @Override
    @RolesAllowed(value={"subscriber"})
    public Response getConsumerNotificationCount(String userName) {
        return Response.ok(getNotificationCount(userName,"com.adobe.amp.notification.consumer")).build();
    }

    @Override
    @RolesAllowed(value={"administrator"})
    public Response getAdminNotificationCount(String userName) {
        return Response.ok(getNotificationCount(userName,"com.adobe.amp.notification.admin")).build();
    }

    private List<NotificationMessage> getNotifications(String userName,
            String userRole) {
        NotificationService service = getNotificationService();
        return service.getNotifications(getUserOrganization(), userName, userRole);
    }

    /**
     * Per-role settings are stored on the ApiUser; when none exist for the role, the notification
     * service's defaults for that role are returned.
     */
    private NotificationSettings getNotificationSettings(String userName,
            String userRole) {
        ResourceConfigService service = getResourceConfigService();
        ApiUser apiUser = service.getApiUser(getUserOrganization(),userName);
        NotificationSettings settings =  apiUser.getNotificationSettings(userRole);
        if(settings == null){
            settings = getNotificationService().getDefaultNotificationSettings(userRole);
        }
        return settings;
    }

    /**
     * Builds the JSON by hand: 5 messages with 2 unread give {"count":5,"unreadcount":2}, while a
     * null or empty list gives "{}" with no keys at all.
     */
    private String getNotificationCount(String userName,
            String userRole) {
        StringBuilder ret = new StringBuilder("{");
        String countStr="\"count\"";
        String unreadCountStr="\"unreadcount\"";
        NotificationService service = getNotificationService();
        List<NotificationMessage> messages = service.getNotifications(getUserOrganization(), userName, userRole);
        if(messages != null && !messages.isEmpty()){
            ret.append(countStr+":"+messages.size());
            Iterator<NotificationMessage> itr = messages.iterator();
            int unreadCount = 0;
            while(itr.hasNext()){
                if(!itr.next().isRead())unreadCount++;
            }
            ret.append("," +unreadCountStr+":"+unreadCount);
        }
        ret.append("}");
        return ret.toString();
    }

    @Override
    public Response updatePortalUser(PortalUserAccount account) {
        // Only the caller's own account may be changed, and external user names get 403. Roles,
        // the try-out key and visibility are nulled, so the values sent for them are not passed to
        // the user store. After the store update, the resource config service is asked to reload
        // the cached user, and any store failure gives 400.
        LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "Update portal user for user : ", account.getUserName());
        if(!isAccessAllowed(account.getUserName())){
            return Response.status(BAD_REQUEST).build();
        }
        try {
            String userName = account.getUserName();
            if(ExternalUserName.isExternal(userName)){
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            account.setRoles(null);
            account.setTryOutApiKey(null);
            account.setVisibility(null);
            getSecurityService().getPortalUserStore(account.getOrganizationName())
                .updateUser(account);
            getResourceConfigService().reloadApiUser(account.getOrganizationName(),userName);
        } catch (UserAccountException e) {
            return Response.status(BAD_REQUEST).build();
        }
        return Response.ok().build();
    }

    @Override
    public Response getRuntimeDetails(){
        // The proxy context is normalized to begin and end with "/", so "gateway" and "/gateway"
        // both become "/gateway/", while "/" is kept unchanged. It is returned together with the
        // domain URL.
        CoreConfig coreConfig = getConfigService().getCoreConfig();
        String context = coreConfig.getProxyContextPath();
        if(!context.equals("/")){
            if(!context.startsWith("/")){
                context="/"+context;
            }
            if(!context.endsWith("/")){
                context+="/";
            }
        }

        Map<String,String> runtimeInfo = new HashMap<String,String>();
        runtimeInfo.put("context", context);
        runtimeInfo.put("proxyurl",coreConfig.getDomainUrl() );

        return Response.ok(runtimeInfo).build();
    }


    @Override
    @RolesAllowed(value={"publisher"})
    public Response getSLAs() {
        // Any failure gives 400 with no body. On success the entity is the SLA collection, which
        // createApiFromSwagger casts to Set<SLA>.
        try {
            SLAConfig config = getConfigService().getSLAConfig();
            return Response.ok(config.getSLAs()).build();
        }catch(Exception exc){
            return Response.status(BAD_REQUEST).build();
        }
    }

    @POST
    @Consumes({"*/*"})
    @Produces({"application/json"})
    @Path("logo/upload")
    @RolesAllowed(value={"publisher"})
    public Response uploadLogo(byte[] filedata,@QueryParam("apiName") String apiName,@QueryParam("apiVersion") String apiVersion,@QueryParam("imagetype") String imageType) {
        // Checks run in this order: size, API name format, ownership, image decoding, and
        // containment of the target path. Only then is the file written and the bytes stored with
        // the API.
        if (filedata.length > FILE_SIZE_LIMIT) {
            return Response.status(BAD_REQUEST).entity(new PortalException("File Limit Size exceeded", "error")).build();
        }
        if (!Utils.isValidAPIName(apiName)) {
            return Response.status(BAD_REQUEST).entity(new PortalException("Invalid API Name", "error")).build();
        }

        String userOrganization = getUserOrganization();
        ApiMetadata api = getResourceConfigService().getApiMetaData(userOrganization,apiName,apiVersion);
        // When no API exists with this name and version, the ownership check is skipped and the
        // upload goes ahead.
        if(api !=null){
            if(!isAccessAllowed(api)){
                return Response.status(BAD_REQUEST).build();
            }
        }

        boolean invalidImage = false;
        try{
            // ImageIO.read returns null when no installed reader recognizes the bytes, and both
            // null and an exception count as an invalid image.
            BufferedImage img=ImageIO.read(new ByteArrayInputStream(filedata));
            if(null == img)
                invalidImage = true;
        }catch(Exception e){
            LOGGER.error("Error : Error while reading image bytes", e);
            invalidImage = true;
        }
        if(invalidImage){
            LOGGER.error("Error : Invalid logo");
            PortalException response = new PortalException();
            response.setStatus("error");
            String msg = Messages.getString("PortalServiceImpl.1");
            response.setError(msg);
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
        }

        try {
            // The file is named from the API name and version, so "weather" and "v1" give
            // "weather_v1". The canonical path resolves ".." segments, so a version that climbs
            // out of the logo directory fails the prefix check below and gets 403.
            File logoFile = new File(logoAbsPath,apiName+"_"+apiVersion);
            String filePath = logoFile.getCanonicalPath();
            // The logo file must stay inside the logo directory
            if(!filePath.startsWith(logoAbsPath + File.separator)){
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            writeImageFileFromByte(filedata, logoFile);
            // The bytes are stored through the resource config service only after the file write
            // succeeds; an IOException from either step gives 500.
            getResourceConfigService().saveApiLogo(userOrganization,apiName,apiVersion,filedata);
        } catch (IOException e) {
            LOGGER.error("Error : Error while saving logo", e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }

    /**
     * Missing parent directories are created first. FileOutputStream creates or truncates the
     * file, write errors propagate to uploadLogo, and an error while closing is only logged.
     */
    private void writeImageFileFromByte(byte[] filedata, File file) throws IOException {
        if(file.getParentFile()!=null && !file.getParentFile().exists()){
            file.getParentFile().mkdirs();
            file.createNewFile();
        }

        FileOutputStream fileOuputStream = null;
        try{
            fileOuputStream=new FileOutputStream(file);
            fileOuputStream.write(filedata);
            fileOuputStream.flush();
        } finally {
            if(fileOuputStream != null){
                try {
                    fileOuputStream.close();
                }catch(IOException e){
                    log.error("Error : Error while writing image bytes to file",e);
                }
            }
        }
    }

    @Override
    public Response importApi(String version, String name) {
        // Looks the API up in the organization named "default", with the same visibility rules as
        // getApi.
        return getApi(version, name,"default");
    }

    /**
     * Runs after the first static block, in textual order. Without the apim.home property, the
     * base is "..", relative to the working directory, and the logo directory is
     * base/wwwroot/portal/images/logo. The canonical form is preferred, and the absolute path is
     * used only if canonicalization throws.
     */
    static
    {
        String apimHome = System.getProperty("apim.home");
        if (null == apimHome)
        {
            apimHome = "..";
            LOGGER.debug(DebugMarkers.PORTAL_PUBLISHER, "API Home is not set.");
        }
        File logoPath = new File(apimHome + File.separator + "wwwroot" + File.separator
                + "portal" + File.separator + "images" + File.separator + "logo");
        try
        {
            logoAbsPath=logoPath.getCanonicalPath();
        }
        catch (IOException e)
        {
            // Fall back on absolute path
            logoAbsPath = logoPath.getAbsolutePath();
        }
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response createApiFromSwagger(String swaggersrc, String name, String version) {
        PortalException response = new PortalException();
        Swagger swagger=null;
        if(!swaggersrc.toLowerCase().startsWith("http")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode node = mapper.readTree(swaggersrc);
                swagger = new SwaggerParser().read(node);
            }catch (Exception e){
                response.setStatus("error");
                String msg = "Swagger text is not valid";
                response.setError(msg);
                LOGGER.error(msg);
                return Response.status(BAD_REQUEST).entity(response).build();
            }
        }else {
            swagger = new SwaggerParser().read(swaggersrc);
        }
        if(swagger == null || swagger.getSchemes() == null || swagger.getSchemes().isEmpty()){
            response.setStatus("error");
            String msg = "Swagger text is not valid";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        Map<String, io.swagger.models.Path> paths = swagger.getPaths();
        ApiMetadata apiMetaData = new ApiMetadata();
        List<ApiEndpoint> endpoints = new ArrayList<ApiEndpoint>();
        String endpointurl = swagger.getSchemes().get(0).toString().toLowerCase()+"://"+swagger.getHost().toLowerCase()+swagger.getBasePath();
        ApiEndpoint endpoint = new ApiEndpoint();
        endpoint.setUrl(endpointurl);
        endpoint.setWeight(1);
        endpoints.add(endpoint);
        apiMetaData.setEndpoints(endpoints);

        // The version is taken from the argument, then from the Swagger info, and finally defaults
        // to "v1.0".
        if(null==version) {
            version = swagger.getInfo().getVersion();
        }
        if(null==version){
            version = "v1.0";
        }
        apiMetaData.setApiVersion(version);
        apiMetaData.setOwnerid(getUser());
        apiMetaData.setType("swagger");
        apiMetaData.setLifecycle("draft");
        apiMetaData.setVisibility("public");

        // New APIs start with no authentication, a cache timeout of 300, an HTTP failover endpoint
        // with round-robin balancing, public visibility and the draft lifecycle.
        apiMetaData.setAuthenticationselected("none");
        apiMetaData.setCacheTimeout((long) 300);


        apiMetaData.setEndpointtype("HTTP");
        apiMetaData.setHttpendpointtype("failover");
        apiMetaData.setLoadbalanceralgo("roundrobin");

        apiMetaData.setCorsEnabled(true);
        ApiCORSConfig cors = new ApiCORSConfig();
        Set<String> allowedHttpMethods =new HashSet<String>();
        allowedHttpMethods.add("get");
        allowedHttpMethods.add("post");
        allowedHttpMethods.add("options");
        allowedHttpMethods.add("head");
        allowedHttpMethods.add("delete");
        cors.setAllowedHttpMethods(allowedHttpMethods);
        cors.setAllowedHttpHeaders(ApiCORSConfig.DEFAULT_ALLOWED_HTTP_HEADERS);
        cors.setAllowedHttpMethods(ApiCORSConfig.DEFAULT_ALLOWED_HTTP_METHODS);
        apiMetaData.setCorsheaders(cors);

        // A name is required. It also becomes the context, so a name equal to a reserved word is
        // refused later by saveApi.
        if(null==name) {
            response.setStatus("error");
            String msg = "Provide unique API name";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }else{
            apiMetaData.setName(name);
        }
        apiMetaData.setContext(name);

        // Description, title and terms come from the Swagger info, and the logo is set to the
        // default app icon path.
        Info swaggerinfo = swagger.getInfo();
        ApiInfo apiInfo = new ApiInfo();
        apiInfo.setDescription(swaggerinfo.getDescription());
        apiInfo.setTitle(swaggerinfo.getTitle());
        apiInfo.setTerms(swaggerinfo.getTermsOfService());
        apiInfo.setLogo("images/app_icon.png");

        apiMetaData.setInfo(apiInfo);
        // All four authorization types are declared, while the selected authentication stays
        // "none".
        ApiAuthorizations auths = new ApiAuthorizations();
        ApiAuthorizations.ApiKey apikey = new ApiAuthorizations.ApiKey();
        apikey.setType("apiKey");
        auths.setApiKey(apikey);
        ApiAuthorizations.Oauth2 oauth2 = new ApiAuthorizations.Oauth2();
        oauth2.setType("oauth2");
        auths.setOauth2(oauth2);
        ApiAuthorizations.BasicAuth basic = new ApiAuthorizations.BasicAuth();
        basic.setType("basicAuth");
        auths.setBasicAuth(basic);
        ApiAuthorizations.None none = new ApiAuthorizations.None();
        none.setType("none");
        auths.setNone(none);
        apiMetaData.setAuthorizations(auths);

        // Every global SLA becomes an API tier with a per-minute rate unit, a per-month throttle
        // unit and a hard limit, and its rate limit is cast to int. Only tiers named "TRY OUT" or
        // "unlimited", ignoring case, start selected. The parallel resource tiers are all
        // selected.
        Response slas = getSLAs();
        Set<SLA> slasList=(Set<SLA>) slas.getEntity();
        List<ApiTier> tiers = new ArrayList<ApiTier>();
        List<ApiResourceTier> resourceTiers =new ArrayList<ApiResourceTier>();
        for(SLA sla : slasList){
            ApiTier tier = new ApiTier();
            tier.setName(sla.getName());

            tier.setApprovalRequired(sla.isApprovalRequired());
            tier.setExceedLimit(sla.getExceedLimit());
            tier.setNotifyLimit(sla.getNotifyLimit());
            tier.setRateLimit((int)sla.getRateLimit());
            tier.setThrottleLimit(sla.getThrottleLimit());
            tier.setRateLimitUnit("MINUTE");
            tier.setThrottleLimitUnit("MONTH");
            tier.setLimitType("HARD");
            if(tier.getName().equalsIgnoreCase("TRY OUT") || tier.getName().equalsIgnoreCase("unlimited")){
                tier.setSelected(true);
            }
            tiers.add(tier);

            ApiResourceTier resourceTier = new ApiResourceTier();
            resourceTier.setName(sla.getName());
            resourceTier.setRateLimit((int)sla.getRateLimit());
            resourceTier.setRateLimitUnit("MINUTE");
            resourceTier.setSelected(true);
            resourceTiers.add(resourceTier);
        }
        apiMetaData.setTiers(tiers);

        List<ApiResource> ir = new ArrayList<ApiResource>();
        List<ApiResource> resources = new ArrayList<ApiResource>();
        apiMetaData.setResources(resources);
        // The resource path is the first segment of the Swagger path key: "/pets/{id}" gives
        // "/pets", and "/pets" stays "/pets" because no second slash is found. Keys with the same
        // first segment share one resource, and each full key gets its own path entry.
        for (Map.Entry<String, io.swagger.models.Path> pathEntry : paths.entrySet()) {
            String key = pathEntry.getKey();
            String resourcepath;
            if(key.indexOf("/",1)!=-1)
                resourcepath = key.substring(0, key.indexOf("/",1));
            else
                resourcepath = key;
            boolean exist=false;
            for(ApiResource r:resources){
                if(r.getResourcePath().equals(resourcepath)) {
                    exist=true;
                    break;
                }
            }
            if(!exist) {
                ApiResource ir1 = new ApiResource();
                ir1.setResourcePath(resourcepath);
                ir1.setMapedname(resourcepath);
                ir1.setApis(new ArrayList<Apis>());
                resources.add(ir1);
            }
            Apis a = new Apis();
            io.swagger.models.Path value = pathEntry.getValue();
            Map<HttpMethod, Operation> operations = value.getOperationMap();
            List<ApiOperation> opers =new ArrayList<ApiOperation>();
            // The resource paths are unique, so the operations for this key are built once. Each
            // HTTP method of the path gets an operation with no authentication, type "string", the
            // Swagger description as summary, and its own shallow copy of the resource tier list.
            for(ApiResource r:resources){
                if(r.getResourcePath().equals(resourcepath)) {
                    for(Map.Entry<HttpMethod, Operation> operation : operations.entrySet()){
                        ApiOperation oper = new ApiOperation();
                        Operation ivalue = operation.getValue();
                        List<Parameter> parameters = ivalue.getParameters();
                        List<ApiParameter> params = new ArrayList<ApiParameter>();
                        // The parameter's location fills paramType, and its access value fills
                        // type.
                        for(Parameter parameter: parameters){
                            ApiParameter param = new ApiParameter();
                            param.setName(parameter.getName());
                            param.setDescription(parameter.getDescription());
                            param.setRequired(parameter.getRequired());
                            param.setParamType(parameter.getIn());
                            param.setType(parameter.getAccess());
                            params.add(param);
                        }
                        oper.setParameters(params);
                        oper.setConsumes(ivalue.getConsumes());
                        oper.setProduces(ivalue.getProduces());
                        oper.setMethod(operation.getKey().name());
                        oper.setNickname(ivalue.getOperationId());
                        oper.setAuthenticationselected("none");
                        oper.setType("string");
                        oper.setSummary(ivalue.getDescription());
                        oper.setTiers(new ArrayList<ApiResourceTier>(resourceTiers));

                        opers.add(oper);
                    }
                }
                // The path entry for the full key is added to the matching resource only if it is
                // not already there, and the key's operations are then appended to that entry.
                if (r.getResourcePath().equals(resourcepath)) {
                    exist = false;
                    for (Apis a1 : r.getApis()) {
                        if (a1.getPath().equals(key )) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        Apis a1 = new Apis();
                        a1.setPath(key);
                        a1.setOperations(new ArrayList<ApiOperation>());
                        r.getApis().add(a1);
                    }
                }

                for (Apis a1 : r.getApis()) {
                    if (a1.getPath().equals(key )) {
                        if (a1.getOperations() == null) a1.setOperations(new ArrayList<ApiOperation>());
                        a1.getOperations().addAll(opers);
                    }
                }
            }
        }

        // saveApi then applies the reserved-context and duplicate checks and replies with getApi's
        // view of the stored API.
        return saveApi(apiMetaData);
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response createApiFromFile(String filepath) {
        ObjectMapper mapper = new ObjectMapper();
        ApiMetadata apiMetadata=null;
        PortalException response = new PortalException();
        // The file must lie inside the server home.
        File file = new File(filepath);
        // Both paths are made absolute and normalized before comparison, and Path.startsWith
        // compares whole name elements, so "/a/home2/x" does not count as inside "/a/home". A file
        // outside the home and a missing file get the same 400 message.
        if(!file.toPath().toAbsolutePath().normalize().startsWith(Paths.get(System.getProperty("apim.home")).toAbsolutePath().normalize())
                || !file.exists()){
            response.setStatus("error");
            String msg = "File"+filepath+"does not exist";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        try {
            // Jackson maps the file's JSON onto ApiMetadata, and any parse failure gives 400 with
            // a generic message while the exception is logged.
            apiMetadata = mapper.readValue(file, ApiMetadata.class);
        } catch (Exception e) {
            response.setStatus("error");
            String msg = "Some internal error happened. Check logs";
            response.setError(msg);
            LOGGER.error(e);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        return saveApi(apiMetadata);
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response setLifecycle(String name, String version,
            String lifecycle) {
        // The API is loaded through getApi, whose entity is null on 400, so a missing or invisible
        // API is reported as not existing. The caller must then also own it.
        UIAPIMetadata api = (UIAPIMetadata) getApi(version, name,getUserOrganization()).getEntity();
        ApiMetadata apiMetadata = api == null ? null : api.getApiMetadata();
        PortalException response = new PortalException();
        if(null==apiMetadata){
            response.setStatus("error");
            String msg = "API does not exist";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        if(!isAccessAllowed(apiMetadata)){
            return Response.status(BAD_REQUEST).build();
        }
        // The lifecycle is lowercased before the check, so "Published" is stored as "published".
        // It is saved through updateApi with the unchanged name and version as the old keys.
        if(lifecycle!=null && ApiConstants.ALLOWED_LIFECYCLES .contains(lifecycle.toLowerCase()))
        {
            apiMetadata.setLifecycle(lifecycle.toLowerCase());
            return updateApi(apiMetadata, name, version);
        }
        response.setStatus("error");
        String msg="Authentication type can only be deprecated,draft,published and retired";
        response.setError(msg);
        LOGGER.error(msg);
        return Response.status(BAD_REQUEST).entity(response).build();
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response addSLA(String name, String version, ApiTier tier) {
        // A tier without a rate limit unit is refused, as is a name that already exists on the
        // API, ignoring case. The tier is appended to the API, and a matching resource tier,
        // carrying the tier's selected flag, is added to every operation before updateApi saves
        // it.
        UIAPIMetadata api = (UIAPIMetadata) getApi(version, name,getUserOrganization()).getEntity();
        ApiMetadata apiMetadata = api == null ? null : api.getApiMetadata();
        PortalException response = new PortalException();
        if(null==apiMetadata){
            response.setStatus("error");
            String msg = "API does not exist";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        if(!isAccessAllowed(apiMetadata)){
            return Response.status(BAD_REQUEST).build();
        }

        if(null==tier || tier.getRateLimitUnit()==null){
            response.setStatus("error");
            String msg = "Ratelimit unit is not provided";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        for(ApiTier sla: apiMetadata.getTiers()){
            if(sla.getName().equalsIgnoreCase(tier.getName()) ) {
                response.setStatus("error");
                String msg = "SLA plan with this name already exists";
                response.setError(msg);
                LOGGER.error(msg);
                return Response.status(BAD_REQUEST).entity(response).build();
            }
        }
        apiMetadata.getTiers().add(tier);
        apiMetadata.setTiers(apiMetadata.getTiers());
        for(ApiResource  resource:apiMetadata.getResources()){
            for(Apis apis: resource.getApis()){
                for(ApiOperation oper : apis.getOperations()){
                    ApiResourceTier Rtier = new ApiResourceTier();
                    Rtier.setName(tier.getName());
                    Rtier.setRateLimit(tier.getRateLimit());;
                    Rtier.setRateLimitUnit(tier.getRateLimitUnit());
                    Rtier.setSelected(tier.isSelected());
                    oper.getTiers().add(Rtier);
                    oper.setTiers(oper.getTiers());
                }
            }
        }
        return updateApi(apiMetadata, name, version);
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response deleteSLA(String name, String version,
            String slaname) {
        // Every tier whose name equals slaname, ignoring case, is removed from the API and from
        // each operation. When nothing matches, or slaname is null, the API is still saved
        // unchanged through updateApi.
        UIAPIMetadata api = (UIAPIMetadata) getApi(version, name,getUserOrganization()).getEntity();
        ApiMetadata apiMetadata = api == null ? null : api.getApiMetadata();
        PortalException response = new PortalException();
        if(null==apiMetadata){
            response.setStatus("error");
            String msg = "API does not exist";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        if(!isAccessAllowed(apiMetadata)){
            return Response.status(BAD_REQUEST).build();
        }
        Iterator<ApiTier>  iter = apiMetadata.getTiers().iterator();
        while(iter.hasNext()){
            ApiTier tier = iter.next();
            if(tier.getName().equalsIgnoreCase(slaname)){
                iter.remove();
            }
        }
        apiMetadata.setTiers(apiMetadata.getTiers());
        for(ApiResource  resource:apiMetadata.getResources()){
            for(Apis apis: resource.getApis()){
                for(ApiOperation oper : apis.getOperations()){
                    Iterator<ApiResourceTier>  iiter = oper.getTiers().iterator();
                    while(iiter.hasNext()){
                        ApiResourceTier tier = iiter.next();
                        if(tier.getName().equalsIgnoreCase(slaname)){
                            iiter.remove();
                        }
                    }
                    oper.setTiers(oper.getTiers());
                }
            }
        }
        return updateApi(apiMetadata, name, version);
    }

    @Override
    @RolesAllowed(value={"publisher"})
    public Response setAuthentication(String name, String version,
            String auth) {
        // The name is normalized ignoring case: "basicauth" becomes "basicAuth", "apikey" becomes
        // "apiKey", and anything else is lowercased, so "OAuth2" becomes "oauth2". It is then
        // checked against the allowed list and applied to the API and to every operation before
        // updateApi saves it.
        UIAPIMetadata api = (UIAPIMetadata) getApi(version, name,getUserOrganization()).getEntity();
        ApiMetadata apiMetadata = api == null ? null : api.getApiMetadata();
        PortalException response = new PortalException();
        if(null==apiMetadata){
            response.setStatus("error");
            String msg = "API does not exist";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(BAD_REQUEST).entity(response).build();
        }
        if(!isAccessAllowed(apiMetadata)){
            return Response.status(BAD_REQUEST).build();
        }
        if(auth != null && auth.toLowerCase().equals("basicAuth".toLowerCase())) auth = "basicAuth";
        else if(auth != null && auth.toLowerCase().equals("apiKey".toLowerCase())) auth = "apiKey";
        else if(auth != null) auth = auth.toLowerCase();
        if(auth!=null && ApiConstants.ALLOWED_AUTHENTICATIONS .contains(auth))
        {
            apiMetadata.setAuthenticationselected(auth);
            for(ApiResource  resource:apiMetadata.getResources()){
                for(Apis apis: resource.getApis()){
                    for(ApiOperation oper : apis.getOperations()){
                        oper.setAuthenticationselected(auth);
                    }
                }
            }
            return updateApi(apiMetadata, name, version);
        }
        response.setStatus("error");
        String msg="Authentication type can only be none,basicAuth,oauth2 and apiKey";
        response.setError(msg);
        LOGGER.error(msg);
        return Response.status(BAD_REQUEST).entity(response).build();
    }
}
