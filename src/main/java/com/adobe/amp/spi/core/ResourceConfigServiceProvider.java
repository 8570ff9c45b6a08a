package com.adobe.amp.spi.core;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the core (resource configuration) service and hands it the notification service and
 * the proxy context path. The security service is set later, once it has started.
 */
public class ResourceConfigServiceProvider extends AbstractServiceProvider<ResourceConfigService> {

    public ResourceConfigServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(ResourceConfigService service) throws ServiceException {
        service.setNotificationService(serviceRepository.getNotificationService());
        service.setProxyContextPath(serviceRepository.getConfigService().getCoreConfig().getProxyContextPath());
    }

    @Override
    public Class<ResourceConfigService> getServiceClass() {
        return ResourceConfigService.class;
    }

    @Override
    public String getServiceName() {
        return "ResourceConfigService";
    }
}
