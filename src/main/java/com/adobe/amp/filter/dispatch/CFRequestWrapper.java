package com.adobe.amp.filter.dispatch;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Presents a call to the in-VM REST servlet as a call to the target URL of the resolved operation,
 * with the headers the gateway forwards (consumer, user name, tokens) added to the client's.
 */
public class CFRequestWrapper extends SoapToRestRequestWrapper {

	private final Map<String, String> extraHeaders;

	public CFRequestWrapper(HttpServletRequest request, StringBuffer targetURL, Map<String, String> extraHeaders) {
		super(request, targetURL);
		this.extraHeaders = extraHeaders;
	}

	private String extraHeader(String name) {
		for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
			if (header.getKey().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}

	@Override
	public String getHeader(String name) {
		String value = extraHeader(name);
		return value != null ? value : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		String value = extraHeader(name);
		return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		List<String> names = Collections.list(super.getHeaderNames());
		for (String name : extraHeaders.keySet()) {
			if (super.getHeader(name) == null) {
				names.add(name);
			}
		}
		return Collections.enumeration(names);
	}
}
