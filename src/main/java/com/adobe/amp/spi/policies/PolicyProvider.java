package com.adobe.amp.spi.policies;

/**
 * Offers one policy category and builds its policies from their stored configuration. Providers
 * are found with ServiceLoader.
 */
public interface PolicyProvider {

	PolicyMetadata getMetadata();

	Policy createPolicy(PolicyData policyData);
}
