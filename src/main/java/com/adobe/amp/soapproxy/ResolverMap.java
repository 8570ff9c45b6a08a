package com.adobe.amp.soapproxy;

import com.adobe.amp.spi.soapproxy.UserCredential;
import com.predic8.xml.util.ExternalResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * The schema resolvers by URL scheme: HTTP and HTTPS with the given credentials. The WSDL parser
 * reaches them through toExternalResolver().toExternalResolver(); files it reads itself.
 */
public class ResolverMap {

	private final Map<String, SchemaResolver> resolvers = new HashMap<String, SchemaResolver>();

	public ResolverMap(UserCredential credential) {
		HTTPResolver httpResolver = new HTTPResolver(credential);
		for (String schema : httpResolver.getSchemas()) {
			resolvers.put(schema, httpResolver);
		}
	}

	/**
	 * The location of relative as seen from the document at base.
	 */
	public static String combine(String base, String relative) {
		return com.predic8.membrane.core.resolver.ResolverMap.combine(base, relative);
	}

	public ExternalResolverConverter toExternalResolver() {
		return new ExternalResolverConverter();
	}

	public class ExternalResolverConverter {

		public ExternalResolver toExternalResolver() {
			return new ExternalResolver() {
				@Override
				protected Object resolveViaHttp(Object url) {
					String location = url.toString();
					return resolvers.get(location.substring(0, location.indexOf(':'))).resolve(location);
				}
			};
		}
	}
}
