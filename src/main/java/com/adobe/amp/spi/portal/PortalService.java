/*
 * Declares the JAX-RS contract of the main portal. It covers API definitions with their lifecycle,
 * auth and SLA tiers, consumer applications and keys, subscriptions, user stores and roles,
 * per-role notifications, and portal user updates. Every path comes from ServiceConstants, so
 * endpoint URLs are changed there. Many paths are reused with different verbs, and JAX-RS picks
 * the handler from the verb plus the template, preferring literal segments over {placeholders}.
 * Values arrive as JSON bodies, form fields, query parameters or path segments bound by name, and
 * login handling comes from UserLoginService.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.security.PublicAPI;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public interface PortalService extends UserLoginService {

	/**
	 * SAVE_API and SAVE_API_PATH both equal "api". This POST of a JSON ApiMetadata and the two
	 * creators below therefore share one prefix and differ only by the trailing /path or /swagger
	 * segment.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.SAVE_API)
	Response saveApi(ApiMetadata apiMetadata);
	
	/**
	 * The file location comes from the filepath query parameter, as in POST api/path?filepath=x;
	 * no request body is read.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.SAVE_API_PATH + "/path")
	Response createApiFromFile(@QueryParam("filepath") String path);
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.SAVE_API_PATH + "/swagger")
	Response createApiFromSwagger(@FormParam("swaggersrc") String source, @FormParam("name") String name,
			@FormParam("version") String version);

	/**
	 * The edited ApiMetadata is the JSON body, and the oldname and oldversion query parameters are
	 * passed alongside it. Each of them is null when omitted.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.UPDATE_API)
	Response updateApi(ApiMetadata apiMetadata, @QueryParam("oldname") String oldName, @QueryParam("oldversion") String oldVersion);
	
	/**
	 * Creating and updating a consumer subscription use consumer/subscription and
	 * consumer/subscription/update respectively, and both take an ApiUserSubscription JSON body.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.SUBSCRIBE_API)
	Response subscribeApi(ApiUserSubscription apiUserSubscription );
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.UPDATE_SUBSCRIBE_API)
	Response updateApiSubscription(ApiUserSubscription apiUserSubscription );

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.CREATE_APPLICATION)
	Response saveApplication(ApiUserApplication app);
	
	/**
	 * Has the same one-segment shape as GET application/{appname}; only the verb separates
	 * deletion by key from lookup by name.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.DELETE_APPLICATION)
	Response deleteApplication(@PathParam("appkey") String appkey);

    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path (ServiceConstants.GET_CONSUMER_SUBSCRIPTIONS)
    Response getConsumerSubscriptions () throws Exception;

    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path (ServiceConstants.GET_PUBLISHER_SUBSCRIPTIONS)
    Response getPublisherSubscriptions () throws Exception;

    @GET
    @Consumes (MediaType.APPLICATION_JSON)
    @Produces (MediaType.APPLICATION_JSON)
    @Path (ServiceConstants.GET_PUBLISHER_SUBSCRIBERS)
    Response getSubscribers () throws Exception;

    @DELETE
    @Produces (MediaType.APPLICATION_JSON)
    @Path (ServiceConstants.DELETE_SUBSCRIBER)
    Response deleteSubscriber (@PathParam(value = "organization") @DefaultValue("default") String organization,
                               @PathParam(value = "userid") String userId) throws Exception;

    @POST
    @Consumes (MediaType.APPLICATION_JSON)
    @Produces (MediaType.APPLICATION_JSON)
    @Path (ServiceConstants.UPDATE_PUBLISHER_SUBSCRIPTION)
    Response changePublisherSubscription (ApiUserSubscription subscription) throws Exception;

    /**
     * The {env} segment binds to env and the application is the JSON body, as in POST
     * application/regeneratekey/prod with an application object.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.REGENERATE_APPLICATIONKEY)
	Response regenerateKey(@PathParam(value = "env") String env, ApiUserApplication app);
	
	/**
	 * This endpoint and the two regenerate endpoints below are POSTs that take no parameters and
	 * no body.
	 */
	@POST
	@Path(ServiceConstants.REGENERATE_PUBLISHERKEY)
	Response regeneratePublisherKey() throws Exception;

    @POST
	@Path(ServiceConstants.REGENERATE_CLIENTID)
	Response regeneratePublisherClientId() throws Exception;

    @POST
	@Path(ServiceConstants.REGENERATE_CLIENTSECRET)
	Response regeneratePublisherClientSecret() throws Exception;

    /**
     * The template is consumer/subscription/{appname}/{apiname}/{version}. Organization is not in
     * it, so that parameter resolves to "default", and the other three bind by name regardless of
     * their order in the signature.
     */
    @Path(ServiceConstants.DELETE_CONSUMER_SUBSCRIPTION)
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
    Response deleteSubscription (@PathParam(value = "appname") String appname,
                                 @PathParam(value = "organization") @DefaultValue("default") String organization,
                                 @PathParam(value = "apiname") String apiname,
                                 @PathParam(value = "version") String version);

	/**
	 * For GET api/weather/v2, apiname is "weather" and version is "v2"; organization is not a
	 * segment of api/{name}/{version}, so it is "default". This route never takes getallpublicapis
	 * or getallapisforpublisher, because those paths have one segment after api/ and this one has
	 * two.
	 */
	@GET
    @Path(ServiceConstants.GET_API)
	@Produces(MediaType.APPLICATION_JSON)
    Response getApi(@PathParam(value = "version") String version, @PathParam(value = "name") String apiname,
                        @PathParam(value = "organization") @DefaultValue("default") String organization);

    /**
     * api/import/{name}/{version} has three segments after api/, so it never matches the
     * two-segment GET_API template.
     */
    @GET
	@Path(ServiceConstants.IMPORT_API)
	@Produces(MediaType.APPLICATION_JSON)
	Response importApi(@PathParam(value = "version") String version, @PathParam(value = "name") String apiname);
	
	@GET
    @Path(ServiceConstants.GET_APPLICATION)
	@Produces(MediaType.APPLICATION_JSON)
	Response getApplication(@PathParam("appname") String appname);
	
	/**
	 * GET application/getallapplications also fits application/{appname}. JAX-RS ranks templates
	 * with more literal characters first, so the request reaches this method rather than
	 * getApplication with appname "getallapplications".
	 */
	@GET
    @Path(ServiceConstants.GET_APPLICATIONS)
	@Produces(MediaType.APPLICATION_JSON)
	Response getApplications();

    /**
     * Mirrors the GET_API shape, but the segments bind as apiname and version.
     */
    @DELETE
    @Path(ServiceConstants.DELETE_API)
	Response deleteApi(@PathParam("apiname") String apiname, @PathParam("version") @DefaultValue("v1.0") String version);

    @GET
    @Path(ServiceConstants.GET_ALL_PUBLIC_APIS)
	@Produces(MediaType.APPLICATION_JSON)
	@PublicAPI
	Response getAllPublicApis() throws Exception;
    
    @GET
    @Path(ServiceConstants.GET_ALL_APIS_FOR_PUBLISHER)
	@Produces(MediaType.APPLICATION_JSON)
	Response getUserApis() throws Exception;
    
    @GET
    @Path(ServiceConstants.GET_USERSTORE)
	@Produces(MediaType.APPLICATION_JSON)
	Response getUserStores();
    
    /**
     * Both filters are optional query parameters, as in userstore/roles?search=adm&storename=main,
     * and each is null when left out.
     */
    @GET
    @Path(ServiceConstants.GET_ROLES)
	@Produces(MediaType.APPLICATION_JSON)
    Response getRoles(
    		@QueryParam("search") String search,
    		@QueryParam("storename") String storeName) throws UserAccountException;
    
    /**
     * The store name comes from the path, as in userstore/getallroles/main, unlike the query-based
     * getRoles above.
     */
    @GET
    @Path(ServiceConstants.GET_USERSTORE_ROLES)
	@Produces(MediaType.APPLICATION_JSON)
	Response getAllRolesForUserstore(@PathParam("userstore") String userStore) throws UserAccountException;
    
    /**
     * Publisher, consumer and admin each get the same set of notification endpoints, differing
     * only in the path prefix. In each of them the {userName} segment binds to userName.
     */
    @GET
    @Path(ServiceConstants.PUBLISHER_NOTIFICATIONS)
	@Produces(MediaType.APPLICATION_JSON)
	Response getPublisherNotifications(@PathParam("userName") String userName);
    
    @GET
    @Path(ServiceConstants.CONSUMER_NOTIFICATIONS)
	@Produces(MediaType.APPLICATION_JSON)
	Response getConsumerNotifications(@PathParam("userName") String userName);
    
    @GET
    @Path(ServiceConstants.ADMIN_NOTIFICATIONS)
	@Produces(MediaType.APPLICATION_JSON)
	Response getAdminNotifications(@PathParam("userName") String userName);

    /**
     * Appending /{messageId} gives a DELETE on a path such as publisher/notifications/jo/42, with
     * userName "jo" and messageId "42".
     */
    @DELETE
    @Path(ServiceConstants.PUBLISHER_NOTIFICATIONS + "/{messageId}")
	Response deletePublisherNotification(@PathParam("userName") String userName, @PathParam("messageId") String messageId);

    @DELETE
    @Path(ServiceConstants.CONSUMER_NOTIFICATIONS + "/{messageId}")
	Response deleteConsumerNotification(@PathParam("userName") String userName, @PathParam("messageId") String messageId);

    @DELETE
    @Path(ServiceConstants.ADMIN_NOTIFICATIONS + "/{messageId}")
	Response deleteAdminNotification(@PathParam("userName") String userName, @PathParam("messageId") String messageId);

    @GET
	@Path(ServiceConstants.PUBLISHER_NOTIFICATION_SETTINGS)
	@Produces(MediaType.APPLICATION_JSON)
	Response getPublisherNotificationSettings(@PathParam("userName") String userName);

    /**
     * This consumer settings path starts with "subscriber/", while the consumer notification paths
     * start with "consumer/".
     */
    @GET
	@Path(ServiceConstants.CONSUMER_NOTIFICATION_SETTINGS)
	@Produces(MediaType.APPLICATION_JSON)
	Response getConsumerNotificationSettings(@PathParam("userName") String userName);

    @GET
	@Path(ServiceConstants.ADMIN_NOTIFICATION_SETTINGS)
	@Produces(MediaType.APPLICATION_JSON)
	Response getAdminNotificationSettings(@PathParam("userName") String userName);

	/**
	 * This is the only settings update in this interface, and it sits on the publisher settings
	 * path. userName is bound from the {userName} path segment.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(ServiceConstants.PUBLISHER_NOTIFICATION_SETTINGS)
	Response updateNotificationSettings(NotificationSettings notificationSettings, @PathParam("userName") String userName);
    
    /**
     * Marking notifications as read is a bodyless POST to the .../{userName}/markasread path of
     * each role.
     */
    @POST
	@Path(ServiceConstants.PUBLISHER_NOTIFICATIONS_MARKASREAD)
	Response markAsReadPublisher(@PathParam("userName") String userName);
    
    @POST
	@Path(ServiceConstants.CONSUMER_NOTIFICATIONS_MARKASREAD)
	Response markAsReadConsumer(@PathParam("userName") String userName);
    
    @POST
	@Path(ServiceConstants.ADMIN_NOTIFICATIONS_MARKASREAD)
	Response markAsReadAdmin(@PathParam("userName") String userName);
    
    /**
     * The literal /count suffix serves GET. The two-segment DELETE .../{userName}/{messageId}
     * route uses another verb, so the two never compete.
     */
    @GET
	@Path(ServiceConstants.PUBLISHER_NOTIFICATIONS_COUNT)
	@Produces(MediaType.APPLICATION_JSON)
	Response getPublisherNotificationCount(@PathParam("userName") String userName);
    
    @GET
	@Path(ServiceConstants.CONSUMER_NOTIFICATIONS_COUNT)
	@Produces(MediaType.APPLICATION_JSON)
	Response getConsumerNotificationCount(@PathParam("userName") String userName);
    
    @GET
	@Path(ServiceConstants.ADMIN_NOTIFICATIONS_COUNT)
	@Produces(MediaType.APPLICATION_JSON)
	Response getAdminNotificationCount(@PathParam("userName") String userName);

    /**
     * The only PUT in this interface; it takes the whole PortalUserAccount as JSON on the "user"
     * path.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(ServiceConstants.UPDATE_PORTAL_USER)
    @Produces(MediaType.APPLICATION_JSON)
    Response updatePortalUser(PortalUserAccount user);
    
    @GET
    @Path(ServiceConstants.RUNTIME_DETAILS)
    @Produces(MediaType.APPLICATION_JSON)
    Response getRuntimeDetails();
    
	@GET
	@Path(ServiceConstants.GET_ALL_SLAS)
    @Produces(MediaType.APPLICATION_JSON)
	Response getSLAs();
	
	/**
	 * Lifecycle and auth changes are form posts to api/lifecycle and api/auth, each carrying name
	 * and version form fields plus the new lifecycle or auth value.
	 */
	@POST
	@Path(ServiceConstants.SET_LIFECYCLE_API)
	@Produces(MediaType.APPLICATION_JSON)
	Response setLifecycle(@FormParam("name") String name, @FormParam("version") String version, @FormParam("lifecycle") String lifecycle);
	
	@POST
	@Path(ServiceConstants.SET_AUTH_API)
	@Produces(MediaType.APPLICATION_JSON)
	Response setAuthentication(@FormParam("name") String name, @FormParam("version") String version, @FormParam("auth") String auth);
	
	/**
	 * ADD_SLA and DELETE_SLA both equal api/sla. A POST sends the JSON ApiTier with name and
	 * version query parameters, while a DELETE sends no body and adds a third query parameter,
	 * slaname.
	 */
	@POST
	@Path(ServiceConstants.ADD_SLA)
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response addSLA(@QueryParam("name") String name, @QueryParam("version") String version, ApiTier apiTier);
	
	@DELETE
	@Path(ServiceConstants.DELETE_SLA)
	@Produces(MediaType.APPLICATION_JSON)
	Response deleteSLA(@QueryParam("name") String name, @QueryParam("version") String version, @QueryParam("slaname") String slaname);
}
