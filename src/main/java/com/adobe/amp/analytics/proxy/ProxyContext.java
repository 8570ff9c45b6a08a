/*
 * One context is created per request. The constructor works out the targeted index and picks the
 * forwarding command by HTTP method. The filters then fill in the role, the user name and any
 * rewritten index name, and each one reads isForwardable first, because refuse clears that flag. A
 * method outside GET, HEAD, POST, PUT and DELETE is refused here, before any filter runs.
 */
package com.adobe.amp.analytics.proxy;

import com.adobe.amp.analytics.commands.DeleteRequestCommand;
import com.adobe.amp.analytics.commands.GetRequestCommand;
import com.adobe.amp.analytics.commands.HeadRequestCommand;
import com.adobe.amp.analytics.commands.PostRequestCommand;
import com.adobe.amp.analytics.commands.PutRequestCommand;
import com.adobe.amp.analytics.commands.RequestForwardCommand;
import com.adobe.amp.spi.metrics.models.Role;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one proxied request as it passes the filters. The targeted index is the first
 * segment of the path, unless that names an endpoint ("_nodes", "_search"...): "/all-groot-metrics/_search"
 * targets "all-groot-metrics".
 */
public class ProxyContext {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final String targetedIndex;
	private final RequestForwardCommand requestCommand;
	private boolean forwardable = true;
	private Role role;
	private String userName;
	private String indexName;

	public ProxyContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		// Leading slashes are stripped, so "//.kibana/_doc" gives ".kibana/_doc".
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/+", "");
		// For an empty path, split returns a single empty string, which leads to a null index on
		// the next line.
		String first = path.split("/")[0];
		// "/_nodes/stats" starts with "_", so it targets no index (null).
		this.targetedIndex = first.isEmpty() || first.startsWith("_") ? null : first;
		switch (request.getMethod()) {
			case "GET":
				requestCommand = new GetRequestCommand();
				break;
			case "HEAD":
				requestCommand = new HeadRequestCommand();
				break;
			case "POST":
				requestCommand = new PostRequestCommand();
				break;
			case "PUT":
				requestCommand = new PutRequestCommand();
				break;
			case "DELETE":
				requestCommand = new DeleteRequestCommand();
				break;
			// For other methods, such as OPTIONS, the command stays null and the request is
			// answered with 405 right away. Callers must check isForwardable before they use
			// getRequestCommand.
			default:
				requestCommand = null;
				refuse(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * Answers the request with the status and keeps it from being forwarded.
	 */
	public void refuse(int status) {
		// The flag is cleared before sendError, so the request stays unforwardable even if sending
		// the error fails.
		forwardable = false;
		try {
			response.sendError(status);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public boolean isForwardable() {
		return forwardable;
	}

	/**
	 * @return whether the targeted index is rewritten to getIndexName()
	 */
	public boolean isModifiable() {
		// The name stays null until a filter stores a rewritten name.
		return indexName != null;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTargetedIndex() {
		return targetedIndex;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public RequestForwardCommand getRequestCommand() {
		return requestCommand;
	}
}
