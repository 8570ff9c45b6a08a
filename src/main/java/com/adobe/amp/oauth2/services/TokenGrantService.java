/*
 * Overrides only the creation of the authorization data: the CXF implicit grant service builds it,
 * and entries are then added to its extra application properties before it is returned. For
 * requests carrying the tryOutOauth2Client attribute, the __apimapiname, __apimversion and
 * __apimorg parameters are also copied into that map.
 */
package com.adobe.amp.oauth2.services;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.rs.security.oauth2.common.Client;
import org.apache.cxf.rs.security.oauth2.common.OAuthAuthorizationData;
import org.apache.cxf.rs.security.oauth2.common.OAuthPermission;
import org.apache.cxf.rs.security.oauth2.common.UserSubject;
import org.apache.cxf.rs.security.oauth2.services.ImplicitGrantService;
import org.springframework.beans.factory.annotation.Autowired;

//Marks the authorization data with the requested response type ("token")
//so that an Implicit grant can be told apart from the Code grant.
public class TokenGrantService extends ImplicitGrantService{
	
	/**
	 * Injected request, read only for the tryOutOauth2Client attribute of the request being
	 * served.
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
			authData.getExtraApplicationProperties().put("response_type", "token");
			
			// Only the attribute's presence counts. A missing parameter is stored as null, because
			// getFirst returns null when a key has no values.
			if(request.getAttribute("tryOutOauth2Client") != null){
				authData.getExtraApplicationProperties().put("__apimapiname", params.getFirst("__apimapiname"));
				authData.getExtraApplicationProperties().put("__apimversion", params.getFirst("__apimversion"));
				authData.getExtraApplicationProperties().put("__apimorg", params.getFirst("__apimorg"));
			}
			return authData;
	 }
}
