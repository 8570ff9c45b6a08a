package com.adobe.amp.spi.security;

/**
 * Where a credential is looked for in a request: the named query parameter, form field or header,
 * each when its flag is set.
 */
public class CredentialSource {

	private final boolean query;
	private final boolean form;
	private final boolean header;
	private final String name;

	public CredentialSource(boolean query, boolean form, boolean header, String name) {
		this.query = query;
		this.form = form;
		this.header = header;
		this.name = name;
	}

	public boolean isQuery() {
		return query;
	}

	public boolean isForm() {
		return form;
	}

	public boolean isHeader() {
		return header;
	}

	public String getName() {
		return name;
	}
}
