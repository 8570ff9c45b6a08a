package com.adobe.amp.spi.policies;

/**
 * Where a policy can be attached: to a whole API or to one of its operations.
 */
public enum PolicyLevel {
	API, OPERATION
}
