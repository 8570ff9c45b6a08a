/*
 * Exercises the Redis-backed session manager against a Redis server started for each test: a
 * session is created from a user account, read back by id, listed among the active sessions and
 * removed. Both tests build the manager through the same helper, so session records live under the
 * "sessiontest:" prefix and the active-session list under "sessiontest:active". Each test stops
 * Redis in a finally block, so a failed assertion does not leave the server running.
 */
package com.adobe.amp.security.session;

import static com.adobe.amp.TestSupport.startRedis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.redis.RedisServiceImpl;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.SessionSettings;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RedisSessionManagerTest {

	@Test
	void aLoginSessionIsFoundByItsIdUntilLogout() throws Exception {
		RedisServiceImpl redis = startRedis();
		try {
			RedisSessionManager sessions = sessions(redis);
			// The id returned here is the only handle the later get, list and remove calls use.
			String id = sessions.getNewSession(account("ann", "publisher", "subscriber")).getId();
			AMPSession session = sessions.getSession(id);
			assertEquals("ann", session.getAccount().getUserName());
			// The account read back from Redis must still be the portal account type, not only an
			// account with the same name.
			assertTrue(session.getAccount() instanceof PortalUserAccount);
			assertTrue(session.hasRole("publisher"));
			assertTrue(sessions.getAllActiveSessions().stream().anyMatch(s -> s.getId().equals(id)));

			sessions.removeSession(id);
			// After removal the lookup returns null rather than throwing.
			assertNull(sessions.getSession(id));
			assertTrue(sessions.getAllActiveSessions().stream().noneMatch(s -> s.getId().equals(id)));
		} finally {
			redis.stop();
		}
	}

	@Test
	void listingTheActiveSessionsDoesNotRenewThem() throws Exception {
		RedisServiceImpl redis = startRedis();
		try {
			RedisSessionManager sessions = sessions(redis);
			String id = sessions.getNewSession(account("bob", "subscriber")).getId();
			// Shortens the stored session key's lifetime to 5 seconds, so any renewal done by the
			// listing below would raise the TTL above 5 and fail the check that follows.
			redis.expireKey("sessiontest:" + id, 5);
			assertTrue(sessions.getAllActiveSessions().stream().anyMatch(s -> s.getId().equals(id)));
			assertTrue(redis.ttl("sessiontest:" + id) <= 5);
			sessions.removeSession(id);
		} finally {
			redis.stop();
		}
	}

	private static RedisSessionManager sessions(RedisServiceImpl redis) {
		// The constructor takes the key prefix; the session keys this test touches directly are
		// this prefix followed by the session id.
		SessionSettings settings = new SessionSettings("sessiontest:");
		settings.setRedisActiveSessionsKey("sessiontest:active");
		settings.setSessionLifetime(60);
		return new RedisSessionManager(settings, redis);
	}

	private static PortalUserAccount account(String userName, String... roles) {
		PortalUserAccount account = new PortalUserAccount();
		account.setUserName(userName);
		account.setAccountEnabled(true);
		account.setRoles(Arrays.asList(roles));
		return account;
	}
}
