/*
 * Provider that creates the SOAP-to-REST service under the name SOAPToRestService. Its configure
 * step passes the service the repository's deployment service.
 */
package com.adobe.amp.spi.soaptorest;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the SOAP-to-REST service and hands it the deployment service, to which it adds its
 * servlet.
 */
public class SOAPToRestServiceProvider extends AbstractServiceProvider<SOAPToRestService> {

    public SOAPToRestServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(SOAPToRestService service) throws ServiceException {
        // The service adds its servlet through this deployment service.
        service.setDeploymentService(serviceRepository.getDeploymentService());
    }

    @Override
    public Class<SOAPToRestService> getServiceClass() {
        return SOAPToRestService.class;
    }

    @Override
    public String getServiceName() {
        return "SOAPToRestService";
    }
}
