package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.APIRequest;

/**
 * A policy that can check a request outside the gateway flow, throwing on the first breach.
 */
public interface ValidatingPolicy {

	void test(APIRequest request) throws PolicyException;
}
