/*
 * Jersey request filter that authenticates and authorizes calls to REST resources in the one
 * package named by the subclass. For each request it takes a session id from the AMPSESSIONID
 * cookie or, failing that, from a single Authorization bearer header, and resolves it with the
 * subclass's session manager. It then lets the request pass, attaches a PortalSecurityContext, or
 * aborts with a JSON PortalException. Methods listed in the constructor's public map are reachable
 * without a session; other methods go through handle, which applies a CSRF header check for cookie
 * sessions, then account and role checks.
 */
package com.adobe.amp;

import com.adobe.amp.services.PortalSecurityContext;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.AMPSessionManager;
import com.adobe.amp.spi.security.RolesAllowed;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.model.AnnotatedMethod;

public abstract class SecurityFilter extends AbstractRestService implements ContainerRequestFilter
{
	private static final String BEARER = "bearer";

	/**
	 * Maps a resource class to the methods of that class that may be called without a session; a
	 * class absent from the map has no public methods.
	 */
	private Map<Class<?>, List<Method>> publicResources = Collections.emptyMap();
	/**
	 * A session must hold at least one of these roles before the per-method RolesAllowed check is
	 * applied.
	 */
	private Set<String> allowedRoles = Collections.emptySet();

	/**
	 * Injected by the JAX-RS runtime and gives the resource class and method matched for the
	 * current request.
	 */
	@Context
	private ResourceInfo resourceInfo;

	/**
	 * For cookie sessions this header must carry exactly the session id.
	 */
	private static final String CSRF_HEADER_NAME = "X-XSRF-TOKEN";

	/**
	 * Creates a new object with the given public resources and allowed roles.
	 */
	public SecurityFilter(Map<Class<?>, List<Method>> publicResources, Set<String> allowedRoles)
	{
		super();
		this.publicResources = publicResources;
		this.allowedRoles = allowedRoles;
	}

