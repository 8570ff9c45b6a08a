package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.web.DeploymentService;

/**
 * Registers the portal's REST servlets and filters with the deployment service when it starts.
 */
public interface PortalRegistrationService extends Service {

	void setDeploymentService(DeploymentService deploymentService);
}
