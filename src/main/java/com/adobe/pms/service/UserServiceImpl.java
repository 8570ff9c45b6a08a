/*
 * Serves the user endpoints under /user. Each user is stored as a document in the "users" index,
 * type "details", with the lowercased username as its id, through the ElasticSearchClient
 * singleton. Login, logout and status go to the auth service from ServiceFactory, passing the
 * injected servlet request and response. Passwords are stored as BCrypt hashes. Deleting a user
 * also invalidates every active session whose "user" attribute names that user.
 */
package com.adobe.pms.service;

import com.adobe.pms.bean.LoginDetails;
import com.adobe.pms.bean.ModifyUserBean;
import com.adobe.pms.bean.User;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.service.exception.UnauthorizedUserException;
import com.adobe.pms.utils.JSONReaderWriter;

import io.undertow.server.session.Session;
import io.undertow.servlet.spec.HttpSessionImpl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

@Path("/user")
public class UserServiceImpl implements UserService {

	/**
	 * Injected per request by JAX-RS; the auth service and all session lookups here read it.
	 */
	@Context
	HttpServletRequest httpServletRequest;

	@Context
	HttpServletResponse httpServletResponse;

	final String PMS_COOKIE_NAME = "PMS_COOKIE";

	/**
	 * Every read and write below uses this index with the lowercased username as the document id.
	 */
	final String USER_INDEX = "users";

	final String USER_TYPE = "details";

	/**
	 * Every user created through addUser starts with this theme.
	 */
	final String THEME_DARK = "dark";

	static final Logger LOG = LogManager.getLogger(UserServiceImpl.class);

	@Override
	public Response login(LoginDetails loginDetails)
			throws IOException, PMTGenericException, UnauthorizedUserException {
		// Refuses login unless the search client reports started, since authentication reads the
		// user index.
		if (ElasticSearchClient.INSTANCE.getStatus() != ElasticSearchClient.STATUS_STARTED)
			throw new PMTGenericException(Messages.getString("UserServiceImpl.0"));

		// Lowercased so it matches the lowercase document id; a null username is passed on
		// unchanged.
		if (loginDetails.getUsername() != null) {
			loginDetails.setUsername(loginDetails.getUsername().toLowerCase());
		}

		return ServiceFactory.getAuthService().login(loginDetails, httpServletRequest, httpServletResponse);
	}

	@Override
	public Response logout() {

		ServiceFactory.getAuthService().logout(httpServletRequest, httpServletResponse);
		// expire the session cookie on the client (max age 0)
		return Response.status(Response.Status.OK)
				.cookie(new NewCookie(PMS_COOKIE_NAME, "", "/", "", 0, null, 0, false)).build();

	}

	@RolesAllowed({ "ADMIN" })
	@Override
	public Response getUsers() {
		String responseJson = "";
		RestClient restClient = ElasticSearchClient.INSTANCE.getRestClient();
		org.elasticsearch.client.Response response = null;
		try {
			// A bare _search with no body returns only Elasticsearch's default page of hits, not
			// necessarily every user.
			response = restClient.performRequest("GET", "/" + this.USER_INDEX + "/" + "_search");
			responseJson = EntityUtils.toString(response.getEntity());
		} catch (IOException ex) {
			LOG.error("error while getting users ", ex);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		JSONObject jsonObject = new JSONObject(responseJson);
		// Hits sit at hits.hits, and each one carries the stored user under _source.
		JSONArray array = jsonObject.getJSONObject("hits").getJSONArray("hits");
		List<User> users = new ArrayList<User>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				JSONObject source = obj.getJSONObject("_source");
				JSONArray roles = source.getJSONArray("rolesAllowed");
				List<String> rolesAllowed = new ArrayList<String>();
				for (int j = 0; j < roles.length(); j++) {
					// The cast needs every role to be a JSON string; anything else throws and is
					// caught below.
					rolesAllowed.add((String) roles.get(j));
				}

				// The password is replaced by an empty array, so the listing carries no stored
				// hashes.
				users.add(new User(obj.getJSONObject("_source").getString("username"), "".toCharArray(), rolesAllowed,
						obj.getJSONObject("_source").getBoolean("isClientCertAuthEnabled"),
						obj.getJSONObject("_source").getBoolean("enabled")));
			} catch (Exception e) {
				// One unreadable document fails the whole listing with 500 rather than being
				// skipped.
				LOG.error("error while reading users ", e);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}

		}

