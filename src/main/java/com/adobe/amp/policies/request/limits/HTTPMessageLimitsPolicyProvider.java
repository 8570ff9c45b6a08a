/*
 * Registers the HTTP message limits policy type and builds a fresh policy from each stored policy
 * data it is given.
 */
package com.adobe.amp.policies.request.limits;

import com.adobe.amp.spi.policies.Policy;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyLevel;
import com.adobe.amp.spi.policies.PolicyMetadata;
import com.adobe.amp.spi.policies.PolicyProvider;

import java.util.EnumSet;

/**
 * Offers the HTTP message limits policies.
 */
public class HTTPMessageLimitsPolicyProvider implements PolicyProvider {

	/**
	 * All levels are allowed, so this policy can be attached wherever policies are referenced.
	 */
	public static final PolicyMetadata policyMetadata = new PolicyMetadata("HTTPMessageLimits", "HTTP message limits",
			"Limits the body size, header count, header size and parameter count of requests and responses.",
			EnumSet.allOf(PolicyLevel.class));

	@Override
	public PolicyMetadata getMetadata() {
		return policyMetadata;
	}

	@Override
	public Policy createPolicy(PolicyData policyData) {
		return new HTTPMessageLimitsPolicy(policyData);
	}
}
