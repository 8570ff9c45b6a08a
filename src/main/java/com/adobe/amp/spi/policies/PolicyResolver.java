package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.APIContext;

/**
 * Finds the policies that apply to a call in its current flow.
 */
public interface PolicyResolver {

	PolicyChain resolve(APIContext context);
}
