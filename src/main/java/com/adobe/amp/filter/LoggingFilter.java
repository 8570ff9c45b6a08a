package com.adobe.amp.filter;

import com.adobe.amp.exception.GrootException;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.log.DebugMarkers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The outermost filter: starts the call's clock and logs each call with the node that served it,
 * its status and its time.
 */
public class LoggingFilter implements APIFilter {

	private static final Logger LOGGER = LogManager.getLogger();
	private APIFilter next;
	private String nodeName;

	public LoggingFilter(APIFilter next, String nodeName) {
		this.next = next;
		this.nodeName = nodeName;
	}

	@Override
	public void invoke(APIContext context) throws GrootException {
		context.setStartTime(System.nanoTime());
		try {
			next.invoke(context);
		} finally {
			LOGGER.debug(DebugMarkers.RUNTIME, Messages.getString("LoggingFilter.call"), nodeName,
					context.getRequest().getMethod(), context.getRequest().getRequestURI(), context.getResponse().getStatus(),
					(System.nanoTime() - context.getStartTime()) / 1000000);
		}
	}
}
