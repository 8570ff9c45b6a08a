package com.adobe.amp.connector.util;

/**
 * Installer trace, switched on with -Dtrace.ci=true; messages go to stderr.
 */
public final class Trace {

	public static boolean ci = Boolean.getBoolean("trace.ci");

	private Trace() {
	}

	public static void trace(String msg) {
		System.err.println("[ci] " + msg);
	}
}
