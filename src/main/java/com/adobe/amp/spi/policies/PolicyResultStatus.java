package com.adobe.amp.spi.policies;

/**
 * NEXT: the policy passed; SKIP: it did not apply; FAIL: the call is refused.
 */
public enum PolicyResultStatus {
	NEXT, SKIP, FAIL
}
