package com.adobe.amp.spi.soaptorest;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the SOAP-to-REST service. It reaches Redis through the config service it is given, so
 * there is nothing more to configure.
 */
public class SOAPToRestServiceProvider extends AbstractServiceProvider<SOAPToRestService> {

    public SOAPToRestServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(SOAPToRestService service) throws ServiceException {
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
