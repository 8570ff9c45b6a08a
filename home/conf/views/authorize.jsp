<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, org.apache.cxf.rs.security.oauth2.common.OAuthAuthorizationData, org.apache.cxf.rs.security.oauth2.common.Permission, org.apache.commons.lang.StringEscapeUtils" %>
<%-- The consent page of an OAuth2 authorization request: the user allows or denies the application the scopes it asks for. --%>
<%
	OAuthAuthorizationData data = (OAuthAuthorizationData) request.getAttribute("data");
	Map<String, String> properties = data.getExtraApplicationProperties();
	// An API tryout goes on as one, with its API named.
	String action = data.getReplyTo();
	if (properties.get("__apimapiname") != null) {
		action += "?__apimtryout=true&__apimapiname=" + java.net.URLEncoder.encode(properties.get("__apimapiname"), "UTF-8")
				+ "&__apimversion=" + java.net.URLEncoder.encode(properties.get("__apimversion"), "UTF-8")
				+ "&__apimorg=" + java.net.URLEncoder.encode(properties.get("__apimorg"), "UTF-8")
				+ "&response_type=" + properties.get("response_type");
	}
%>
<!DOCTYPE html>
<html>
<head><title>Allow access</title></head>
<body>
<h1><%= StringEscapeUtils.escapeHtml(data.getApplicationName()) %> asks for access</h1>
<form method="POST" action="<%= StringEscapeUtils.escapeHtml(action) %>">
	<input type="hidden" name="client_id" value="<%= StringEscapeUtils.escapeHtml(data.getClientId()) %>">
	<input type="hidden" name="session_authenticity_token" value="<%= StringEscapeUtils.escapeHtml(data.getAuthenticityToken()) %>">
	<% if (data.getRedirectUri() != null) { %><input type="hidden" name="redirect_uri" value="<%= StringEscapeUtils.escapeHtml(data.getRedirectUri()) %>"><% } %>
	<% if (data.getState() != null) { %><input type="hidden" name="state" value="<%= StringEscapeUtils.escapeHtml(data.getState()) %>"><% } %>
	<input type="hidden" name="scope" value="<%= StringEscapeUtils.escapeHtml(data.getProposedScope()) %>">
	<ul>
	<% for (Permission permission : data.getPermissions()) { %>
		<li><label><input type="checkbox" name="<%= StringEscapeUtils.escapeHtml(permission.getPermission()) %>_status" value="allow" checked>
			<%= StringEscapeUtils.escapeHtml(permission.getDescription()) %></label></li>
	<% } %>
	</ul>
	<button type="submit" name="oauthDecision" value="allow">Allow</button>
	<button type="submit" name="oauthDecision" value="deny">Deny</button>
</form>
</body>
</html>
