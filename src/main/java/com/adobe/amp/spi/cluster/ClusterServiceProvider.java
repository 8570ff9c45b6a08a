package com.adobe.amp.spi.cluster;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the cluster service. It reads the cluster node of the configuration through the config
 * service it is given, so there is nothing more to configure.
 */
public class ClusterServiceProvider extends AbstractServiceProvider<ClusterService> {

    public ClusterServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(ClusterService service) throws ServiceException {
    }

    @Override
    public Class<ClusterService> getServiceClass() {
        return ClusterService.class;
    }

    @Override
    public String getServiceName() {
        return "ClusterService";
    }
}
