/*
 * Models one user's registered application: its display data, the keys and client credentials that
 * identify it, token lifetimes, identity-provider metadata, grant types, scopes, organization and
 * status. Jackson maps it to and from JSON, dropping unknown properties, and some properties are
 * written out but not read back through their setters. Equality and hashing depend on clientId
 * alone, so an instance placed in a set or used as a map key should have that value fixed before
 * insertion. update copies only a subset of settings from another instance. getKey and setKey
 * reach the four credential fields through a SecretKeyType instead of the individual accessors.
 */
package com.adobe.amp.spi.models.user;

import com.adobe.amp.spi.models.Status;
import com.adobe.amp.spi.security.ApplicationSPMetadata;
import com.adobe.amp.spi.security.Encrypted;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unknown JSON properties are skipped during deserialization instead of making it fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Encrypted
public class ApiUserApplication {

   /**
    * User specified name of the application
    */
   private String name;

   /**
    * Owner id of the user application.
    */
   private String ownerId;

   /**
    * Key of the application.
    */
   @Encrypted
   private String appkey;

   /**
    * Key for sandbox access of the application.
    */
   @Encrypted
   private String sandboxappkey;

   /**
    * Description of the user application.
    */
   private String description;

   /**
    * Indicates the callback URL to be invoked.
    */
   private String callback;

   /**
    * Client id used for accessing the token.
    */
   private String clientId;

   /**
    * Client secret used for accessing the token. Combination of clientId and clientSecret
    * act like a username/password. This value will be encrypted.
    */
   @Encrypted
   private String clientSecret;

   /**
    * Created date of the user application
    */
   private long createtime;

   /**
    * List of subscription that user has subscribed for his/her application
    */
   @JsonIgnore
   private Set<ApiUserSubscription> subscriptions;

   /**
    * Lifetime of the access token.
    */
   private long accessTokenLifetime;

   /**
    * Life time of the refresh token.
    */
   private long refreshTokenLifetime = -1l;

   /**
    * These four values are copied by update and otherwise only stored and returned by their
    * accessors; nothing in this class interprets them.
    */
   private String metadataurl;

   private String metadataraw;

   private String rolekey;

   private String roleDelimiter;
   
   /**
    * Unlike the four fields above, spMetadata is not copied by update; its getter writes it to
    * JSON as spmetadata while its setter is excluded from JSON binding.
    */
   private ApplicationSPMetadata spMetadata;
   
   /**
    * Defaults to an immutable empty list, so a new instance reports no grant types and entries can
    * only be added by passing a new list through the setter.
    */
   private List<String> allowedGrantTypes = Collections.<String> emptyList();

   /**
    * Serialized under the name scopes, and starts as the same kind of immutable empty collection
    * as the grant types.
    */
   private Set<String> registeredScopes = Collections.<String> emptySet();

   /**
    * Holds the literal default until setOrganization is called; update never changes it.
    */
   private String organization = "default";

   /**
    * Status of the application. Defaults to active.
    */
   private Status status = Status.ACTIVE;

   /**
    * Leaves every field at its declared default, for example status ACTIVE and
    * refreshTokenLifetime -1.
    */
   public ApiUserApplication() {
   }

   public String getOrganization(){
	   return this.organization;
   }
   
   public void setOrganization(String organization){
	   this.organization = organization;
   }
   
   public String getMetadataurl() {
      return metadataurl;
   }

   public void setMetadataurl(String metadataurl) {
      this.metadataurl = metadataurl;
   }

   public String getMetadataraw() {
      return metadataraw;
   }

   public void setMetadataraw(String metadataraw) {
      this.metadataraw = metadataraw;
   }

   public String getRolekey() {
      return rolekey;
   }

