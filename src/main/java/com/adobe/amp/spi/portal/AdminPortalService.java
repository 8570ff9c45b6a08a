/*
 * Declares the JAX-RS contract for administrator endpoints. Each method pairs an HTTP verb with a
 * path fragment, mostly taken from ServiceConstants, and returns a Response built by the
 * implementing class. Most settings come in get/set pairs on one path, and JAX-RS picks the
 * handler from the HTTP verb alone, as with GET and POST on "caching" or "config/redis". A JSON
 * body binds to the single unannotated parameter, while path and query values bind by name. Login
 * operations come from UserLoginService, so an implementer serves both sets.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.cluster.models.ClusterNode;
import com.adobe.amp.spi.log.InvertedMarker;
import com.adobe.amp.spi.metrics.MetricConfig;
import com.adobe.amp.spi.models.CachingConfigDAO;
import com.adobe.amp.spi.notification.MailConfigDAO;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.web.ListenerServerDetails;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This interface contains definitions of Apis dealing with admin only operations
 */
public interface AdminPortalService extends UserLoginService
{
        /**
         * Shares the "caching" path with getCachingConfig below; JAX-RS dispatches on the verb, so
         * a POST reaches this method and a GET reaches the next one.
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.CACHING)
        Response setCachingConfig(CachingConfigDAO cachingConfig);

        @GET
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.CACHING)
        Response getCachingConfig();

        @GET
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.CLUSTER)
        Response getClusterNodes();

        @GET
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        @Path("checkExpiry")
        Response checkRemainingExpiryDay();

        /**
         * The nodes arrive as a JSON array in the DELETE body, bound to the List<ClusterNode>
         * parameter. The same "cluster" path serves getClusterNodes on GET and setClusterEnabled
         * on POST.
         */
        @DELETE
        @Consumes(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.CLUSTER)
        Response removeClusterNodes(List<ClusterNode> nodes);

        @GET
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        @Path("updatestatus")
        Response checkUpdateStatus();

        /**
         * Resolves to "cluster/enabled". With "cluster/status" below, these literal sub-paths sit
         * under the same CLUSTER prefix as the node list.
         */
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.CLUSTER + "/enabled")
        Response isClusterEnabled();

        @GET
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.CLUSTER + "/status")
        Response getClusterNodeStatus();

        /**
         * The flag arrives as the raw String of the enabled query parameter, so POST
         * cluster?enabled=true passes "true". Nothing converts it to a boolean at this layer, and
         * it is null when the parameter is omitted.
         */
        @POST
        @Path(ServiceConstants.CLUSTER)
        Response setClusterEnabled(@QueryParam("enabled") String enabled);

        /**
         * Mail, security, redis, proxy, portal, metrics and log settings below each use one path
         * for both GET and POST. The redis, proxy, portal, metrics and log paths share the
         * "config/" prefix from ServiceConstants.
         */
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.MAIL)
        Response getMailConfig() throws ServiceException;

        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.MAIL)
        Response setMailConfig(MailConfigDAO mailConfig) throws ServiceException;

        @GET
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.SECURITY)
        Response getSecurityConfig();

        @POST
        @Produces(MediaType.APPLICATION_JSON)
        @Consumes(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.SECURITY)
        Response setSecurityConfig(SecurityConfig security);

        /**
         * Declared to throw Exception, so a failure propagates out of the method to the JAX-RS
         * runtime instead of being turned into a Response by this signature.
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.REDIS_PATH)
        Response updateRedisConfig(RedisClientConfig redisClientConfig) throws Exception;

        @GET
        @Path(ServiceConstants.REDIS_PATH)
        @Produces(MediaType.APPLICATION_JSON)
        Response getRedisConfig() throws Exception;

        /**
         * Proxy and portal listener settings take the same ListenerServerDetails type and differ
         * only by path, "config/proxy" versus "config/portal".
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.PROXY_PATH)
        Response setProxyServerDetails(ListenerServerDetails details) throws Exception;

        @GET
        @Path(ServiceConstants.PROXY_PATH)
        @Produces(MediaType.APPLICATION_JSON)
        Response getProxyServerDetails() throws Exception;

        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.PORTAL_PATH)
        Response setPortalServerDetails(ListenerServerDetails details) throws Exception;

        @GET
        @Path(ServiceConstants.PORTAL_PATH)
        @Produces(MediaType.APPLICATION_JSON)
        Response getPortalServerDetails() throws Exception;

        @GET
        @Path(ServiceConstants.METRIC_PATH)
        @Produces(MediaType.APPLICATION_JSON)
        Response getMetricConfig() throws Exception;

        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.METRIC_PATH)
        Response addMetricConfig(MetricConfig metricConfig) throws Exception;

        @GET
        @Path(ServiceConstants.LOG_PATH)
        @Produces(MediaType.APPLICATION_JSON)
        Response getDebugLogConfig() throws Exception;

        /**
         * The debug log setting is posted as a JSON InvertedMarker and read back by
         * getDebugLogConfig on the same "config/log" path.
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Path(ServiceConstants.LOG_PATH)
        Response setDebugLogConfig(InvertedMarker marker) throws Exception;

        /**
         * JAX-RS ignores a leading slash on a path, so this resolves relative to the resource in
         * the same way as the other paths.
         */
        @GET
        @Path("/users/providers")
        @Produces(MediaType.APPLICATION_JSON)
        Response getAllLogicalUserProviders() throws Exception;

        /**
         * The {clientid} segment binds to clientId; the keys, block and unblock paths below all
         * extend this app/{clientid} prefix.
         */
        @GET
        @Path("app/{clientid}")
        @Produces(MediaType.APPLICATION_JSON)
        Response getApplication(@PathParam("clientid") java.lang.String clientId);

        /**
         * Path values bind by name, not by position. For app/abc/keys/prod/secret?value=x,
         * clientId is "abc", environment is "prod" and type is "secret", even though type comes
         * before environment in the signature; value is "x".
         */
        @POST
        @Path("app/{clientid}/keys/{environment}/{type}")
        @Produces(MediaType.APPLICATION_JSON)
        Response updateAppKeys(@PathParam("clientid") java.lang.String clientId, @PathParam("type") java.lang.String type,
                @PathParam("environment") java.lang.String environment, @QueryParam("value") java.lang.String value);

        /**
         * Block and unblock are bodyless GET requests on app/{clientid}/block and
         * app/{clientid}/unblock.
         */
        @GET
        @Path("app/{clientid}/block")
        @Produces(MediaType.APPLICATION_JSON)
        Response blockApplication(@PathParam("clientid") java.lang.String clientId);

        @GET
        @Path("app/{clientid}/unblock")
        @Produces(MediaType.APPLICATION_JSON)
        Response unblockApplication(@PathParam("clientid") java.lang.String clientId);

        /**
         * Takes no parameters and no body.
         */
        @GET
        @Path("ping")
        @Produces(MediaType.APPLICATION_JSON)
        Response ping();
}
