package com.adobe.pms.es.client;

public class ClientConstants {
	/** Folder of the search templates, under PMS_HOME/config/es. */
	public static final String TEMPLATES = "config/search_templates/";

	private ClientConstants() {
	}
}
