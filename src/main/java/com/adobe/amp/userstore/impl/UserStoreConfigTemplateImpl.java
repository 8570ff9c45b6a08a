package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class UserStoreConfigTemplateImpl implements UserStoreConfigTemplate {

	private final ConnectorIdentifier identifier;
	private UserStoreConfig defaultConfig;
	private String category;
	private Map<Locale, File> formFiles = Collections.emptyMap();
	private Map<Locale, Map<String, String>> messages = Collections.emptyMap();

	public UserStoreConfigTemplateImpl(ConnectorIdentifier identifier) {
		this.identifier = identifier;
	}

	@Override
	public ConnectorIdentifier getIdentifier() {
		return identifier;
	}

	/**
	 * A copy on each call, so that a new store's settings never change the template.
	 */
	@Override
	public UserStoreConfig getDefaultConfig() {
		return defaultConfig.clone();
	}

	public void setDefaultConfig(UserStoreConfig defaultConfig) {
		this.defaultConfig = defaultConfig;
	}

	@Override
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public Map<Locale, File> getFormFiles() {
		return formFiles;
	}

	public void setFormFiles(Map<Locale, File> formFiles) {
		this.formFiles = formFiles;
	}

	@Override
	public Map<Locale, Map<String, String>> getMessages() {
		return messages;
	}

	public void setMessages(Map<Locale, Map<String, String>> messages) {
		this.messages = messages;
	}
}
