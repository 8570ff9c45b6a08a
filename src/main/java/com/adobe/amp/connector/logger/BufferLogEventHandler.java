/*
 * Holds events in one static list shared by every instance until another handler drains them
 * through getEvents, which hands over the whole list and starts a fresh one.
 */
package com.adobe.amp.connector.logger;

import java.util.ArrayList;

public class BufferLogEventHandler extends LogEventHandler {

	private static ArrayList events = new ArrayList(100);

	private static boolean haveEvents = false;

	private static Object eventsLock = new Object();

	public boolean logEvent(LogEvent event) {
		synchronized (eventsLock) {
			haveEvents = true;
			events.add(event);
		}
		// Returning true lets LoggerService pass the event on to later handlers.
		return true;
	}

	public static ArrayList getEvents() {
		if (!haveEvents) {
			return null;
		}
		ArrayList curEvents = null;
		synchronized (eventsLock) {
			curEvents = events;
			events = new ArrayList();
			haveEvents = false;
		}
		return curEvents;

	}

}
