package com.adobe.amp.spi.web;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the deployment service and prepares its applications, so that the services provided
 * after it can add to them before it starts.
 */
public class DeploymentServiceProvider extends AbstractServiceProvider<DeploymentService> {

    public DeploymentServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(DeploymentService service) throws ServiceException {
        service.initialize();
    }

    @Override
    public Class<DeploymentService> getServiceClass() {
        return DeploymentService.class;
    }

    @Override
    public String getServiceName() {
        return "DeploymentService";
    }
}
