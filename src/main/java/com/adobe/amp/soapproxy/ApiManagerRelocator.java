package com.adobe.amp.soapproxy;

import com.predic8.membrane.core.ws.relocator.Relocator;

import java.io.OutputStreamWriter;

/**
 * Copies a WSDL or schema to the writer with the addresses of its relocating attributes moved to
 * the given protocol, host and port, their paths passed through the path rewriter.
 */
public class ApiManagerRelocator extends Relocator {

	public ApiManagerRelocator(OutputStreamWriter writer, String protocol, String host, int port,
			PathRewriter pathRewriter) throws Exception {
		super(writer, protocol, host, port, pathRewriter);
	}
}
