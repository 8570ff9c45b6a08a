package com.adobe.amp.filter;

import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.policies.PolicyResolver;

/**
 * Finds the published resource and operation a call is for (a preflight by the method it asks
 * about), and runs the policies of the API and operation on the request and then on the
 * response. An unknown resource ends the call with 404.
 */
public class ServiceResolverFilter extends AbstractAPIFilter {

	private ResourceConfigService resourceConfigService;

	public ServiceResolverFilter(APIFilter next, ResourceConfigService resourceConfigService) {
		super(next);
		this.resourceConfigService = resourceConfigService;
	}

	@Override
	public boolean pre(APIContext context) {
		APIRequest request = context.getRequest();
		String method = CORSFilter.isPreflight(request) ? request.getHeader("Access-Control-Request-Method")
				: request.getMethod();
		ResolvedResourceMetadata metadata = resourceConfigService.resolveService(request.getRequestURI(), method);
		context.setResolvedResourceMetadata(metadata);
		context.getMetricCollector().setApi(metadata.getName());
		context.getMetricCollector().setVersion(metadata.getVersion());
		context.getMetricCollector().setPublisher(metadata.getServiceMetadata().getOwnerid());
		applyPolicies(context);
		return true;
	}

	@Override
	public void post(APIContext context) {
		applyPolicies(context);
	}

	private void applyPolicies(APIContext context) {
		PolicyResolver policyResolver = context.getPolicyResolver();
		if (policyResolver != null) {
			policyResolver.resolve(context).execute(context);
		}
	}
}