	/**
	 * @see javax.ws.rs.container.ContainerRequestFilter#filter(javax.ws.rs.container.ContainerRequestContext)
	 */
	public void filter(ContainerRequestContext request) throws IOException
	{
		// Requests to resources outside the configured package pass through untouched.
		if(canApplyFilter())
		{
			boolean isSessionIdFromCookie = true;
			String sessionId = getSessionIdFromCookie(request);

			// fetch Session id from header only if not available from cookie
			if(sessionId == null || sessionId.trim().isEmpty())
			{
				sessionId = getSessionIdFromHeader(request);
				// should not do CSRF validation, if the session id is coming from Authorization header
				if(sessionId != null && ! sessionId.trim().isEmpty())
				{
					isSessionIdFromCookie = false;
				}
			}

			AMPSession session = getSession(sessionId);
			boolean isPublicAPI = isPublicAPI();

			// if not authenticated and not public api then it is unauthorized
			if(session == null)
			{
				if(! isPublicAPI)
				{
					request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(getUnAuthorizedResponse(PortalMessages.getString("SecurityFilter.requiredlogin"))).type(MediaType.APPLICATION_JSON).build());
				}
			}
			else
			{
				// A public method called with a valid session gets the security context but skips
				// the CSRF, account and role checks.
				if(isPublicAPI)
				{
					request.setSecurityContext(new PortalSecurityContext(session));
				}
				else
				{
					handle(session, request, isSessionIdFromCookie);
				}
			}
		}
	}

	/**
	 * Checks if the filter can be applied. Only the resources of this particular package are processed.
	 */
	protected boolean canApplyFilter()
	{
		// Compares package names exactly, so a resource in a subpackage such as com.x.api.v1 is
		// not filtered when the configured name is com.x.api.
		Class<?> currentResourceClass = resourceInfo.getResourceClass();
		String packageName = currentResourceClass.getPackage().getName();
		return packageName.equals(getResourcePackageName());
	}

	/**
	 * Checks whether the request is for a public API or not.
	 */
	private boolean isPublicAPI()
	{
		Class<?> currentResourceClass = resourceInfo.getResourceClass();

		if(currentResourceClass != null)
		{
			List<Method> publicMethods = publicResources.get(currentResourceClass);

			if(publicMethods != null)
			{
				Method currentResourceMethod = resourceInfo.getResourceMethod();

				// Matches by Method equality, so the listed Method must be the same declared
				// method the runtime resolved.
				if(currentResourceMethod != null && publicMethods.contains(currentResourceMethod))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Retrieves the session id from the cookie.
	 */
	private String getSessionIdFromCookie(ContainerRequestContext request)
	{
		// Returns null when there is no AMPSESSIONID cookie.
		Map<String, Cookie> cookies = request.getCookies();

		if(cookies != null)
		{
			Cookie cookie = cookies.get("AMPSESSIONID");

			if(cookie != null)
			{
				return cookie.getValue();
			}
		}

		return null;
	}

	/**
	 * Retrieves the session id from a single Authorization bearer header.
	 */
	private String getSessionIdFromHeader(ContainerRequestContext request)
	{
		MultivaluedMap<String, String> headers = request.getHeaders();
		List<String> authHeaders = headers.get("Authorization");

		// Two or more Authorization headers are treated as none. The prefix test ignores case, so
		// for "Bearer abc123 " the result is "abc123".
		if(authHeaders != null && authHeaders.size() == 1)
		{
			String value = authHeaders.get(0);

			if(value.toLowerCase().startsWith(BEARER))
			{
				return value.substring(BEARER.length()).trim();
			}
		}

		return null;
	}


	private AMPSession getSession(String sessionId)
	{
		AMPSessionManager ampSessionManager = getSessionManager();

		return ampSessionManager.getSession(sessionId);
	}


	/**
	 * Runs the checks in order and stops at the first failure: the CSRF header (cookie sessions
	 * only), account present, account enabled (otherwise the locked-account message), at least one
	 * role shared with allowedRoles, then the RolesAllowed annotation. Only the last failure
	 * yields 403; the others yield 401.
	 */
	protected void handle(AMPSession session, ContainerRequestContext request, boolean isSessionFromCookie)
	{
		// additional CSRF validation only if session id is from cookie
		if(isSessionFromCookie && ! session.getId().equals(request.getHeaderString(CSRF_HEADER_NAME)))
		{
			request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(getUnAuthorizedResponse(PortalMessages.getString("SecurityFilter.csrferror"))).type(MediaType.APPLICATION_JSON).build());
		}
		else
		{
			UserAccount account = session.getAccount();

			if(account != null)
			{
				Boolean enabled = account.getAccountEnabled();

				if(enabled)
				{
					// disjoint being false means the session holds at least one of the filter-wide
					// roles; a null role set fails this check.
					if(session.getUserRoles() != null && ! Collections.disjoint(allowedRoles, session.getUserRoles()))
					{
						if(hasRoles(session))
						{
							request.setSecurityContext(new PortalSecurityContext(session));
						}
						else
						{
							request.abortWith(Response.status(Response.Status.FORBIDDEN).entity(getUnAuthorizedResponse(PortalMessages.getString("SecurityFilter.forbidden"))).type(MediaType.APPLICATION_JSON).build());
						}
					}
					else
					{
						request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(getUnAuthorizedResponse(PortalMessages.getString("SecurityFilter.unauthorizeduser"))).type(MediaType.APPLICATION_JSON).build());
					}
				}
				else
				{
					request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(getUnAuthorizedResponse(PortalMessages.getString("SecurityFilter.lockedaccount"))).type(MediaType.APPLICATION_JSON).build());
				}
			}
			else
			{
				request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(getUnAuthorizedResponse(PortalMessages.getString("SecurityFilter.unauthorizeduser"))).type(MediaType.APPLICATION_JSON).build());
			}
		}
	}

	/**
	 * Checks if the session has the required roles to access the resource.
	 */
	protected boolean hasRoles(AMPSession session)
	{
		AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());

		if(am.isAnnotationPresent(RolesAllowed.class))
		{
			RolesAllowed ra = am.getAnnotation(RolesAllowed.class);
			return hasAllowedRoles(session, ra);
		}
        else
        {
			if(resourceInfo.getResourceClass().isAnnotationPresent(RolesAllowed.class))
			{
				RolesAllowed annotation = resourceInfo.getResourceClass().getAnnotation(RolesAllowed.class);
				return hasAllowedRoles(session, annotation);
			}
		}


		return true;
	}

	/**
	 * Checks if allowed roles exist for the session.
	 * @param session session.
	 * @param ra allowed roles annotation.
	 * @return true or false.
	 */
	private boolean hasAllowedRoles(AMPSession session, RolesAllowed ra)
	{
		String[] allowedRoles = ra.value();

		if(allowedRoles != null && allowedRoles.length > 0)
		{
			for(String allowedRole : allowedRoles)
			{
				if(session.hasRole(allowedRole))
				{
					return true;
				}
			}

			return false;
		}

		return true;
	}

	/**
	 * Gets the unauthorized response
	 */
	private PortalException getUnAuthorizedResponse(String message)
	{
		PortalException portalException = new PortalException();
		portalException.setStatus("unauthorized");
		portalException.setError(message);
		return portalException;
	}

	public abstract AMPSessionManager getSessionManager();

	public abstract String getResourcePackageName();

}
