/*
 * Turns a URL string or a script object into an Apache HttpHost, throwing IllegalArgumentException
 * for any other input.
 */
package com.adobe.amp.scripting.converters;

import com.adobe.amp.scripting.ScriptObjectMirrorArgs;
import com.adobe.amp.scripting.ScriptToObjectConverter;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.http.HttpHost;

/**
 * Converter for converting an object to HTTP Host (Proxy, URL) object.
 */
class HTTPHostConverter implements ScriptToObjectConverter<HttpHost> {

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#convert(java.lang.Object)
	 */
	@Override
	public HttpHost convert(final Object obj) {
		if (obj instanceof String) {
			return HttpHost.create((String)obj);
		}
		else if (obj instanceof ScriptObjectMirror) {
			final ScriptObjectMirrorArgs args = new ScriptObjectMirrorArgs((ScriptObjectMirror) obj);
			// A non-empty url key takes precedence; host, port and scheme are read only when it is
			// absent.
			final String url = args.getNonEmptyValue("url", null);
			if (url == null) {
				final String host = args.getNonEmptyValue("host");
				// Falls back to -1, which HttpHost treats as no explicit port.
				final int port = args.getPositiveInteger("port", -1);
				// A null scheme leaves HttpHost to apply its default scheme.
				final String scheme = args.getNonEmptyValue("scheme", null);
				return new HttpHost(host, port, scheme);
			}
			return HttpHost.create(url);
		}
		throw new IllegalArgumentException("Invalid Arguments");
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#getRepresentedClass()
	 */
	@Override
	public Class<HttpHost> getRepresentedClass() {
		return HttpHost.class;
	}

}
