/*
 * A JAX-RPC handler that writes each SOAP request and response of a generated REST implementation
 * to the debug log. It is used under the RUNTIME_SOAP_REST marker and never stops the handler
 * chain.
 */
package com.adobe.amp.soaptorest.rpcencoded;

import com.adobe.amp.spi.log.DebugMarkers;

import java.io.ByteArrayOutputStream;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the SOAP messages a generated REST implementation exchanges with the backend (debug).
 */
public class Axis1LogHandler extends GenericHandler {

	private static final Logger log = LogManager.getLogger(Axis1LogHandler.class.getName());

	@Override
	public QName[] getHeaders() {
		// Returns an empty array, so the handler declares that it processes no SOAP headers.
		return new QName[0];
	}

	@Override
	public boolean handleRequest(MessageContext context) {
		logMessage("SOAP request: ", context);
		// Returning true lets the chain go on, so logging never blocks the call.
		return true;
	}

	@Override
	public boolean handleResponse(MessageContext context) {
		logMessage("SOAP response: ", context);
		return true;
	}

	private void logMessage(String kind, MessageContext context) {
		// Serializing the whole message is skipped unless debug logging is on for this marker.
		if (log.isDebugEnabled(DebugMarkers.RUNTIME_SOAP_REST)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				((SOAPMessageContext) context).getMessage().writeTo(out);
				log.debug(DebugMarkers.RUNTIME_SOAP_REST, kind + out.toString("UTF-8"));
			} catch (Exception e) {
				// If serialization or the cast fails, the kind and the exception are logged and
				// the message is not.
				log.debug(DebugMarkers.RUNTIME_SOAP_REST, kind, e);
			}
		}
	}
}
