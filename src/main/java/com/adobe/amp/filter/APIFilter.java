package com.adobe.amp.filter;

import com.adobe.amp.exception.GrootException;
import com.adobe.amp.spi.api.APIContext;

/**
 * One step of the chain GrootServlet builds for every API call. Each filter holds the next one
 * and decides whether to call it.
 */
public interface APIFilter {

	void invoke(APIContext context) throws GrootException;
}
