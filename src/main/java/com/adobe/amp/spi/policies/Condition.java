package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.APIContext;

/**
 * Decides whether a conditional policy applies to a call.
 */
public interface Condition {

	boolean test(APIContext context);
}
