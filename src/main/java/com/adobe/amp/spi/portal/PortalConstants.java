package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.util.AMPDirectoryStructure;

import java.io.File;

public class PortalConstants {

	/**
	 * Directory of the API logos the portal shows, with a trailing separator.
	 */
	public static final String LOGO_LOCATION = AMPDirectoryStructure.getWebRoot(true) + "portal" + File.separator
			+ "images" + File.separator + "logo" + File.separator;

	private PortalConstants() {
	}
}
