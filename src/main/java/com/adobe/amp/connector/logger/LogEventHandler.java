/*
 * Base for handlers: log first replays events held by BufferLogEventHandler, then hands the new
 * event to the subclass's logEvent.
 */
package com.adobe.amp.connector.logger;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class LogEventHandler implements LogEventHandlerMBean {

	public LogEventHandler() {
	}

	private String format;

	public boolean log(LogEvent event) {
		drainBuffer(event);
		return logEvent(event);
	}

	public void clearBuffer() {
		drainBuffer(null);
	}

	private void drainBuffer(LogEvent current) {
		// The buffer handler itself skips this, or it would empty its own store. Example: with e1
		// and e2 buffered and the buffer handler ahead of this one, the buffer adds e3 first, so
		// this drain sees e1, e2, e3, writes e1 and e2, and skips e3 by identity; log then writes
		// e3 once. Draining empties the store, so only the first handler to drain gets the replay.
		if (!(this instanceof BufferLogEventHandler)) {
			ArrayList events = BufferLogEventHandler.getEvents();
			if (events != null) {
				Iterator i = events.iterator();
				while (i.hasNext()) {
					LogEvent event = (LogEvent) i.next();
					if (event != current) {
						logEvent(event);
					}
				}
			}
		}

	}

	public abstract boolean logEvent(LogEvent event);

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public void flush() {
	}
}
