/*
 * Redis pub/sub listener that reloads the named user store on this node when an add, update or
 * delete message arrives. All other message types are ignored.
 */
package com.adobe.amp.security;

import com.adobe.amp.spi.redis.PubSubConstants;
import com.adobe.amp.spi.redis.RedisPubSubListener;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Brings this node's user stores in line when a node adds, changes or deletes one. The message is
 * "storeId,organization".
 */
public class SecurityConfigChangeListener implements RedisPubSubListener {

  private static final Logger log = LogManager.getLogger(SecurityConfigChangeListener.class.getName());

  private final SecurityServiceImpl securityService;

  public SecurityConfigChangeListener(SecurityServiceImpl securityService) {
    this.securityService = securityService;
  }

  @Override
  public void processMessage(int type, String message) {
    switch (type) {
    case PubSubConstants.ADD_USERSTORE:
    case PubSubConstants.UPDATE_USERSTORE:
    case PubSubConstants.DELETE_USERSTORE:
      // Splits at the first comma only, so the organization may itself contain commas. A message
      // without any comma is skipped.
      String[] tokens = message.split(",", 2);
      if (tokens.length == 2) {
        try {
          // Passes the organization first and the store id second, the reverse of the message
          // order. A failed reload is logged and goes no further than this method.
          securityService.reloadUserStore(tokens[1], tokens[0]);
        } catch (UserStoreServiceException e) {
          log.error(e.getMessage(), e);
        }
      }
      break;
    default:
      break;
    }
  }
}
