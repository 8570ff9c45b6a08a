package com.adobe.amp.spi.soapproxy;

import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;

/**
 * Creates the SOAP proxy service and hands it the deployment service, to which it adds its
 * servlets.
 */
public class SoapProxyProvider extends AbstractServiceProvider<SoapProxyService> {

	public SoapProxyProvider(ServiceRepository serviceRepository) {
		super(serviceRepository);
	}

	@Override
	public void configure(SoapProxyService service) throws ServiceException {
		service.setDeploymentService(serviceRepository.getDeploymentService());
	}

	@Override
	public Class<SoapProxyService> getServiceClass() {
		return SoapProxyService.class;
	}

	@Override
	public String getServiceName() {
		return "SOAPProxyService";
	}
}
