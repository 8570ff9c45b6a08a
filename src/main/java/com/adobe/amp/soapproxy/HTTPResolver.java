/*
 * Fetches an http or https URL with a pooled Apache HttpClient and returns the whole body as an
 * in-memory stream. The credential given at construction selects the authentication for each
 * request. A "basic" type adds an Authorization header up front. An "ntlm" type places NT
 * credentials on the request context. I/O failures are logged and yield null instead of an
 * exception.
 */
package com.adobe.amp.soapproxy;

import com.adobe.amp.spi.soapproxy.UserCredential;
import com.adobe.amp.spi.util.Base64;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPResolver implements SchemaResolver {

  private static Logger log = LogManager.getLogger(HTTPResolver.class.getName());
	/**
	 * The http client
	 */
	private CloseableHttpClient httpClient;
	private UserCredential credential;

	/**
	 * One pooled client is built per resolver and reused by every resolve call; a null credential
	 * sends requests without authentication.
	 */
	public HTTPResolver(UserCredential credential) {
		this.credential = credential;
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        this.httpClient = HttpClients.custom().setConnectionManager(cm).build();
	}

	@Override
	public List<String> getSchemas() {
		return Lists.newArrayList("http", "https");
	}

	@Override
	public InputStream resolve(String url) {
		InputStream content = null;
		URI uri = URI.create(url).normalize();
		HttpGet httpGet = new HttpGet(uri);
		HttpClientContext context = HttpClientContext.create();
		// The type is compared case-insensitively, so "BASIC" or "Ntlm" also match.
		if (credential != null && credential.getAuthType().equalsIgnoreCase("basic")) {
			String password = credential.getPassword();
			String username = credential.getUsername();
			// A null password sends the username alone with no colon; user "u" with password "p"
			// is encoded as "u:p".
			String auth = password == null ? username : username + ":" + password;
			try {
				// ISO-8859-1 is a charset every JVM must support, so the catch should not run; if
				// it did, the request would go out without the header.
				httpGet.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes("ISO-8859-1")));
			} catch (UnsupportedEncodingException e) {
				log.error(Messages.getString("HTTPResolver.encodingError"), e);
			}
		} else if (credential != null && credential.getAuthType().equalsIgnoreCase("ntlm")) {
		    NTCredentials creds = new NTCredentials(credential.getUsername(), credential.getPassword(), credential.getWorkstaion(),credential.getDomain());
		    CredentialsProvider credsProvider = new BasicCredentialsProvider();
		    credsProvider.setCredentials(AuthScope.ANY, creds);
		    context.setCredentialsProvider(credsProvider);			
		}
		CloseableHttpResponse response = null;
		try {
			response = httpClient.execute(httpGet, context);
			HttpEntity entity = response.getEntity();
	        // read the contents of the entity
	        content = new ByteArrayInputStream(EntityUtils.toByteArray(entity));
		} catch(IOException e) {
			log.error(Messages.getString("HTTPResolver.urlError")+url, e);
		} finally {
			try {
				if(response!=null){
					// Closing hands the connection back to the pool; an IOException from close is
					// ignored so it cannot replace the result.
					response.close();
				}
			} catch (IOException e) {
				
			}
		}
		return content;
	}

	@Override
	public List<String> getChildren(String baseUrl) {
		return null;
	}

	@Override
	public long getTimestamp(String path) {
		return 0;
	}
}
