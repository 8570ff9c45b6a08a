package com.adobe.amp.oauth2.impl;

import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.oauth2.OAuth2ClientProvider;
import com.adobe.amp.security.util.Utils;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.security.SecurityService;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.cxf.rs.security.oauth2.common.AccessTokenRegistration;
import org.apache.cxf.rs.security.oauth2.common.Client;
import org.apache.cxf.rs.security.oauth2.common.OAuthPermission;
import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;
import org.apache.cxf.rs.security.oauth2.grants.code.AbstractAuthorizationCodeDataProvider;
import org.apache.cxf.rs.security.oauth2.grants.code.AuthorizationCodeGrant;
import org.apache.cxf.rs.security.oauth2.grants.code.AuthorizationCodeRegistration;
import org.apache.cxf.rs.security.oauth2.grants.code.ServerAuthorizationCodeGrant;
import org.apache.cxf.rs.security.oauth2.provider.OAuthServiceException;
import org.apache.cxf.rs.security.oauth2.tokens.bearer.BearerAccessToken;
import org.apache.cxf.rs.security.oauth2.tokens.refresh.RefreshToken;
import org.apache.cxf.rs.security.oauth2.utils.OAuthConstants;
import org.apache.cxf.rs.security.oauth2.utils.OAuthUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Grants, keeps, refreshes and revokes the authorization codes and tokens of the OAuth2 clients.
 * Each is a Redis hash of its client id and its JSON, living as long as the security settings
 * give it.
 */
public class RedisOAuthDataProvider extends AbstractAuthorizationCodeDataProvider {

    private static final String CLIENT = "client";
    private static final String DATA = "data";

