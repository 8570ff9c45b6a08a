/*
 * Integration tests of the monitor's startup, sign-in, user administration and request filters
 * against the shared test server. The tests run in @Order order because they share state: users
 * added by one test exist in the server's users index, and the last test stops and restarts
 * Elasticsearch. Each test signs in with its own cookie-holding client, so its sessions do not mix
 * with the other tests' sessions.
 */
package com.adobe.pms;

import static com.adobe.pms.PmsTestServer.ES;
import static com.adobe.pms.PmsTestServer.PMS;
import static com.adobe.pms.PmsTestServer.login;
import static com.adobe.pms.PmsTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PMSServerTest {

	@BeforeAll
	static void start() throws Exception {
		PmsTestServer.start();
	}

	@Test
	@Order(1)
	void startCreatesIndicesAndSearchTemplates() throws Exception {
		HttpClient es = HttpClient.newHttpClient();
		// Each of these indices must exist after startup.
		for (String index : new String[] { "configuration", "alerts", "misc_data", "thread_dumps", "users" }) {
			assertEquals(200, send(es, "GET", ES + index, null, null).statusCode(), index);
		}
		// The body of a stored search template reports "found":true.
		assertTrue(send(es, "GET", ES + "_search/template/template-analytics", null, null).body().contains("\"found\":true"));
		assertEquals(200, send(es, "GET", ES + "configuration/generic_settings/default", null, null).statusCode());
		// The root page is the monitor URL with "pms/" removed.
		assertTrue(send(PmsTestServer.client(), "GET", PMS.replace("pms/", ""), null, null).body().contains("PMT Server"));
	}

	@Test
	@Order(2)
	void loginGivesCookieAndXsrfAndRefusesWrongPassword() throws Exception {
		HttpClient admin = PmsTestServer.client();
		// The name is sent as "Admin" while other tests sign in as "admin", so login must accept
		// the name in another case.
		HttpResponse<String> response = send(admin, "POST", PMS + "user/login", "{\"username\":\"Admin\",\"password\":\"admin\"}", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("PMS_COOKIE=")));
		String xsrf = response.headers().firstValue("X-XSRF-Header").orElse(null);
		assertNotNull(xsrf);
		// With the same cookie, only the matching XSRF header is accepted; "wrong" gets 401.
		assertEquals(200, send(admin, "GET", PMS + "user/status", null, xsrf).statusCode());
		assertEquals(401, send(admin, "GET", PMS + "user/status", null, "wrong").statusCode());
		assertNull(login(PmsTestServer.client(), "admin", "wrong"));
	}

	@Test
	@Order(3)
	void userAdministrationIsForAdminsOnly() throws Exception {
		HttpClient admin = PmsTestServer.client();
		String xsrf = login(admin, "admin", "admin");
		String bob = "{\"username\":\"bob\",\"password\":\"pw1\",\"rolesAllowed\":[\"USER\"],\"enabled\":true}";
		assertEquals(200, send(admin, "POST", PMS + "user/add", bob, xsrf).statusCode());
		// Adding the same user a second time is refused with 409.
		assertEquals(409, send(admin, "POST", PMS + "user/add", bob, xsrf).statusCode());

		HttpClient user = PmsTestServer.client();
		String userXsrf = login(user, "bob", "pw1");
		assertNotNull(userXsrf);
		// A user holding only the USER role gets 401 on admin operations; the body of /user/delete
		// is the bare user name.
		assertEquals(401, send(user, "POST", PMS + "user/add", bob.replace("bob", "eve"), userXsrf).statusCode());
		assertEquals(401, send(user, "POST", PMS + "user/delete", "admin", userXsrf).statusCode());

		assertEquals(200, send(user, "POST", PMS + "user/changepassword",
				"{\"username\":\"bob\",\"oldpassword\":\"pw1\",\"newpassword\":\"pw2\"}", userXsrf).statusCode());
		// After the change, the old password is refused and the new one works.
		assertNull(login(PmsTestServer.client(), "bob", "pw1"));
		assertNotNull(login(PmsTestServer.client(), "bob", "pw2"));

		// The modified user carries no password and is disabled, so the next sign-in must fail.
		assertEquals(200, send(admin, "POST", PMS + "user/modify",
				"{\"username\":\"bob\",\"user\":{\"username\":\"bob\",\"rolesAllowed\":[\"USER\"],\"enabled\":false}}", xsrf)
				.statusCode());
		assertNull(login(PmsTestServer.client(), "bob", "pw2"));

		assertEquals(200, send(admin, "POST", PMS + "user/delete", "bob", xsrf).statusCode());
		// The stored user document, keyed by the name, is gone from the users index.
		assertEquals(404, send(HttpClient.newHttpClient(), "GET", ES + "users/details/bob", null, null).statusCode());
	}

	@Test
	@Order(3)
	void deletingAUserByItsNameInOtherCaseEndsItsSession() throws Exception {
		HttpClient admin = PmsTestServer.client();
		String xsrf = login(admin, "admin", "admin");
		assertEquals(200, send(admin, "POST", PMS + "user/add",
				"{\"username\":\"Carl\",\"password\":\"pw1\",\"rolesAllowed\":[\"USER\"],\"enabled\":true}", xsrf).statusCode());
		HttpClient user = PmsTestServer.client();
		// The user was added as "Carl" but signs in and is deleted as "carl".
		String userXsrf = login(user, "carl", "pw1");
		assertEquals(200, send(user, "GET", PMS + "user/status", null, userXsrf).statusCode());
		assertEquals(200, send(admin, "POST", PMS + "user/delete", "carl", xsrf).statusCode());
		// Deleting the user ends its open session, so its next call gets 401.
		assertEquals(401, send(user, "GET", PMS + "user/status", null, userXsrf).statusCode());
	}

	@Test
	@Order(4)
	void filtersRefuseWithoutCookieAndWhileDatastoreIsDown() throws Exception {
		// A call without a session cookie gets 401, even before any XSRF check.
		assertEquals(401, send(PmsTestServer.client(), "GET", PMS + "user/get", null, null).statusCode());

		HttpClient admin = PmsTestServer.client();
		String xsrf = login(admin, "admin", "admin");
		assertEquals(200, send(admin, "GET", PMS + "user/get", null, xsrf).statusCode());
		// While Elasticsearch is down, a new sign-in is refused and an existing session gets 417;
		// the finally block restarts Elasticsearch so later tests find it running.
		PmsTestServer.elasticsearch("stop");
		try {
			assertNull(login(PmsTestServer.client(), "admin", "admin"));
			assertEquals(417, send(admin, "GET", PMS + "user/get", null, xsrf).statusCode());
		} finally {
			PmsTestServer.elasticsearch("start");
		}
		// Signing in works again once Elasticsearch is back.
		assertNotNull(login(admin, "admin", "admin"));
	}
}
