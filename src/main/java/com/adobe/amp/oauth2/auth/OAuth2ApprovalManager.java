package com.adobe.amp.oauth2.auth;

import com.adobe.amp.oauth2.OAuth2Client;

import java.util.List;

import org.apache.cxf.rs.security.oauth2.common.UserSubject;

/**
 * Decides which of the scopes a user approved the client may be granted.
 */
public interface OAuth2ApprovalManager {

    List<String> getApprovedScopes(OAuth2Client client, UserSubject subject, List<String> scopes);
}
