/*
 * Keeps each session as a Redis hash under prefix plus id, holding the account class name, the
 * account as JSON and its roles as JSON. The ids also go in an active-sessions set. Creating a
 * session writes the hash and then adds the id; getSession reads the hash and extends its expiry;
 * removeSession deletes both. Listing loads each id without renewing it and prunes ids whose hash
 * is gone or unreadable.
 */
package com.adobe.amp.security.session;

import com.adobe.amp.security.util.SecurityUtils;
import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.AMPSessionManager;
import com.adobe.amp.spi.security.SessionSettings;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sessions kept in Redis, one hash per session under the settings' prefix, with the ids of the live
 * ones in a set. A session lives for the settings' lifetime from its last use.
 */
public class RedisSessionManager implements AMPSessionManager {

  private static final Logger log = LogManager.getLogger(RedisSessionManager.class.getName());

  /**
   * Hash field names: getNewSession writes them and loadSession reads them back, so both must
   * agree.
   */
  private static final String TYPE = "type";
  private static final String ACCOUNT = "account";
  private static final String ROLES = "roles";

  private final SessionSettings settings;
  private final RedisService redisService;

  public RedisSessionManager(SessionSettings settings, RedisService redisService) {
    this.settings = settings;
    this.redisService = redisService;
  }

  @Override
  public AMPSession getNewSession(UserAccount account) {
    String id = SecurityUtils.generateRandom();
    Map<String, String> session = new HashMap<>();
    try {
      // The concrete class name lets loadSession deserialize into the right UserAccount subtype.
      session.put(TYPE, account.getClass().getName());
      session.put(ACCOUNT, JsonSerializer.serializeObject(account));
      session.put(ROLES, JsonSerializer.serializeObject(account.getRoles()));
    } catch (IOException e) {
      // A serialization failure aborts before anything is written to Redis.
      throw new IllegalStateException(e);
    }
    // The expiry is set with the hash, so an unused session lapses after the lifetime unless
    // getSession renews it.
    redisService.setHashWithExpiry(settings.getRedisPrefix() + id, session, settings.getSessionLifetime());
    redisService.addToSet(settings.getRedisActiveSessionsKey(), id);
    return new RedisSession(id, account, account.getRoles());
  }

  @Override
  public AMPSession getSession(String sessionId) {
    return loadSession(sessionId, true);
  }

  @SuppressWarnings("unchecked")
  private AMPSession loadSession(String sessionId, boolean renew) {
    // A null, empty or blank id returns null without calling Redis.
    if (sessionId == null || sessionId.trim().isEmpty()) {
      return null;
    }
    String key = settings.getRedisPrefix() + sessionId;
    Map<String, String> session = redisService.getHash(key);
    // A missing or expired hash means no session.
    if (session == null || session.isEmpty()) {
      return null;
    }
    if (renew) {
      // Renewal comes before deserialization, so a hash that then fails to parse still gets its
      // lifetime extended.
      redisService.expireKey(key, settings.getSessionLifetime());
    }
    try {
      Class<? extends UserAccount> type = Class.forName(session.get(TYPE)).asSubclass(UserAccount.class);
      return new RedisSession(sessionId, JsonSerializer.deSerializeObject(session.get(ACCOUNT), type),
          JsonSerializer.deSerializeObject(session.get(ROLES), List.class));
    } catch (IOException | ClassNotFoundException e) {
      // An unreadable hash or unknown class gives null instead of an exception;
      // getAllActiveSessions then removes that id from the set.
      log.error(e);
      return null;
    }
  }

  @Override
  public void removeSession(String sessionId) {
    if (sessionId != null) {
      redisService.delete(settings.getRedisPrefix() + sessionId);
      redisService.deleteFromSet(settings.getRedisActiveSessionsKey(), sessionId);
    }
  }

  /**
   * Ids whose session has expired are dropped from the set on the way.
   */
  @Override
  public List<AMPSession> getAllActiveSessions() {
    List<AMPSession> sessions = new ArrayList<>();
    for (String id : redisService.getSet(settings.getRedisActiveSessionsKey())) {
      // No renewal here, so listing sessions does not keep them alive.
      AMPSession session = loadSession(id, false);
      if (session != null) {
        sessions.add(session);
      } else {
        redisService.deleteFromSet(settings.getRedisActiveSessionsKey(), id);
      }
    }
    return sessions;
  }

  @Override
  public SessionSettings getSessionSettings() {
    return settings;
  }

  static class RedisSession implements AMPSession {

    private final String id;
    private final UserAccount account;
    private final List<String> roles;

    RedisSession(String id, UserAccount account, List<String> roles) {
      this.id = id;
      this.account = account;
      this.roles = roles;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public UserAccount getAccount() {
      return account;
    }

    @Override
    public List<String> getUserRoles() {
      return roles;
    }
  }
}
