/*
 * Builds the log service for the service repository and passes it this node's debug log settings,
 * which the config service holds.
 */
package com.adobe.amp.spi.log;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the log service and hands it the debug log settings of this node.
 */
public class LogServiceProvider extends AbstractServiceProvider<LogService> {

    public LogServiceProvider(ServiceRepository serviceRepository) {
        super(serviceRepository);
    }

    @Override
    public void configure(LogService service) throws ServiceException {
        // The settings are read through the config service at configure time, so that service has
        // to be reachable from the repository first.
        service.setConfig(serviceRepository.getConfigService().getLogConfig());
    }

    @Override
    public Class<LogService> getServiceClass() {
        return LogService.class;
    }

    @Override
    public String getServiceName() {
        return "LogService";
    }
}
