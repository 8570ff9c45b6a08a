package com.adobe.amp.spi.security;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

public class SecurityServiceProvider extends AbstractServiceProvider<SecurityService> {

	public SecurityServiceProvider(ServiceRepository serviceRepository) {
		super(serviceRepository);
	}

	/**
	 * The security service deploys its OAuth2 servlets and reads the runtime configuration while
	 * it starts, so both services are handed over first.
	 */
	@Override
	public void configure(SecurityService service) throws ServiceException {
		service.setDeploymentService(serviceRepository.getDeploymentService());
		service.setResourceConfigService(serviceRepository.getResourceConfigService());
	}

	@Override
	public Class<SecurityService> getServiceClass() {
		return SecurityService.class;
	}

	@Override
	public String getServiceName() {
		return "SecurityService";
	}
}
