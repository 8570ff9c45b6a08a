package com.adobe.amp.runtime.throttle;

/**
 * Numbers the fixed windows of a rate-limit time unit (1 = second, 2 = minute, 3 = hour), so that
 * all calls in the same window share a counter.
 */
public class TimeBasedKey {

	private static final long[] WINDOW_MILLIS = { 1, 1000, 60 * 1000, 60 * 60 * 1000 };

	private TimeBasedKey() {
	}

	public static long getTimeKey(int timeUnit, long millis) {
		return millis / WINDOW_MILLIS[timeUnit];
	}
}
