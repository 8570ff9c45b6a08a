/*
 * Builds the portal registration service. In configure it hands the service the deployment service
 * taken from the repository.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * serviceRepository is the inherited field that the super constructor sets.
 */
public class PortalRegistrationServiceProvider extends AbstractServiceProvider<PortalRegistrationService> {

	public PortalRegistrationServiceProvider(ServiceRepository serviceRepository) {
		super(serviceRepository);
	}

	@Override
	public void configure(PortalRegistrationService service) throws ServiceException {
		// The service needs this deployment service before it can register its servlets and
		// filters.
		service.setDeploymentService(serviceRepository.getDeploymentService());
	}

	@Override
	public Class<PortalRegistrationService> getServiceClass() {
		return PortalRegistrationService.class;
	}

	/**
	 * Spelt as the service repository looks it up.
	 */
	@Override
	public String getServiceName() {
		return "PortalRegisrationService";
	}
}
