package com.adobe.amp.soaptorest.servlet;

import com.wordnik.swagger.config.ConfigFactory;
import com.wordnik.swagger.config.ScannerFactory;
import com.wordnik.swagger.config.SwaggerConfig;
import com.wordnik.swagger.jaxrs.config.DefaultJaxrsScanner;
import com.wordnik.swagger.jersey.JerseyApiReader;
import com.wordnik.swagger.reader.ClassReaders;

import javax.servlet.ServletConfig;

/**
 * Sets up the swagger description (api-docs) of a generated REST service at its base path.
 */
public class CustomJerseyConfig {

	public void init(ServletConfig servletConfig, String basePath) {
		SwaggerConfig config = ConfigFactory.config();
		config.setBasePath(basePath);
		config.setApiVersion("1.0");
		ScannerFactory.setScanner(new DefaultJaxrsScanner());
		ClassReaders.setReader(new JerseyApiReader());
	}
}
