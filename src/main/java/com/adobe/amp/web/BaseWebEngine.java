package com.adobe.amp.web;

import com.adobe.amp.spi.web.SSLConfig;

/**
 * WebDeploymentServer calls every setter and deployApplication before start. A port that is never
 * set is left to the engine's own default.
 */
public interface BaseWebEngine {
	/**
	 * 
	 * Set the http port for the server
	 * 
	 */

	void setHttpPort(int port);
	
	/**
	 * 
	 * Set the ajp port for the server
	 * 
	 */
	void setAjpPort(int port);
	
	/**
	 * 
	 * Set the https port for the server
	 * 
	 */
	void setHttpsPort(int port);
	
	/**
	 * 
	 * Set the SSL config for the server
	 * 
	 */
	void setSSLConfig(SSLConfig config);
	
	/**
	 * 
	 * Set the host for the server
	 * 
	 */
	void setHost(String host);
	
	/**
	 * 
	 * Start the server
	 * 
	 */
	boolean start() throws Exception;
	
	/**
	 * 
	 * Stop the server
	 * 
	 */	
	boolean stop();

	/**
	 * 
	 * set the worker  thread size
	 * 
	 */	
	void setWorkerThread(int workerThread);

	/**
	 * 
	 * set the IO  thread size
	 * 
	 */
	void setIOThread(int ioThread);
	
	
	/**
	 * 
	 * set the Domain Url Pattern
	 * 
	 */	
	void setDomainUrl(String domainUrl);
	
	/**
	 * 
	 * deploy the application
	 * 
	 */		
	boolean deployApplication(WARBuilder builder);
}
