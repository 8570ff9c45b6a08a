/*
 * Static registry of services, filled by setters and read by code that has no other way to reach
 * them. The fields are plain statics with no synchronization or null checks, so a getter returns
 * null until its setter has run.
 */
package com.adobe.amp.security;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.SecurityService;

/**
 * The services the security service works with, for code that is not handed them, such as the
 * user-store connector bundles.
 */
public class ServiceHolder {

  private static RedisService redisService;
  private static SecurityService securityService;
  private static ConfigService configService;
  private static ResourceConfigService resourceConfigService;

  /**
   * Never instantiated; only the static members are used.
   */
  private ServiceHolder() {
  }

  public static RedisService getRedisService() {
    return redisService;
  }

  public static void setRedisService(RedisService redisService) {
    ServiceHolder.redisService = redisService;
  }

  public static SecurityService getSecurityService() {
    return securityService;
  }

  public static void setSecurityService(SecurityService securityService) {
    ServiceHolder.securityService = securityService;
  }

  public static void setConfigService(ConfigService configService) {
    ServiceHolder.configService = configService;
  }

  public static ResourceConfigService getResourceConfigService() {
    return resourceConfigService;
  }

  public static void setResourceConfigService(ResourceConfigService resourceConfigService) {
    ServiceHolder.resourceConfigService = resourceConfigService;
  }
}
