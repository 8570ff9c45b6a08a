package com.adobe.amp.spi.userstore;

import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * What a connector bundle offers for a new user store: its default settings, and the admin form
 * files and labels per locale.
 */
public interface UserStoreConfigTemplate {

	ConnectorIdentifier getIdentifier();

	UserStoreConfig getDefaultConfig();

	String getCategory();

	Map<Locale, File> getFormFiles();

	Map<Locale, Map<String, String>> getMessages();
}