		return Response.status(Response.Status.OK).entity(JSONReaderWriter.serialize(users)).build();

	}

	@RolesAllowed({ "ADMIN" })
	@Override
	public Response addUser(User user) {
		// Existence is checked on the lowercased id, so "Bob" conflicts with an existing "bob"
		// (409).
		if (checkUserExists(user.getUsername().toLowerCase())) {
			return Response.status(409).entity(JSONConverter.INSTANCE.getNode("message",
					Messages.getString("UserServiceImpl.21"))).build();
		}
		// Replaces the plain password with a BCrypt hash using cost 10, that is 2^10 key-expansion
		// rounds.
		user.setPassword(BCrypt.hashpw(String.valueOf(user.getPassword()), BCrypt.gensalt(10)).toCharArray());
		user.setTheme(THEME_DARK);

		int status = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(user), USER_INDEX, USER_TYPE,
				user.getUsername().toLowerCase());
		// Only 201, a newly created document, counts as success.
		if (status == 201) {
			return Response.status(200).build();
		} else {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

	}

	private boolean checkUserExists(String username) {
		return ElasticSearchClient.INSTANCE.checkDocumentExists(USER_INDEX, USER_TYPE, username);

	}

	/**
	 * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters, or null if
	 * hashing throws.
	 */
	private static String createPasswordHash(String originalString) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] encodedhash = digest.digest(originalString.getBytes(StandardCharsets.UTF_8));
			return bytesToHex(encodedhash);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String bytesToHex(byte[] hash) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			// Masking turns the signed byte into 0..255: byte -1 gives "ff", and byte 10 gives
			// "a", which is padded to "0a".
			String hex = Integer.toHexString(0xff & hash[i]);
			if (hex.length() == 1)
				hexString.append('0');
			hexString.append(hex);
		}
		return hexString.toString();
	}

	@RolesAllowed({ "ADMIN" })
	@Override
	public Response modifyUser(String response) {
		// The body holds the username and the replacement User; an unknown username gives 400.
		ModifyUserBean user = JSONReaderWriter.deserialize(response, ModifyUserBean.class);
		User tempUser = null;
		String storedUser = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, user.getUsername().toLowerCase());
		if (storedUser == null) {
			return Response.status(400).build();
		}
		tempUser = JSONConverter.INSTANCE.toUserObject(storedUser);

		// keep the stored theme and password hash for the modified user
		User newUser = user.getUser();
		newUser.setTheme(tempUser.getTheme());
		newUser.setPassword(tempUser.getPassword());

		try {
			// The update is a delete followed by a fresh index; if the delete fails, nothing has
			// changed and 400 is returned.
			boolean deleteSuccess = ElasticSearchClient.INSTANCE.deleteDocument(USER_INDEX, USER_TYPE,
					user.getUsername().toLowerCase());
			if (deleteSuccess) {
				// Starts at 0, so if index throws, the finally block still sees a failure code and
				// restores the old document before the exception continues.
				int addSuccess = 0;
				try {
					addSuccess = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(newUser), USER_INDEX,
							USER_TYPE, newUser.getUsername().toLowerCase());
				} finally {
					// On any code other than 200 or 201, the stored copy is written back under the
					// original id.
					if (addSuccess != 200 && addSuccess != 201) {
						ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(tempUser), USER_INDEX,
								USER_TYPE, user.getUsername().toLowerCase());
					}
				}
				if (addSuccess == 200 || addSuccess == 201) {
					return Response.status(200).build();
				} else {
					return Response.status(400).build();
				}
			} else {
				return Response.status(400).build();
			}
		} catch (PMTGenericException e) {
			LOG.warn("Error updating user");
			return Response.status(400).build();
		}

	}

	@RolesAllowed({ "ADMIN" })
	@Override
	public Response deleteUser(String username) throws PMTGenericException {
		// Compares the target with the caller's own session "user", ignoring case, so an admin
		// cannot delete themself.
		HttpSession session = httpServletRequest.getSession();
		String user = (String) session.getAttribute("user");
		if (username.equalsIgnoreCase(user))
			throw new PMTGenericException(Messages.getString("UserServiceImpl.1"));
		if (ElasticSearchClient.INSTANCE.deleteDocument(USER_INDEX, USER_TYPE, username.toLowerCase())) {
			// Runs only after the document is gone, ending that user's open sessions.
			deleteSessionOfUser(username);

			return Response.status(200).build();
		} else {
			return Response.status(400).build();
		}
	}

	/**
	 * Casts to Undertow's HttpSessionImpl to reach the session manager, so it depends on running
	 * under Undertow. It looks up each active session id and invalidates those whose "user"
	 * attribute matches, ignoring case.
	 */
	private void deleteSessionOfUser(String user) {
		Set<String> activeSessions = ((HttpSessionImpl) httpServletRequest.getSession()).getSession().getSessionManager()
				.getActiveSessions();
		Iterator<String> itr = activeSessions.iterator();
		while (itr.hasNext()) {
			String sessionId = itr.next();
			Session session = ((HttpSessionImpl) httpServletRequest.getSession()).getSession().getSessionManager()
					.getSession(sessionId);
			if (user.equalsIgnoreCase((String) session.getAttribute("user"))) {
				session.invalidate(null);
				LOG.debug("user session deleted" + user);
			}
		}

	}

	@Override
	public Response getLoginStatus() {
		return ServiceFactory.getAuthService().getLoginStatus(httpServletRequest, httpServletResponse);
	}

	@Override
	public Response changePassword(String body) {
		// Expects the keys username, oldpassword and newpassword; a missing key makes getString
		// throw.
		JSONObject object = new JSONObject(body);
		String username = object.getString("username");
		String password = object.getString("oldpassword");
		String newPassword = object.getString("newpassword");

		String response = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE, username.toLowerCase());
		if (response == null) {
			return Response.status(500).entity(JSONConverter.INSTANCE
					.getNode("message", Messages.getString("UserServiceImpl.2"))).build();
		}
		User user = JSONConverter.INSTANCE.toUserObject(response);

		// The old password must match the stored hash, otherwise 406.
		if (BCrypt.checkpw(password, String.valueOf(user.getPassword()))) {
			// A new password that matches the current hash is rejected with 409.
			if (BCrypt.checkpw(newPassword, String.valueOf(user.getPassword()))) {
				return Response.status(409)
						.entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.32")))
						.build();
			} else {
				user.setPassword(BCrypt.hashpw(newPassword, BCrypt.gensalt(10)).toCharArray());
				int response2 = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(user), USER_INDEX,
						USER_TYPE, user.getUsername().toLowerCase());
				// The document already exists, so re-indexing it is an overwrite, reported as 200;
				// any other code gives 400.
				if (response2 == 200) {
					return Response.status(200).entity(JSONConverter.INSTANCE.getNode("message",
							Messages.getString("UserServiceImpl.34"))).build();
				} else {
					return Response.status(400).entity(JSONConverter.INSTANCE.getNode("message",
							Messages.getString("UserServiceImpl.36"))).build();
				}
			}
		} else {
			return Response.status(406)
					.entity(JSONConverter.INSTANCE.getNode("message", Messages.getString("UserServiceImpl.38")))
					.build();
		}
	}

	@Override
	public Response getTheme() {
		return null;
	}

	@Override
	public Response setTheme(String body) {
		// The raw body is the theme name; it is set on the User kept in the session's
		// "user_details" attribute and then on the stored document.
		User temp = (User) httpServletRequest.getSession().getAttribute("user_details");
		temp.setTheme(body);
		String response = ElasticSearchClient.INSTANCE.get(USER_INDEX, USER_TYPE,
				temp.getUsername().toLowerCase());
		// The stored document is reloaded and changed rather than serializing the session copy, so
		// the stored hash and other fields are kept.
		User user = JSONConverter.INSTANCE.toUserObject(response);
		user.setTheme(body);
		int status = ElasticSearchClient.INSTANCE.index(JSONReaderWriter.serialize(user), USER_INDEX, USER_TYPE,
				user.getUsername().toLowerCase());
		// Either 200 (overwrite) or 201 (create) counts as success; anything else gives 500.
		if(status==200||status==201){
			return Response.status(200).build();
		}
		else{
			return Response.status(500).build();
		}
		
	}

}
