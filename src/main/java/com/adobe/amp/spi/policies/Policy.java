package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.APIContext;

/**
 * A configured policy that checks calls in the request or response flow.
 */
public interface Policy {

	PolicyResult apply(APIContext context);

	PolicyMetadata getMetadata();

	/**
	 * The configuration the policy was built from, as it is stored.
	 */
	PolicyData getPolicyData();
}
