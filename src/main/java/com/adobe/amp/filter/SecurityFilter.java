/*
 * Authenticates each API call in the filter chain's pre phase, according to the auth type in the
 * resolved resource metadata. For an auth type other than "none", it looks up a validator and
 * reads the credential, plus an optional application id, from headers or query/form parameters. It
 * then validates them, rejects draft APIs outside publisher tryout and checks the subscription
 * tier. Only after that does it store the credential source on the context, set the current
 * consumer and write a wire trace. For "none", it uses the "public" tier for rate limiting when
 * that tier is selected. Both paths end by copying subscriber, application, plan and organizations
 * into the request's metric collector, while post only logs.
 */
package com.adobe.amp.filter;

import com.adobe.amp.exception.GrootException;
import com.adobe.amp.runtime.publish.ResourceNotFoundException;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.models.api.ApiLifecycleEnum;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.security.CredentialSource;
import com.adobe.amp.spi.security.Credentials;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityValidator;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityFilter extends AbstractAPIFilter {
	private static final Logger LOGGER = LogManager.getLogger();
	private SecurityService securityService;

	private ResourceConfigService resourceConfigService;
	/**
	 * Separate commons-logging logger on the dispatcher wire category, written only by
	 * traceWhoisConsuming and only when dispatcher tracing is enabled for the current context.
	 */
	private final Log wirelog = LogFactory.getLog("com.adobe.dispatcher.wire");

	public SecurityFilter(APIFilter next,
			SecurityService securityService,
			ResourceConfigService resourceConfigService) {
		super(next);
		this.securityService = securityService;
		this.resourceConfigService = resourceConfigService;
	}
	
	/**
	 * Returns true whenever it completes; every rejection is signalled by throwing GrootException,
	 * ResourceNotFoundException or whatever the validator's failure maps to.
	 */
	@Override
	public boolean pre(APIContext context) {
		LOGGER.debug(DebugMarkers.RUNTIME, Messages.getString("SecurityFilter.presecurityfilter")); //$NON-NLS-1$
		ResolvedResourceMetadata resolvedResourceMetadata = context.getResolvedResourceMetadata();
		String authType = resolvedResourceMetadata.getAuthType();

		// A missing auth type is reported as a generic server error without a status code, not as
		// a client error.
		if (authType == null) {
			LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityFilter.invalidauthstate"), resolvedResourceMetadata.getName(),resolvedResourceMetadata.getVersion()); //$NON-NLS-1$
			throw new GrootException(Messages.getString("SecurityFilter.servererror")); //$NON-NLS-1$
		}
		else if (!authType.equalsIgnoreCase("none")) { //$NON-NLS-1$
			if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
				LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityFilter.incomingreqauthtype"),new Object[] { context.getRequest().getRequestURI(), authType }); //$NON-NLS-1$ //$NON-NLS-2$
			}
			SecurityValidator securityValidator = securityService.getSecurityValidator(authType);
			CredentialSource credentialSource = null;
			// An unknown auth type yields a null validator, leaving credentialSource null so the
			// next check throws. This also guarantees securityValidator is non-null at the
			// getApplicationIdSource call below.
			if (securityValidator != null) {
				credentialSource = securityValidator.getCredentialSource(resolvedResourceMetadata);
			}
			if (credentialSource == null) {
				LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityFilter.unknownauthtype"), authType, resolvedResourceMetadata.getName(),resolvedResourceMetadata.getVersion()); //$NON-NLS-1$
				throw new GrootException(Messages.getString("SecurityFilter.servererror")); //$NON-NLS-1$
			}

			// The guard avoids building the concatenated scan-places message when security
			// debugging is off.
			if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
				logCredentialSource(credentialSource, authType);
			}

			// The two-argument overload throws a 400 when the credential is missing or blank, so
			// Credentials is never built from an absent value.
			Credentials credentials = new Credentials(getCredentialsFromSource(credentialSource, context.getRequest()));
			
			// The application id is optional: canBeNull is true, so an absent value is stored as
			// null rather than rejected.
			CredentialSource applicationIdSource = securityValidator.getApplicationIdSource(resolvedResourceMetadata);
			if (applicationIdSource != null) {
				credentials.setApplicationIdentifier(getCredentialsFromSource(applicationIdSource, context.getRequest(), true));
			}

			try {
				securityValidator.validate(credentials,resolvedResourceMetadata);
			} catch (com.adobe.amp.spi.security.SecurityException e) {
				throw new GrootException(e.getStatusCode(), e.getMessage());
			}
			
			// Draft status is checked only after credentials validate, so bad credentials get the
			// validator's error before a draft API is reported as not found. Publisher tryout
			// calls bypass this check.
			if (!resolvedResourceMetadata.isPublisherTryout() && ApiLifecycleEnum.DRAFT.getStatus().equals(resolvedResourceMetadata.getServiceMetadata().getLifecycle())) {
				LOGGER.error(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityFilter.draftapi"),resolvedResourceMetadata.getServiceMetadata().getName()); //$NON-NLS-1$
				throw new ResourceNotFoundException(context.getRequest().getRequestURI());
			}
			
			// With no subscription, no tier check runs and the rate-limiting tier is left as it
			// was.
			if(resolvedResourceMetadata.getSubscription()!=null)
			{
				validateTier(resolvedResourceMetadata, resolvedResourceMetadata.getSubscription().getTier());
			}

			// The credential source is recorded on the context only after every check above has
			// passed.
			context.setCredentialSource(credentialSource);

			setCurrentSubscriber(resolvedResourceMetadata);
			traceWhoisConsuming(resolvedResourceMetadata);
		}
		else 
		{
			// The "public" tier applies only if it exists and is selected; otherwise an
			// unauthenticated call gets no rate-limiting tier from this filter.
			ApiResourceTier selectedTier=resolvedResourceMetadata.getResourceTier("public");
			if(selectedTier!=null && selectedTier.isSelected())
			{
				resolvedResourceMetadata.setRateLimitingTier(selectedTier);
			}
			LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityFilter.noauthrequired"), context.getRequest().getRequestURI()); //$NON-NLS-1$
		}

		// Reached by both the authenticated and the "none" branch.
		pushToMetrics(resolvedResourceMetadata, context);
		
		return true;
	}

	@Override
	public void post(APIContext context) {
		LOGGER.debug(DebugMarkers.RUNTIME, Messages.getString("SecurityFilter.postsecurityfilter")); //$NON-NLS-1$
	}

	private String getCredentialsFromSource(CredentialSource credentialSource,
			APIRequest request) {
		return getCredentialsFromSource(credentialSource, request, false);
	}
	
	/**
	 * Headers are tried first, and query/form parameters only when no header value was found. For
	 * a source flagged both header and query, with the header absent and the query parameter
	 * present, the query value is returned. When canBeNull is false, a value that trims to empty,
	 * such as "   ", is rejected with 400. When canBeNull is true, it is returned unchanged.
	 */
	private String getCredentialsFromSource(CredentialSource credentialSource,
			APIRequest request, boolean canBeNull) {
		String paramName = credentialSource.getName();
		String credentials = null;

		if (credentialSource.isHeader()) {
			credentials = request.getHeader(paramName);
			if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
				if (credentials != null) {
					// the credential value itself is masked
					LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityFilter.headerscan"),credentialSource.getName(), "********"); //$NON-NLS-1$
				}
			}
		}

		if (credentials == null
				&& (credentialSource.isQuery() || credentialSource.isForm())) {
			credentials =request.getParameter(paramName);
			if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
				if (credentials != null) {
					LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("SecurityFilter.reqparamscan"),credentialSource.getName(), "********"); //$NON-NLS-1$
				}
			}
		}
		
		if (!canBeNull && (credentials == null || credentials.trim().equals(""))) {
			String errorMessage = Messages.getString("SecurityFilter.nocredentials"); //$NON-NLS-1$
			LOGGER.info(DebugMarkers.RUNTIME_SECURITY, errorMessage);
			throw new GrootException(400,
					errorMessage);
		}
		return credentials;
	}

	private void logCredentialSource(CredentialSource credentialSource,
			String authType) {

		// One name-plus-location suffix is appended for each enabled location, in the order query,
		// form, header. The auth type is passed as a log parameter.
		String logMessage = Messages.getString("SecurityFilter.authcredsscanplaces"); //$NON-NLS-1$

		if (credentialSource.isQuery()) {
			logMessage += credentialSource.getName() +  Messages.getString("SecurityFilter.queryparam"); //$NON-NLS-1$
		}

		if (credentialSource.isForm()) {
			logMessage += credentialSource.getName() +  Messages.getString("SecurityFilter.formparam"); //$NON-NLS-1$
		}

		if (credentialSource.isHeader()) {
			logMessage += credentialSource.getName() +  Messages.getString("SecurityFilter.header"); //$NON-NLS-1$
		}

		LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, logMessage, authType);

	}

	protected void setCurrentSubscriber(
			ResolvedResourceMetadata resolvedResourceMetadata) {
		// The consumer is resolved only when consumer info forwarding is on. The subscription's
		// owner is preferred, and publisher tryout falls back to the API owner. A null user leaves
		// the current consumer unchanged.
		if (resolvedResourceMetadata.isForwardConsumerInfo()) {
			ApiUserSubscription subscription =resolvedResourceMetadata.getSubscription();
			ApiUser apiUser = null;
			if (subscription != null) {
				apiUser = resourceConfigService.getApiUser(
						subscription.getOwnerOrganization(),
						subscription.getUser());
			} else if (resolvedResourceMetadata.isPublisherTryout()) {
				apiUser = resourceConfigService.getApiUser(
						resolvedResourceMetadata.getServiceMetadata()
						.getOrganization(), resolvedResourceMetadata
						.getServiceMetadata().getOwnerid());
			}
			if (apiUser != null) {
				resolvedResourceMetadata.setCurrentConsumer(apiUser.getProfile());
			}
		}

	}

	protected void traceWhoisConsuming(ResolvedResourceMetadata resolvedResourceMetadata) {

		// Reads the thread's current context through APIContext.getCurrent() rather than taking it
		// as a parameter.
		if(APIContext.getCurrent().isDispatcherTracingEnabled()) {
			if(resolvedResourceMetadata.isPublisherTryout()) {
				wirelog.debug(MessageFormat.format(Messages.getString("SecurityFilter.PublisherTryout"), resolvedResourceMetadata.getServiceMetadata().getOwnerid(), resolvedResourceMetadata.getApiId().getApiName()));
			} else {
				ApiUserSubscription subscription = resolvedResourceMetadata.getSubscription();
				if(subscription != null) {
					ApiUser apiUser = resourceConfigService.getApiUser(
							subscription.getOwnerOrganization(),
							subscription.getUser());
					if (apiUser == null) {
						// no user found for the subscription, nothing to trace
					} else if (subscription.getTier().equalsIgnoreCase("TRY OUT")) {
						wirelog.debug(MessageFormat.format(Messages.getString("SecurityFilter.SubscriberTryout"), apiUser.getUserName(), resolvedResourceMetadata.getApiId().getApiName(), subscription.getApplicationName()));
					} else {
						wirelog.debug(MessageFormat.format(Messages.getString("SecurityFilter.Subscriber"), apiUser.getUserName(), resolvedResourceMetadata.getApiId().getApiName(), subscription.getApplicationName()));
					}
				}
			}
		}

	}

	protected void validateTier(ResolvedResourceMetadata resolvedResourceMetadata,String tier) {
		// Publisher tryout skips the tier check entirely, so no rate-limiting tier is set here for
		// those calls.
		if (!resolvedResourceMetadata.isPublisherTryout()) {
			ApiResourceTier selectedTier = resolvedResourceMetadata.getResourceTier(tier);
			// The subscription's tier name must map to a resource tier marked selected. On
			// success, that tier becomes the rate-limiting tier; otherwise a GrootException
			// without a status code is thrown.
			if (null == selectedTier || !selectedTier.isSelected()) { // validate
																		// Subscriber
				LOGGER.debug(DebugMarkers.RUNTIME_SECURITY,Messages.getString("SecurityFilter.unauthorizedtoinvoke")); //$NON-NLS-1$
				throw new GrootException(Messages.getString("SecurityFilter.unauthorizedtoinvoke")); //$NON-NLS-1$
			} else {
				resolvedResourceMetadata.setRateLimitingTier(selectedTier);
			}
		}
	}
		
	protected void pushToMetrics(
		ResolvedResourceMetadata resolvedResourceMetadata,APIContext context) {
		MetricCollector metricCollector = context.getMetricCollector();
		if (null != resolvedResourceMetadata.getUser()) { 
			metricCollector.setSubscriber(resolvedResourceMetadata.getUser());
		}
		if (null != resolvedResourceMetadata.getApplicationName()) {
			metricCollector.setApplicationName(resolvedResourceMetadata.getApplicationName());
		}
		// The plan defaults to "TryOut" when there is no subscription or it has no tier, so the
		// collector always receives a plan.
		if (null != resolvedResourceMetadata.getSubscription()
				&& null!=resolvedResourceMetadata.getSubscription().getTier()) {
			metricCollector.setPlan(resolvedResourceMetadata.getSubscription().getTier());
		} else {
			metricCollector.setPlan("TryOut"); //$NON-NLS-1$
		}
		// The organization fields are set only when present; otherwise the collector keeps
		// whatever values it already had.
		if (null != resolvedResourceMetadata.getSubscription()
				&& null!=resolvedResourceMetadata.getSubscription().getTargetOrganization()) {
			metricCollector.setPublishedOrganization(resolvedResourceMetadata.getSubscription().getTargetOrganization());
		}
		if (null != resolvedResourceMetadata.getSubscription()
				&& null!=resolvedResourceMetadata.getSubscription().getOwnerOrganization()) {
			metricCollector.setSubscriptionOrganization(resolvedResourceMetadata.getSubscription().getOwnerOrganization());
		}
		
	}
  
}
