/*
 * Runs the proxy's OAuth2 server and the portal's SAML federation end to end, over HTTP. start
 * launches a local backend that answers with the user name the proxy forwards, and a PHP SAML
 * identity provider. It then starts the server's services, with the SOAP-to-REST and metric
 * services taken from standIn, and creates a scripted user store, a portal administrator, an
 * owner, two APIs and a subscribed application for each. Tests play a browser: an HttpClient with
 * its own cookie store that does not follow redirects. They read forms, redirects and JSON with
 * regular expressions. All state is static and shared, so a test that changes config restores it
 * in finally, and stop deletes what start created.
 */
package com.adobe.amp;

import static com.adobe.amp.TestSupport.freePort;
import static com.adobe.amp.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.notification.NotificationServiceProvider;
import com.adobe.amp.spi.portal.PortalRegistrationServiceProvider;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.log.LogServiceProvider;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.api.ApiScope;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityServiceProvider;
import com.adobe.amp.spi.soaptorest.SOAPToRestService;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.DeploymentServiceProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth2 server of the proxy, over HTTP, for an application subscribed to an API whose users
 * sign in with a user store: the grants, then API calls with the tokens. And the SAML federation of
 * an organization, through the admin REST and the portal's SAML paths.
 */
class OAuth2ServerTest {

	/**
	 * Every API, user, store, application and scope name is built from this run-unique prefix.
	 */
	private static final String RUN = "oa" + Long.toString(System.nanoTime(), 36);
	/**
	 * The redirect URI registered on both applications. Code exchanges must send it URL-encoded to
	 * match.
	 */
	private static final String CALLBACK = "http://127.0.0.1/" + RUN + "/callback";
	private static ConfigService config;
	private static DeploymentService deployment;
	private static ResourceConfigService runtime;
	private static SecurityService security;
	private static ScriptService scripts;
	private static HttpServer backend;
	private static ReadOnlyUserStore store;
	private static ApiUserApplication application;
	private static String proxy;
	private static String portal;
	private static Process idp;
	private static String idpMetadata;

