package com.adobe.amp.oauth2.services;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.cxf.rs.security.oauth2.common.Client;
import org.apache.cxf.rs.security.oauth2.common.OAuthAuthorizationData;
import org.apache.cxf.rs.security.oauth2.common.OAuthPermission;
import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;
import org.apache.cxf.rs.security.oauth2.common.UserSubject;
import org.apache.cxf.rs.security.oauth2.services.AuthorizationCodeGrantService;
import org.springframework.beans.factory.annotation.Autowired;

//Marks the authorization data with the requested response type ("code")
//so that the Code grant can be told apart from an Implicit grant (token).
public class CodeGrantService extends AuthorizationCodeGrantService{
	
	/**
	 * The injected request is read only for the "tryOutOauth2Client" attribute; any non-null value
	 * turns on the copying below.
	 */
	@Autowired
	private HttpServletRequest request;
	
	 @Override
	 protected OAuthAuthorizationData createAuthorizationData(Client client,
             MultivaluedMap<String, String> params,
             UserSubject subject,
             String redirectUri,
             List<OAuthPermission> perms) {
			
			OAuthAuthorizationData authData=super.createAuthorizationData(client, params, subject, redirectUri, perms);
			// Set after super builds the data, so this entry is always present as "code" in the
			// returned properties.
			authData.getExtraApplicationProperties().put("response_type", "code");
			
			//for try-out OAuth2 client requests, copy the APIM information
			//from the request parameters into the AuthorizationData properties.
			if(request.getAttribute("tryOutOauth2Client") != null){
				// getFirst gives null for a missing parameter, so these keys may map to null.
				authData.getExtraApplicationProperties().put("__apimapiname", params.getFirst("__apimapiname"));
				authData.getExtraApplicationProperties().put("__apimversion", params.getFirst("__apimversion"));
				authData.getExtraApplicationProperties().put("__apimorg", params.getFirst("__apimorg"));
			}
			
			return authData;
	 }
	 
	/**
	* When a preauthorized token exists, the requested scopes are approved as they are.*/
	 @Override
	 protected Response createGrant(MultivaluedMap<String, String> params, Client client, String redirectUri, 
		        List<String> requestedScope, List<String> approvedScope, UserSubject userSubject,
		        ServerAccessToken preauthorizedToken) {
		// Whenever a preauthorized token exists, the approvedScope passed in is discarded and the
		// requested scopes are granted as they are.
		if(preauthorizedToken != null){
			approvedScope = requestedScope;
		}
		return super.createGrant(params, client, redirectUri, requestedScope, approvedScope, userSubject, preauthorizedToken);
	 }

}
