package com.adobe.amp.soapproxy;

import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.WSDLParser;

/**
 * Parses a WSDL and the documents it imports through the resource resolver it is given.
 */
public class ApiManagerWsdlParser extends WSDLParser {

	public Definitions apimWsdlParse(String url) {
		return parse(url);
	}
}