    private static final String ACCESS_TOKEN_PREFIX = RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.ACCESSTOKEN);
    private static final String REFRESH_TOKEN_PREFIX = RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.REFRESHTOKEN);
    private static final String CODE_PREFIX = RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.CODEGRANT);

    /**
     * The client is kept apart, by id.
     */
    @JsonIgnoreProperties(value = { "client" }, ignoreUnknown = true)
    private abstract static class WithoutClient {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .addMixIn(ServerAccessToken.class, WithoutClient.class)
            .addMixIn(AuthorizationCodeGrant.class, WithoutClient.class);

    @Autowired
    private OAuth2ClientProvider clientProvider;

    @Autowired
    private SecurityService securityService;

    private final RedisService redisService;

    public RedisOAuthDataProvider(RedisService redisService) {
        this.redisService = redisService;
    }

    @Override
    public Client getClient(String clientId) throws OAuthServiceException {
        return clientProvider.getClient(clientId);
    }

    @Override
    public List<OAuthPermission> convertScopeToPermissions(Client client, List<String> requestedScopes) {
        return Utils.convertScopesToPermissions(client, requestedScopes);
    }

    /**
     * The token gets only the approved scopes the client's approval manager lets the user have,
     * and a refresh token when its grant type takes one. A client-credentials token, which no user
     * approves, gets those of the client's scopes it asks for, or all of them when it asks for none;
     * with no user, the approval manager leaves only those that need no role.
     */
    @Override
    public ServerAccessToken createAccessToken(AccessTokenRegistration registration) throws OAuthServiceException {
        OAuth2Client client = (OAuth2Client) registration.getClient();
        if (client.getApprovalManager() != null) {
            List<String> approved = registration.getApprovedScope();
            if (OAuthConstants.CLIENT_CREDENTIALS_GRANT.equals(registration.getGrantType())) {
                approved = new LinkedList<>(client.getRegisteredScopes());
                if (!registration.getRequestedScope().isEmpty()) {
                    approved.retainAll(registration.getRequestedScope());
                }
            }
            registration.setApprovedScope(client.getApprovalManager().getApprovedScopes(client,
                    registration.getSubject(), approved));
        }
        ServerAccessToken accessToken = doCreateAccessToken(registration);
        if (Utils.isRefreshSupportedGrantType(registration.getGrantType())) {
            createNewRefreshToken(accessToken);
        }
        return accessToken;
    }

    /**
     * A refresh that asks for no scope, or for all the client's registered ones, gets the scopes of
     * its refresh token (RFC 6749 section 6). Wider scopes are refused before the tokens are
     * revoked, so that they stay as they were.
     */
    @Override
    public ServerAccessToken refreshAccessToken(Client client, String refreshTokenKey, List<String> requestedScopes)
            throws OAuthServiceException {
        if (requestedScopes.containsAll(client.getRegisteredScopes())) {
            requestedScopes = Collections.emptyList();
        }
        RefreshToken refreshToken = read(REFRESH_TOKEN_PREFIX + refreshTokenKey, RefreshToken.class);
        if (refreshToken != null
                && !refreshToken.getScopes().containsAll(convertScopeToPermissions(client, requestedScopes))) {
            throw new OAuthServiceException("Invalid scopes");
        }
        return super.refreshAccessToken(client, refreshTokenKey, requestedScopes);
    }

    @Override
    protected boolean isRefreshTokenSupported(List<String> scopes) {
        return false;
    }

    @Override
    protected ServerAccessToken createNewAccessToken(Client client) {
        return new BearerAccessToken(client, getConfig().getoAuthAccessTokenLifetime());
    }

    @Override
    protected RefreshToken createNewRefreshToken(ServerAccessToken accessToken) {
        setRefreshTokenLifetime(getConfig().getoAuthRefreshTokenLifetime());
        return super.createNewRefreshToken(accessToken);
    }

    @Override
    public long getGrantLifetime() {
        return getConfig().getoAuthAuthCodeTimeout();
    }

    /**
     * Null when the token is unknown or has expired.
     */
    @Override
    public ServerAccessToken getAccessToken(String tokenKey) throws OAuthServiceException {
        ServerAccessToken token = read(ACCESS_TOKEN_PREFIX + tokenKey, BearerAccessToken.class);
        if (token != null && OAuthUtils.isExpired(token.getIssuedAt(), token.getExpiresIn())) {
            revokeAccessToken(tokenKey);
            return null;
        }
        return token;
    }

    @Override
    protected void saveAccessToken(ServerAccessToken accessToken) {
        save(ACCESS_TOKEN_PREFIX + accessToken.getTokenKey(), accessToken.getClient(), accessToken,
                accessToken.getExpiresIn());
    }

    /**
     * The access token is saved again, now that it names its refresh token.
     */
    @Override
    protected void saveRefreshToken(ServerAccessToken accessToken, RefreshToken refreshToken) {
        save(REFRESH_TOKEN_PREFIX + refreshToken.getTokenKey(), refreshToken.getClient(), refreshToken,
                refreshToken.getExpiresIn());
        saveAccessToken(accessToken);
    }

    @Override
    protected boolean revokeAccessToken(String accessTokenKey) {
        return redisService.delete(ACCESS_TOKEN_PREFIX + accessTokenKey);
    }

    /**
     * Null when the refresh token is unknown or belongs to another client.
     */
    @Override
    protected RefreshToken revokeRefreshToken(Client client, String refreshTokenKey) {
        RefreshToken refreshToken = read(REFRESH_TOKEN_PREFIX + refreshTokenKey, RefreshToken.class);
        if (refreshToken == null || !refreshToken.getClient().getClientId().equals(client.getClientId())) {
            return null;
        }
        redisService.delete(REFRESH_TOKEN_PREFIX + refreshTokenKey);
        return refreshToken;
    }

    @Override
    public ServerAuthorizationCodeGrant createCodeGrant(AuthorizationCodeRegistration registration)
            throws OAuthServiceException {
        ServerAuthorizationCodeGrant grant = super.createCodeGrant(registration);
        save(CODE_PREFIX + grant.getCode(), grant.getClient(), grant, grant.getExpiresIn());
        return grant;
    }

    /**
     * A code serves once: it is gone once read.
     */
    @Override
    public ServerAuthorizationCodeGrant removeCodeGrant(String code) throws OAuthServiceException {
        ServerAuthorizationCodeGrant grant = read(CODE_PREFIX + code, ServerAuthorizationCodeGrant.class);
        return redisService.delete(CODE_PREFIX + code) ? grant : null;
    }

    private SecurityConfig getConfig() {
        return securityService.getSecurityConfig();
    }

    /**
     * A lifetime of 0 keeps it until revoked.
     */
    private void save(String key, Client client, Object value, long lifetime) {
        Map<String, String> hash = new HashMap<>();
        hash.put(CLIENT, client.getClientId());
        try {
            hash.put(DATA, MAPPER.writeValueAsString(value));
        } catch (IOException e) {
            throw new OAuthServiceException(e);
        }
        if (lifetime > 0) {
            redisService.setHashWithExpiry(key, hash, (int) lifetime);
        } else {
            redisService.setHash(key, hash);
        }
    }

    /**
     * What is read knows its client by id only.
     */
    private <T> T read(String key, Class<T> type) {
        Map<String, String> hash = redisService.getHash(key);
        if (hash == null || hash.get(DATA) == null) {
            return null;
        }
        try {
            T value = MAPPER.readValue(hash.get(DATA), type);
            Client client = new Client(hash.get(CLIENT), null, false);
            if (value instanceof ServerAccessToken) {
                ((ServerAccessToken) value).setClient(client);
            } else {
                ((ServerAuthorizationCodeGrant) value).setClient(client);
            }
            return value;
        } catch (IOException e) {
            throw new OAuthServiceException(e);
        }
    }
}
