package com.adobe.amp.soaptorest;

import java.io.File;

/**
 * Paths of the SOAP-to-REST service.
 */
public class WsdlUtil {

	/**
	 * The server home (system property apim.home), ending with a separator.
	 */
	public static String getGrootHome() {
		return System.getProperty("apim.home") + File.separator;
	}
}
