package com.adobe.amp.soapproxy;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the documents of the URL schemes it names, for the WSDL parser.
 */
public interface SchemaResolver {

	List<String> getSchemas();

	InputStream resolve(String url);

	List<String> getChildren(String url);

	long getTimestamp(String url);
}