	@BeforeAll
	static void start() throws Exception {
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", freePort(25050)), 0);
		// Answers every path with items for plus the X-APIM-USERNAME header. That lets tests see
		// which user the proxy forwarded; with no header it answers items for null.
		backend.createContext("/", exchange -> {
			byte[] answer = ("items for " + exchange.getRequestHeaders().getFirst("X-APIM-USERNAME")).getBytes(StandardCharsets.UTF_8);
			// A known length sends the answer unchunked, and close completes the exchange.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		backend.start();
		int proxyPort = freePort(25000);
		int portalPort = freePort(proxyPort + 1);
		proxy = "http://127.0.0.1:" + proxyPort;
		portal = "http://127.0.0.1:" + portalPort + "/amp/";
		// Started after the URLs are set, because the provider's configuration takes them. It is
		// also started before the applications, because the SAML application needs its metadata.
		idpMetadata = startIdentityProvider();

		ServiceRepository repository = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(repository);
		// Added before any provider runs, so the services built below find these entries in the
		// repository.
		repository.add("SOAPToRestService", standIn(SOAPToRestService.class, null));
		repository.add("MetricService", standIn(MetricService.class, null));
		config = new ConfigServiceProvider(repository).provide();
		config.start();
		config.getCoreConfig().setProxyHttpPortPort(proxyPort);
		config.getCoreConfig().setPortalHttpPort(portalPort);
		// The domain URL is the proxy's base address.
		config.getCoreConfig().setDomainUrl(proxy);
		new LogServiceProvider(repository).provide().start();
		deployment = new DeploymentServiceProvider(repository).provide();
		scripts = new ScriptServiceProvider(repository).provide();
		scripts.start();
		new NotificationServiceProvider(repository).provide().start();
		new PortalRegistrationServiceProvider(repository).provide().start();
		runtime = new ResourceConfigServiceProvider(repository).provide();
		security = new SecurityServiceProvider(repository).provide();
		security.start();
		runtime.setSecurityService(security);
		runtime.start();

		// the users of the API: a scripted user store that knows ann, a reader
		UserStoreConfig storeConfig = security.getUserStoreConfigTemplate(
				new ConnectorIdentifier("com.adobe.amp.connector-scripted-js", "1.0.0.0", "ScriptedConnector")).getDefaultConfig();
		storeConfig.setUserStoreName(RUN);
		Map<String, Object> operations = new LinkedHashMap<>();
		// auth accepts only that one user name and password, and getUser gives any name the single
		// role reader. The scope tests rely on that: read needs reader, write needs writer.
		operations.put("auth", "return username == 'ann' && password == 'secret';");
		operations.put("getUser", "return {userName: username, roles: ['reader']};");
		storeConfig.getConfigProps().get("operations").setValue(operations);
		// store has to be set before api() and scope() run, since both read store.getId().
		store = security.addUserStore(storeConfig);
		PortalUserAccount admin = new PortalUserAccount();
		admin.setUserName(RUN + "admin");
		admin.setFirstName("First");
		admin.setLastName("Last");
		admin.setPassword("Admin123");
		admin.setAccountEnabled(true);
		admin.setRoles(Arrays.asList("administrator"));
		// The administrator that the portal SAML test logs in with to use the admin REST.
		security.getPortalUserStore(null).addUser(admin);

		PortalUserAccount owner = new PortalUserAccount();
		owner.setUserName(RUN);
		owner.setOrganizationName("default");
		// The owner of both APIs and both applications, and the subscriber of both applications.
		runtime.addUser(new ApiUser(owner));
		String endpoint = "http://127.0.0.1:" + backend.getAddress().getPort() + "/items";
		runtime.saveApiMetadata(RUN, api(RUN, "userstore", endpoint));
		// an API whose users sign in at an identity provider
		runtime.saveApiMetadata(RUN + "saml", api(RUN + "saml", "saml", endpoint));

		deployment.start();
		// the OAuth2 server learns of the applications as they are subscribed
		application = application(RUN, null);
		application(RUN + "saml", idpMetadata);
	}

	@AfterAll
	static void stop() throws Exception {
		// Cleanup runs in dependency order: applications, then APIs, the owner, the user store and
		// the administrator, and only then the services.
		runtime.deleteApplication("default", RUN, RUN);
		runtime.deleteApplication("default", RUN, RUN + "saml");
		runtime.deleteApi("default", RUN, "v1", true);
		runtime.deleteApi("default", RUN + "saml", "v1", true);
		runtime.deleteUser("default", RUN, true);
		security.deleteUserStore("default", store.getId());
		security.getPortalUserStore(null).deleteUser(RUN + "admin");
		deployment.stop();
		runtime.stop();
		security.stop();
		scripts.stop();
		config.getRedisService().stop();
		config.stop();
		backend.stop(0);
		idp.destroy();
	}

	@Test
	void aUserSignsInAndApprovesTheCodeIsExchangedForATokenThatCallsTheApiUntilRevoked() throws Exception {
		HttpClient browser = browser();
		String authorize = proxy + "/oauth2/auth/authorize?client_id=" + application.getClientId() + "&response_type=code&state=s1";
		// Before sign-in, the authorize URL returns the login form, and it must forbid framing
		// from other origins.
		HttpResponse<String> login = browser.send(get(authorize), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, login.statusCode(), login.body());
		assertTrue(login.body().contains("name=\"password\""), login.body());
		assertEquals("SAMEORIGIN", login.headers().firstValue("X-Frame-Options").orElse(null));

		assertTrue(send(browser, post(authorize, "username=ann&password=wrong")).body().contains("wrong"));
		// A 303 here means the sign-in worked. The session then lives in this browser's cookie
		// store, so approve's GET gets the consent page.
		HttpResponse<String> signedIn = send(browser, post(authorize, "username=ann&password=secret"));
		assertEquals(303, signedIn.statusCode());

		String code = query(approve(browser, authorize), "code");
		HttpResponse<String> token = send(browser, HttpRequest.newBuilder(URI.create(proxy + "/oauth2/token"))
				.header("Authorization", basic(application.getClientId(), "client-secret"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code + "&redirect_uri="
						+ URLEncoder.encode(CALLBACK, "UTF-8"))).build());
		assertEquals(200, token.statusCode(), token.body());
		String accessToken = json(token.body(), "access_token");
		assertNotNull(json(token.body(), "refresh_token"));

		HttpResponse<String> call = callApi(accessToken);
		assertEquals(200, call.statusCode(), call.body());
		assertEquals("items for ann", call.body());

		// Removing the token's Redis entry revokes it, so the same call now gets 401.
		config.getRedisService().delete("oauth2:at:" + accessToken);
		assertEquals(401, callApi(accessToken).statusCode());
	}

	@Test
	void theImplicitGrantGivesATokenInTheFragmentThatFailsOnceExpired() throws Exception {
		HttpClient browser = browser();
		String authorize = proxy + "/oauth2/auth/authorize-implicit?client_id=" + application.getClientId() + "&response_type=token";
		send(browser, get(authorize));
		assertEquals(303, send(browser, post(authorize, "username=ann&password=secret")).statusCode());
		int lifetime = security.getSecurityConfig().getoAuthAccessTokenLifetime();
		// The two-second lifetime applies only to the token issued during approve. finally puts
		// the old value back for the other tests, and the 2100 ms sleep below outlasts the token.
		security.getSecurityConfig().setoAuthAccessTokenLifetime(2);
		String location;
		try {
			location = approve(browser, authorize);
		} finally {
			security.getSecurityConfig().setoAuthAccessTokenLifetime(lifetime);
		}
		// The implicit grant returns the token after # in the redirect, not as a query parameter.
		assertTrue(location.startsWith(CALLBACK + "#"), location);
		String accessToken = fragment(location, "access_token");
		assertEquals(200, callApi(accessToken).statusCode());
		Thread.sleep(2100);
		assertEquals(401, callApi(accessToken).statusCode());
	}

	@Test
	void aWrongClientSecretGetsTheOAuth2Error() throws Exception {
		HttpResponse<String> token = send(browser(), HttpRequest.newBuilder(URI.create(proxy + "/oauth2/token"))
				.header("Authorization", basic(application.getClientId(), "wrong"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build());
		assertEquals(401, token.statusCode());
		// The failed client authentication gets a 401 with the OAuth2 error code in its JSON body.
		assertEquals("invalid_client", json(token.body(), "error"));
	}

	@Test
	void aRefreshWithoutScopeGetsTheRefreshTokensScopesAndARefusedRefreshLeavesTheTokens() throws Exception {
		HttpClient browser = browser();
		String authorize = proxy + "/oauth2/auth/authorize?client_id=" + application.getClientId() + "&response_type=code";
		send(browser, get(authorize));
		send(browser, post(authorize, "username=ann&password=secret"));
		HttpResponse<String> granted = token("grant_type=authorization_code&code=" + query(approve(browser, authorize), "code")
				+ "&redirect_uri=" + URLEncoder.encode(CALLBACK, "UTF-8"));
		// ann is no writer
		assertEquals(RUN + "_read " + RUN + "_add", json(granted.body(), "scope"));
		String refresh = "grant_type=refresh_token&refresh_token=" + json(granted.body(), "refresh_token");
		// The refresh token does not cover a write scope, so asking for it gets 400. The access
		// token from the first grant must still work afterwards.
		assertEquals(400, token(refresh + "&scope=" + RUN + "_write").statusCode());
		assertEquals(200, callApi(json(granted.body(), "access_token")).statusCode());

		// Without a scope, the refresh returns the refresh token's own scopes, read and add.
		HttpResponse<String> refreshed = token(refresh);
		assertEquals(200, refreshed.statusCode(), refreshed.body());
		assertEquals(RUN + "_read " + RUN + "_add", json(refreshed.body(), "scope"));
		assertEquals(200, callApi(json(refreshed.body(), "access_token")).statusCode());
	}

	@Test
	void aClientCredentialsTokenGetsTheClientsScopesThatNeedNoRole() throws Exception {
		HttpResponse<String> token = token("grant_type=client_credentials");
		// With no user there are no roles, so of the subscribed scopes only add, which needs no
		// role, is granted. Asking for add explicitly gives the same result.
		assertEquals(RUN + "_add", json(token.body(), "scope"), token.body());
		assertEquals(RUN + "_add", json(token("grant_type=client_credentials&scope=" + RUN + "_add").body(), "scope"));
		// POST on /items needs the add scope and passes, while GET needs read and the same token
		// gets 401.
		HttpResponse<String> call = send(browser(), HttpRequest.newBuilder(URI.create(proxy + "/" + RUN + "/v1/items"))
				.header("Authorization", "Bearer " + json(token.body(), "access_token")).header("Content-Type", "text/plain")
				.POST(HttpRequest.BodyPublishers.ofString("pen")).build());
		assertEquals(200, call.statusCode(), call.body());
		assertEquals(401, callApi(json(token.body(), "access_token")).statusCode());
	}

	@Test
	void aUserOfAnApiWithSamlUsersSignsInAtTheIdentityProviderWithTheRolesItGives() throws Exception {
		HttpClient browser = browser();
		String authorize = proxy + "/oauth2/auth/authorize?client_id=" + RUN + "samlclient&response_type=code";
		// The authorize request for the SAML client's API sends the browser to the identity
		// provider. After the assertion, the proxy sends it back to the same authorize URL.
		HttpResponse<String> back = signInAtIdentityProvider(browser, send(browser, get(authorize)), proxy);
		assertEquals(authorize, back.headers().firstValue("Location").get());
		String code = query(approve(browser, authorize), "code");
		HttpResponse<String> token = send(browser, HttpRequest.newBuilder(URI.create(proxy + "/oauth2/token"))
				.header("Authorization", basic(RUN + "samlclient", "client-secret"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code + "&redirect_uri="
						+ URLEncoder.encode(CALLBACK, "UTF-8"))).build());
		HttpResponse<String> call = callApi(RUN + "saml", json(token.body(), "access_token"));
		// The backend sees the identity provider's user, which shows the token carries the
		// federated identity.
		assertEquals("items for " + RUN + "fed", call.body());
	}

	@Test
	void anOrganizationsUserSignsInToThePortalAtItsIdentityProvider() throws Exception {
		HttpClient browser = browser();
		// the administrator's calls go apart from the browser, which gets the user's session cookies
		HttpClient rest = browser();
		// The administrator logs in for a bearer token on the rest client, so the admin calls
		// never share cookies with the user's browser.
		HttpResponse<String> login = send(rest, HttpRequest.newBuilder(URI.create(portal + "admin/login/token"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + RUN + "admin\",\"password\":\"Admin123\"}")).build());
		String admin = "Bearer " + json(login.body(), "token");
		try {
			assertEquals(200, send(rest, HttpRequest.newBuilder(URI.create(portal + "admin/fed/saml/sp/register"))
					.header("Authorization", admin).POST(HttpRequest.BodyPublishers.noBody()).build()).statusCode());
			HttpResponse<String> metadata = send(browser, get(portal + "saml/metadata/alias/default"));
			assertEquals(200, metadata.statusCode(), metadata.body());
			String certificate = Base64.getEncoder().encodeToString(runtime.getOrganizationKeyManager("default")
					.getKeyStore("samlsp").getKeyStore().getCertificate("signing").getEncoded());
			// The published SP metadata must hold the organization's signing certificate in
			// Base64. Whitespace is removed first because the metadata may wrap it.
			assertTrue(metadata.body().replaceAll("\\s", "").contains(certificate), metadata.body());

			Map<String, Object> provider = new LinkedHashMap<>();
			provider.put("name", RUN);
			provider.put("spToUse", "default");
			provider.put("enabled", true);
			provider.put("metadata", idpMetadata);
			assertEquals(201, send(rest, HttpRequest.newBuilder(URI.create(portal + "admin/fed/saml/idp"))
					.header("Authorization", admin).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(provider)))
					.build()).statusCode());
			HttpResponse<String> stored = send(rest, HttpRequest.newBuilder(URI.create(portal + "admin/fed/saml/idp/" + RUN))
					.header("Authorization", admin).build());
			// Reading the provider back has to return exactly the metadata that was posted.
			assertEquals(idpMetadata, new com.fasterxml.jackson.databind.ObjectMapper().readTree(stored.body()).path("metadata").asText());

			// the address the portal's login gives, then the identity provider's pages, back to the portal
			HttpResponse<String> signedIn = signInAtIdentityProvider(browser, send(browser, get(portal + "saml/login/default?idp=" + RUN)), portal);
			assertEquals(302, signedIn.statusCode(), signedIn.body());
			// The session cookie's value is sent as the X-XSRF-TOKEN header, so the login status
			// call below is accepted.
			String session = ((CookieManager) browser.cookieHandler().get()).getCookieStore().getCookies().stream()
					.filter(cookie -> cookie.getName().equals("AMPSESSIONID")).findFirst().get().getValue();
			HttpResponse<String> status = send(browser, HttpRequest.newBuilder(URI.create(portal + "portal/loginstatus"))
					.header("X-XSRF-TOKEN", session).build());
			assertEquals(RUN + "fed", json(status.body(), "userName"), status.body());
		} finally {
			// Cleanup runs even when the test fails: the federated user, the IdP, the SP
			// registration and the samlsp key store are all removed.
			runtime.deleteUser("default", RUN + "fed", true);
			assertEquals(200, send(rest, HttpRequest.newBuilder(URI.create(portal + "admin/fed/saml/idp/" + RUN))
					.header("Authorization", admin).DELETE().build()).statusCode());
			assertEquals(200, send(rest, HttpRequest.newBuilder(URI.create(portal + "admin/fed/saml/sp/default"))
					.header("Authorization", admin).DELETE().build()).statusCode());
			runtime.getOrganizationKeyManager("default").remove("samlsp");
		}
	}

	/**
	 * Debian's simplesamlphp, run with PHP's own web server on the configuration in the test
	 * resources, with a new key pair; the identity provider of the portal's organization and of the
	 * OAuth2 client whose API takes SAML users. Its metadata.
	 */
	private static String startIdentityProvider() throws Exception {
		// Holds the new key pair, the server log and the provider's state, and is handed to the
		// configuration through IDP_STATE.
		Path state = Files.createTempDirectory("idp");
		String url = "http://127.0.0.1:" + freePort(25100) + "/";
		// A self-signed RSA certificate valid for two days, with an unencrypted key. The test
		// fails if openssl exits with anything but 0.
		assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=idp", "-days", "2",
				"-keyout", state.resolve("idp.key").toString(), "-out", state.resolve("idp.crt").toString()).start().waitFor());
		ProcessBuilder php = new ProcessBuilder("php", "-S", url.substring(7, url.length() - 1), "-t", "/usr/share/simplesamlphp/www")
				.redirectErrorStream(true).redirectOutput(state.resolve("server.log").toFile());
		// The configuration in the test resources reads these variables: the provider's URL, its
		// user name, and the metadata and assertion URLs of the portal SP and the OAuth2 client
		// SP.
		php.environment().put("SIMPLESAMLPHP_CONFIG_DIR", Paths.get(OAuth2ServerTest.class.getResource("/simplesamlphp").toURI()).toString());
		php.environment().put("IDP_URL", url);
		php.environment().put("IDP_STATE", state.toString());
		php.environment().put("IDP_USER", RUN + "fed");
		php.environment().put("PORTAL_SP", portal + "saml/metadata/alias/default");
		php.environment().put("PORTAL_ACS", portal + "saml/SSO/alias/default");
		php.environment().put("CLIENT_SP", proxy + "/oauth2/saml/metadata/alias/" + RUN + "samlclient");
		php.environment().put("CLIENT_ACS", proxy + "/oauth2/saml/SSO/alias/" + RUN + "samlclient");
		idp = php.start();
		// Retries fetching the metadata until the server answers. It sleeps 100 ms between
		// attempts and rethrows the IOException after the 51st.
		for (int i = 0;; i++) {
			try {
				return send(browser(), get(url + "saml2/idp/metadata.php")).body();
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Follows the way to the identity provider, signs in there and posts its answer back: the answer
	 * to that.
	 */
	private static HttpResponse<String> signInAtIdentityProvider(HttpClient browser, HttpResponse<String> page, String base) throws Exception {
		// Follows redirects by hand, resolving each Location against the current page's URI, until
		// it reaches the provider's login form.
		while (page.statusCode() / 100 == 3) {
			page = send(browser, get(page.uri().resolve(page.headers().firstValue("Location").get()).toString()));
		}
		Matcher authState = Pattern.compile("name=\"AuthState\" value=\"([^\"]+)\"").matcher(page.body());
		assertTrue(authState.find(), page.body());
		// The login is posted to the page address with its query removed. AuthState is unescaped
		// from HTML before being URL-encoded, so &amp; does not reach the provider.
		page = send(browser, post(page.uri().toString().replaceAll("\\?.*", ""), "username=" + RUN + "fed&password=secret&AuthState="
				+ URLEncoder.encode(authState.group(1).replace("&amp;", "&"), "UTF-8")));
		// The provider answers with an auto-post form. The action shows which SP the assertion
		// goes to, and the check against base makes sure it is the expected one.
		Matcher answer = Pattern.compile("action=\"([^\"]+)\"[\\s\\S]*name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(page.body());
		assertTrue(answer.find(), page.body());
		assertTrue(answer.group(1).startsWith(base), answer.group(1));
		// Returns the SP's own answer without following it, so callers can check its status or
		// Location.
		return send(browser, post(answer.group(1), "SAMLResponse=" + URLEncoder.encode(answer.group(2), "UTF-8")));
	}

	/** Allows on the consent page: where the decision sends the browser. */
	private static String approve(HttpClient browser, String authorize) throws Exception {
		// Needs a browser already signed in, so this GET gets the consent page. The page must name
		// this run's API or client.
		HttpResponse<String> consent = send(browser, get(authorize));
		assertEquals(200, consent.statusCode(), consent.body());
		assertTrue(consent.body().contains(RUN), consent.body());
		Matcher action = Pattern.compile("<form method=\"POST\" action=\"([^\"]+)\"").matcher(consent.body());
		assertTrue(action.find());
		StringBuilder form = new StringBuilder("oauthDecision=allow");
		// Copies every name and value pair of the page into the form, after oauthDecision=allow,
		// unescaping &amp; before URL-encoding.
		Matcher hidden = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(consent.body());
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
		}
		HttpResponse<String> decision = send(browser, post(action.group(1).replace("&amp;", "&"), form.toString()));
		// The decision must answer 303. Its Location carries the code in the query, or the token
		// in the fragment.
		assertEquals(303, decision.statusCode(), decision.body());
		return decision.headers().firstValue("Location").get();
	}

	/** The token endpoint's answer to the form, for the client of the API that takes the user store's users. */
	private static HttpResponse<String> token(String form) throws Exception {
		// Authenticates as the user-store API's client with the secret application() registers.
		return send(browser(), HttpRequest.newBuilder(URI.create(proxy + "/oauth2/token"))
				.header("Authorization", basic(application.getClientId(), "client-secret"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build());
	}

	private static HttpResponse<String> callApi(String accessToken) throws Exception {
		return callApi(RUN, accessToken);
	}

	private static HttpResponse<String> callApi(String api, String accessToken) throws Exception {
		// A GET on /items, which needs the read scope.
		return send(browser(), HttpRequest.newBuilder(URI.create(proxy + "/" + api + "/v1/items"))
				.header("Authorization", "Bearer " + accessToken).build());
	}

	private static HttpClient browser() {
		// HTTP/1.1 with its own CookieManager, so each browser has its own session. Redirects are
		// not followed, so tests can see each 3xx and its Location.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NEVER).build();
	}

	private static HttpRequest get(String uri) {
		return HttpRequest.newBuilder(URI.create(uri)).header("Accept", "text/html").build();
	}

	private static HttpRequest post(String uri, String form) {
		return HttpRequest.newBuilder(URI.create(uri)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
	}

	private static HttpResponse<String> send(HttpClient browser, HttpRequest request) throws Exception {
		return browser.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static String basic(String user, String password) {
		// Base64 of user:password, for example a and b give Basic YTpi.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	private static String query(String location, String name) {
		// Takes the value up to the next & or #, without URL-decoding it.
		Matcher matcher = Pattern.compile("[?&]" + name + "=([^&#]+)").matcher(location);
		assertTrue(matcher.find(), location);
		return matcher.group(1);
	}

	private static String fragment(String location, String name) {
		Matcher matcher = Pattern.compile("[#&]" + name + "=([^&]+)").matcher(location);
		assertTrue(matcher.find(), location);
		return matcher.group(1);
	}

	private static String json(String body, String name) {
		// Finds only a string value with no space after the colon, such as "scope":"x", and takes
		// the first match. A missing name gives null, not a failed assertion.
		Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(body);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** An application of the API of the same name, subscribed to it. */
	private static ApiUserApplication application(String name, String idpMetadata) {
		// The client id is the name plus client, which the SAML test builds by hand. The secret is
		// the one the token helpers send, and null metadata means the application does not use
		// SAML.
		ApiUserApplication application = new ApiUserApplication();
		application.setName(name);
		application.setOrganization("default");
		application.setAppkey(name + "key");
		application.setClientId(name + "client");
		application.setClientSecret("client-secret");
		application.setCallback(CALLBACK);
		application.setMetadataraw(idpMetadata);
		application.setRolekey("role");
		assertTrue(runtime.createApplication(RUN, application));
		ApiUserSubscription subscription = new ApiUserSubscription();
		subscription.setUser(RUN);
		subscription.setApplicationName(name);
		subscription.setOwnerOrganization("default");
		subscription.setTargetOrganization("default");
		subscription.setApiname(name);
		subscription.setVersion("v1");
		subscription.setTier("public");
		subscription.setStatus("subscribed");
		// Subscribes to all three scopes. Which ones a token gets then depends on the user's
		// roles, as the scope and client credentials tests show.
		subscription.setScopes(new String[] { name + "_read", name + "_write", name + "_add" });
		assertTrue(runtime.addSubscription(subscription));
		return application;
	}

	private static ApiMetadata api(String name, String userStoreType, String endpoint) {
		ApiMetadata api = new ApiMetadata();
		api.setName(name);
		api.setApiVersion("v1");
		api.setContext(name);
		api.setOwnerid(RUN);
		api.setLifecycle("published");
		api.setHttpendpointtype("failover");
		api.setUserstoretype(userStoreType);
		// Both APIs point at the scripted store here, though scope() ties scopes to it only for
		// the userstore type.
		api.setOauthuserstoreselected(store.getId());
		ApiTier tier = new ApiTier();
		tier.setName("public");
		tier.setSelected(true);
		api.setTiers(Arrays.asList(tier));
		api.setEndpoints(new ArrayList<>(Arrays.asList(new ApiEndpoint(endpoint))));
		// read takes the role reader, write the role writer, add no role
		api.setScopes(Arrays.asList(scope("read", "reader", userStoreType), scope("write", "writer", userStoreType),
				scope("add", null, userStoreType)));
		ApiResourceTier plan = new ApiResourceTier();
		plan.setName("public");
		plan.setSelected(true);
		plan.setRateLimit(100);
		plan.setRateLimitUnit("hour");
		Apis apis = new Apis();
		apis.setPath("/items");
		// GET needs the scope read and POST the scope add, both under a plan allowing 100 calls an
		// hour.
		apis.setOperations(Arrays.asList(operation("GET", "read", plan), operation("POST", "add", plan)));
		ApiResource resource = new ApiResource();
		resource.setResourcePath("/items");
		resource.setApis(Arrays.asList(apis));
		api.setResources(Arrays.asList(resource));
		return api;
	}

	private static ApiScope scope(String name, String role, String userStoreType) {
		ApiScope scope = new ApiScope();
		scope.setName(name);
		// The store is set only on scopes of a userstore API. A null role leaves roles null, so
		// the scope needs no role.
		scope.setUserstore("userstore".equals(userStoreType) ? store.getId() : null);
		UserRole userRole = new UserRole();
		userRole.setUniqueId(role);
		scope.setRoles(role == null ? null : Arrays.asList(userRole));
		return scope;
	}

	private static ApiOperation operation(String method, String scope, ApiResourceTier plan) {
		ApiOperation operation = new ApiOperation();
		operation.setMethod(method);
		// Every operation requires OAuth2, so calls without a valid bearer token are refused.
		operation.setAuthenticationselected("oauth2");
		operation.setScope(scope);
		operation.setTiers(Arrays.asList(plan));
		return operation;
	}

}
