<%@ page contentType="text/html; charset=UTF-8" import="javax.ws.rs.core.Form, org.apache.commons.lang.StringEscapeUtils" %>
<%-- The sign-in page of an OAuth2 authorization request; it posts the user name and password back to the request. --%>
<% Form data = (Form) request.getAttribute("data"); %>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<% if (data.asMap().getFirst("error") != null) { %>
<p class="error"><%= StringEscapeUtils.escapeHtml(data.asMap().getFirst("error")) %></p>
<% } %>
<form method="POST" action="<%= StringEscapeUtils.escapeHtml(data.asMap().getFirst("action")) %>">
	<label>User name <input type="text" name="username" value="<%= StringEscapeUtils.escapeHtml(data.asMap().getFirst("username") != null ? data.asMap().getFirst("username") : "") %>"></label>
	<label>Password <input type="password" name="password"></label>
	<input type="submit" value="Sign in">
</form>
</body>
</html>