   public void setRolekey(String rolekey) {
      this.rolekey = rolekey;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getAppkey() {
      return appkey;
   }

   public void setAppkey(String appkey) {
      this.appkey = appkey;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getCallback() {
      return callback;
   }

   public void setCallback(String callback) {
      this.callback = callback;
   }

   /**
    * Overwrites nine settings with the values from newApplication, nulls included, so a field left
    * unset in the source is cleared here. Name, ownerId, clientId, clientSecret, sandboxappkey,
    * createtime, subscriptions, spMetadata, grant types, scopes, organization and status keep
    * their current values. A null newApplication throws NullPointerException on the first read.
    */
   public void update(ApiUserApplication newApplication) {
      this.callback = newApplication.callback;
      this.description = newApplication.description;
      this.appkey = newApplication.appkey;
      this.accessTokenLifetime = newApplication.accessTokenLifetime;
      this.refreshTokenLifetime = newApplication.refreshTokenLifetime;
      this.rolekey = newApplication.rolekey;
      this.metadataraw = newApplication.metadataraw;
      this.metadataurl = newApplication.metadataurl;
      this.roleDelimiter = newApplication.roleDelimiter;
   }

   /**
    * Equality requires a non-null clientId on this instance that equals the other's clientId, and
    * every other field is ignored; for example, two instances with clientId abc but different
    * names are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }

      if (!(obj instanceof ApiUserApplication)) {
         return false;
      }

      if (clientId != null && clientId.equals(((ApiUserApplication) obj).getClientId())) {
         return true;
      }

      return false;
   }

   /**
    * Agrees with equals by hashing clientId alone, with 0 for null; changing clientId after the
    * instance is added to a hash-based collection leaves it filed under the old hash.
    */
   @Override
   public int hashCode() {
      return clientId == null ? 0 : clientId.hashCode();
   }

   public String getSandboxappkey() {
      return sandboxappkey;
   }

   public void setSandboxappkey(String sandboxappkey) {
      this.sandboxappkey = sandboxappkey;
   }

   public String getClientSecret() {
      return clientSecret;
   }

   public void setClientSecret(String clientSecret) {
      this.clientSecret = clientSecret;
   }

   public String getClientId() {
      return clientId;
   }

   public void setClientId(String clientId) {
      this.clientId = clientId;
   }

   public long getAccessTokenLifetime() {
      return accessTokenLifetime;
   }

   public void setAccessTokenLifetime(long accessTokenLifetime) {
      this.accessTokenLifetime = accessTokenLifetime;
   }

   public long getRefreshTokenLifetime() {
      return refreshTokenLifetime;
   }

   public void setRefreshTokenLifetime(long refreshTokenLifetime) {
      this.refreshTokenLifetime = refreshTokenLifetime;
   }

   /**
    * A null subscription is ignored. The set is created on the first non-null add, and duplicates,
    * as judged by ApiUserSubscription equality, are stored only once.
    */
   public void addSubscription(ApiUserSubscription subscription) {
      if (subscription != null) {
         if (subscriptions == null) {
            subscriptions = new HashSet<>();
         }
         subscriptions.add(subscription);
      }
   }

   /**
    * Does nothing while no set exists, so removing from a fresh instance is a no-op rather than an
    * error.
    */
   public void removeSubscription(ApiUserSubscription subscription) {
      if (subscriptions != null) {
         subscriptions.remove(subscription);
      }
   }

   /**
    * Returns the live set, or null until addSubscription or setSubscriptions supplies one; the
    * field is neither written to nor read from JSON.
    */
   public Set<ApiUserSubscription> getSubscriptions() {
      return subscriptions;
   }

   public void setSubscriptions(Set<ApiUserSubscription> subscriptions) {
      this.subscriptions = subscriptions;
   }

   public long getCreatetime() {
      return createtime;
   }

   public void setCreatetime(long createtime) {
      this.createtime = createtime;
   }

   public String getRoleDelimiter() {
      return roleDelimiter;
   }

   public void setRoleDelimiter(String roleDelimiter) {
      this.roleDelimiter = roleDelimiter;
   }

   public String getOwnerId() {
      return ownerId;
   }

   public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
   }

   @JsonProperty("spmetadata")
   public ApplicationSPMetadata getSpMetadata() {
	return spMetadata;
   }

   @JsonIgnore
   public void setSpMetadata(ApplicationSPMetadata spMetadata) {
	this.spMetadata = spMetadata;
   }

   @JsonProperty("allowedGrantTypes")
   public List<String> getAllowedGrantTypes() {
	return allowedGrantTypes;
   }

   @JsonIgnore
   public void setAllowedGrantTypes(List<String> allowedGrantTypes) {
	this.allowedGrantTypes = allowedGrantTypes;
   }

   @JsonProperty("scopes")
   public Set<String> getRegisteredScopes() {
	return registeredScopes;
   }

   @JsonIgnore
   public void setRegisteredScopes(Set<String> registeredScopes) {
	this.registeredScopes = registeredScopes;
   }

   public Status getStatus() {
	return status;
   }

   public void setStatus(Status status) {
	this.status = status;
   }

   /**
    * Reads the credential field that matches keyType; for example, CLIENTSECRET returns
    * clientSecret. No current constant reaches the default branch that yields null, and a null
    * keyType throws NullPointerException from the switch.
    */
   public String getKey(SecretKeyType keyType) {
      switch (keyType) {
      case APPKEY:
         return this.getAppkey();
      case CLIENTID:
         return this.getClientId();
      case CLIENTSECRET:
         return this.getClientSecret();
      case SANDBOXAPPKEY:
         return this.getSandboxappkey();
      default:
         break;
      }

      return null;
   }

   /**
    * Write counterpart of getKey with the same mapping from constant to field; passing a null
    * value clears that field.
    */
   public void setKey(SecretKeyType keyType, String value) {
      switch (keyType) {
      case APPKEY:
         this.setAppkey(value);
         break;
      case CLIENTID:
         this.setClientId(value);
         break;
      case CLIENTSECRET:
         this.setClientSecret(value);
         break;
      case SANDBOXAPPKEY:
         this.setSandboxappkey(value);
         break;
      default:
         break;
      }

   }

   /**
    * True only for Status.BLOCKED; a new instance starts ACTIVE, so this stays false until
    * setStatus changes it.
    */
   public boolean isBlocked() {
      return this.status == Status.BLOCKED;
   }

@Override
 public String toString() {
    return "ApiUserApplication [name=" + name + ", ownerId=" + ownerId + ", appkey=" + appkey + ", sandboxappkey="
          + sandboxappkey + ", description=" + description + ", callback=" + callback + ", clientId=" + clientId
          + ", clientSecret=" + clientSecret + ", createtime=" + createtime + ", subscriptions=" + subscriptions
          + ", accessTokenLifetime=" + accessTokenLifetime + ", refreshTokenLifetime=" + refreshTokenLifetime
          + ", metadataurl=" + metadataurl + ", metadataraw=" + metadataraw + ", rolekey=" + rolekey
          + ", roleDelimiter=" + roleDelimiter + ", spMetadata=" + spMetadata
          + ", allowedGrantTypes=" + allowedGrantTypes + ", registeredScopes=" + registeredScopes + ", status="
          + status + "]";
 }
}
