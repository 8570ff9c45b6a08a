/*
 * Declares the service contract for SOAP proxies: building proxy details from a WSDL location and
 * user credentials, receiving the deployment service, and deleting a proxy by its base and
 * resource paths.
 */
package com.adobe.amp.spi.soapproxy;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.web.DeploymentService;

import java.net.MalformedURLException;
import java.net.URL;

public interface SoapProxyService extends Service {
	
	public SoapProxyBean getSoapProxyInfo(String appName, String apiName, String apiVersion, 
			String proxyBasePath, UserCredential userCred, URL wsdlUrl, boolean replicate,	
			SoapProxyBean soapProxy) 
			throws MalformedURLException, SoapProxyException;

	public void setDeploymentService(DeploymentService deploymentService);

	public boolean deleteSoapProxy(String proxyBasePath, String apiResourcePath) throws SoapProxyException;

}
