/*
 * Signs users in by loading users/details/<username> and checking the password against the stored
 * BCrypt hash. On success it stores the user and two fresh random UUIDs in the HTTP session. It
 * returns the user as JSON, puts the XSRF value in a response header and sets PMS_COOKIE as an
 * HttpOnly, path-/ cookie that lasts for the browser session. logout drops the session, and
 * getLoginStatus reads the user back from it.
 */
package com.adobe.pms.security;

import com.adobe.pms.bean.LoginDetails;
import com.adobe.pms.bean.User;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.Messages;
import com.adobe.pms.service.exception.UnauthorizedUserException;
import com.adobe.pms.utils.JSONReaderWriter;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Signs monitor users in against users/details/<username>. A session holds the user, the
 * PMS_COOKIE value and the X-XSRF-Header value that SecurityFilter compares.
 */
public class AuthService {
	static final String PMS_COOKIE_NAME = "PMS_COOKIE";
	static final String CSRF_HEADER_NAME = "X-XSRF-Header";

	public Response login(LoginDetails loginDetails, HttpServletRequest request, HttpServletResponse response)
			throws UnauthorizedUserException {
		String username = loginDetails.getUsername();
		String stored = username == null ? null : ElasticSearchClient.INSTANCE.get("users", "details", username);
		User user = stored == null ? null : JSONConverter.INSTANCE.toUserObject(stored);
		// An unknown user, a disabled user, a null password and a wrong password all fail the same
		// way, with the same message.
		if (user == null || !user.isEnabled() || loginDetails.getPassword() == null
				|| !BCrypt.checkpw(loginDetails.getPassword(), String.valueOf(user.getPassword()))) {
			throw new UnauthorizedUserException(Messages.getString("login_failed"));
		}
		// The hash is blanked before the user goes into the session and out as JSON.
		user.setPassword(new char[0]);
		String cookie = UUID.randomUUID().toString();
		String xsrf = UUID.randomUUID().toString();
		// Creates a session when the request has none, so a first login always has somewhere to
		// store its values.
		HttpSession session = request.getSession(true);
		session.setAttribute("user", user.getUsername());
		session.setAttribute("user_details", user);
		session.setAttribute(PMS_COOKIE_NAME, cookie);
		session.setAttribute(CSRF_HEADER_NAME, xsrf);
		return Response.ok(JSONReaderWriter.serialize(user)).header(CSRF_HEADER_NAME, xsrf)
				.cookie(new NewCookie(PMS_COOKIE_NAME, cookie, "/", null, null, -1, false, true)).build();
	}

	public void logout(HttpServletRequest request, HttpServletResponse response) {
		// false avoids creating a session only to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}

	/**
	 * The signed-in user; SecurityFilter has checked the session already.
	 */
	public Response getLoginStatus(HttpServletRequest request, HttpServletResponse response) {
		// getSession() would create an empty session if none existed, and a missing user_details
		// attribute is serialized as null.
		return Response.ok(JSONReaderWriter.serialize(request.getSession().getAttribute("user_details"))).build();
	}
}
