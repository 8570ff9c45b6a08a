/*
 * Answers a REST call with WSDL proxy details serialized to JSON. The proxy service is obtained
 * lazily from the service repository kept in a servlet context attribute. The incoming request URL
 * is passed on as the portal URL. A URL, proxy or serialization error becomes a 500 response whose
 * text ends with the WSDL URL.
 */
package com.adobe.amp.soapproxy;

import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.soapproxy.SoapProxyBean;
import com.adobe.amp.spi.soapproxy.SoapProxyException;
import com.adobe.amp.spi.soapproxy.SoapProxyService;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapProxyRestServiceImpl implements SoapProxyRestService {

    /**
     * Injected by JAX-RS; getSOAPToRestService reads the service repository from this context.
     */
    @Context
    ServletContext context;
    
    @Context
    private HttpServletRequest servletRequest;
    private SoapProxyService soapProxyService;
    private static Logger log = LogManager.getLogger(SoapProxyRestServiceImpl.class.getName());
    
	@Override
	public Response getWsdlInfo(String wsdlurl,String apiName, String apiVersion, String domainURL) {

		SoapProxyBean soapProxyInfo = null;
		String serializeObject = "";
		try {
			// getRequestURL omits the query string, so getSoapProxyInfo receives only scheme,
			// host, port and path as portalUrl.
			URL portalUrl = new URL(servletRequest.getRequestURL().toString());
			// Only the four caller values and the portal URL vary; the other arguments are fixed
			// at null and false.
			soapProxyInfo = getSOAPToRestService().getSoapProxyInfo(wsdlurl,apiName, apiVersion,domainURL,null,portalUrl,false,null);
			serializeObject = JsonSerializer.serializeObject(soapProxyInfo);
		} catch (MalformedURLException | SoapProxyException | JsonProcessingException e) {
			log.error(Messages.getString("SoapProxyRestServiceImpl.SoapProxyError")+ wsdlurl);
			return Response.serverError().entity(Messages.getString("SoapProxyRestServiceImpl.SoapProxyError")+ wsdlurl).build();
		}
		return Response.ok().entity(serializeObject).build();
	}
	
    private SoapProxyService getSOAPToRestService() {
        // The repository lookup runs only while no service is cached, so later calls reuse the
        // first one found.
        if(null == soapProxyService) {
            ServiceRepository repository = (ServiceRepository) context.getAttribute("Groot_Repository");
            soapProxyService = repository.getSoapProxyService();
        }
        return soapProxyService;        
    }
}
