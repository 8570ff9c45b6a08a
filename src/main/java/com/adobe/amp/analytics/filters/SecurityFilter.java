package com.adobe.amp.analytics.filters;

import com.adobe.amp.analytics.proxy.ProxyContext;
import com.adobe.amp.spi.metrics.models.Role;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.utils.ProxyUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets through only requests of a portal session (the AMPSESSIONID cookie or a bearer header)
 * whose user has an analytics role. Administrators reach every index; the other roles only the
 * shared names that the proxy rewrites to their own (all-groot-metrics and .kibana) and their own
 * alias and index.
 */
public class SecurityFilter extends AbstractProxyFilter {

	private static final String BEARER = "bearer";

	/**
	 * When a user has several roles, the first of these that the session holds applies.
	 */
	private static final Role[] ROLE_ORDER = { Role.administrator, Role.orgadmin, Role.publisher, Role.subscriber };

	private final SecurityService securityService;

	public SecurityFilter(ProxyFilter next, SecurityService securityService) {
		super(next);
		this.securityService = securityService;
	}

	@Override
	public void pre(ProxyContext context) {
		if (!context.isForwardable()) {
			return;
		}
		String sessionId = getSessionId(context.getRequest());
		AMPSession session = sessionId == null ? null : securityService.getPortalSessionManager().getSession(sessionId);
		if (session == null || session.getAccount() == null || session.getUserRoles() == null) {
			context.refuse(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		for (Role role : ROLE_ORDER) {
			if (session.getUserRoles().contains(role.name())) {
				context.setRole(role);
				break;
			}
		}
		if (context.getRole() == null) {
			context.refuse(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// As for the aliases MetricServiceImpl.prepareUser creates, an org admin sees its organization.
		context.setUserName(context.getRole() == Role.orgadmin ? session.getAccount().getOrganizationName()
				: session.getAccount().getUserName());

		String index = context.getTargetedIndex();
		if (context.getRole() != Role.administrator && !(ProxyUtil.KIBANA_INDEX.equals(index)
				|| "all-groot-metrics".equals(index)
				|| ProxyUtil.getAliasNameForUser(context.getUserName(), context.getRole()).equals(index)
				|| ProxyUtil.getIndexNameForUser(context.getUserName(), context.getRole()).equals(index))) {
			context.refuse(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	private String getSessionId(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if ("AMPSESSIONID".equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		String header = request.getHeader("Authorization");
		if (header != null && header.toLowerCase().startsWith(BEARER)) {
			return header.substring(BEARER.length()).trim();
		}
		return null;
	}

	@Override
	public void post(ProxyContext context) {
	}
}
