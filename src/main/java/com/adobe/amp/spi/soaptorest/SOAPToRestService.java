package com.adobe.amp.spi.soaptorest;

import com.adobe.amp.spi.Service;

import javax.servlet.http.HttpServlet;

/**
 * Serves SOAP services as REST through the classes generated from their WSDL.
 */
public interface SOAPToRestService extends Service {

    /**
     * The servlet the dispatcher hands SOAP-to-REST calls to; null when there is none.
     */
    HttpServlet getWsdlServlet();
}
