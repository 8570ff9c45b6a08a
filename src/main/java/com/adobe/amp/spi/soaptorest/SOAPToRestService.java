package com.adobe.amp.spi.soaptorest;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.web.DeploymentService;

import javax.servlet.http.HttpServlet;

/**
 * Serves SOAP services as REST through the classes generated from their WSDL.
 */
public interface SOAPToRestService extends Service {

    /**
     * The servlet the dispatcher hands SOAP-to-REST calls to; null when there is none.
     */
    HttpServlet getWsdlServlet();

    void setDeploymentService(DeploymentService deploymentService);

    /**
     * Generates the REST service of a WSDL from the publisher's choice of port types, methods and
     * paths (JSON with "portTypes"), and serves it on every node under soaptoRest/<restPath>/ of
     * the proxy, its dates written as dateFormat says.
     */
    void generateRestService(String restPath, String wsdlUrl, String portTypesJson, String dateFormat)
            throws ServiceException;
}
