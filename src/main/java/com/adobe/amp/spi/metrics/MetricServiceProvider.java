package com.adobe.amp.spi.metrics;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the metric service and hands it the metric settings and the deployment service, to
 * which it adds the analytics servlets.
 */
public class MetricServiceProvider extends AbstractServiceProvider<MetricService> {

    public MetricServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(MetricService service) throws ServiceException {
        service.setConfig(serviceRepository.getConfigService().getMetricsConfig());
        service.setDeploymentService(serviceRepository.getDeploymentService());
    }

    @Override
    public Class<MetricService> getServiceClass() {
        return MetricService.class;
    }

    @Override
    public String getServiceName() {
        return "MetricService";
    }
}
