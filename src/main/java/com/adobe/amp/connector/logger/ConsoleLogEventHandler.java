/*
 * Prints each event to the console, sending type 1, the type logError uses, to stderr and every
 * other type to stdout.
 */
package com.adobe.amp.connector.logger;

import java.io.PrintStream;

public class ConsoleLogEventHandler extends LogEventHandler {

	public void init() throws Exception {
		// Replays and empties any events that were buffered before this handler was set up.
		clearBuffer();
	}

	public boolean logEvent(LogEvent event) {
		PrintStream out = System.out;
		switch (event.getType()) {
		// errors go to stderr
		case 1:
			out = System.err;
			break;
		default:
			break;
		}
		synchronized (this) {
			out.println(event.getFormattedMessage(getFormat()));
		}
		return true;
	}

}
