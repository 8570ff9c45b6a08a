package com.adobe.amp;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;

/**
 * What the gateway tests share: free ports, and stand-ins for the services a test leaves out.
 */
final class TestSupport {

	private TestSupport() {
	}

	/** The first port from the given one that nothing listens on. */
	static int freePort(int from) {
		for (int port = from; port < 65536; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException e) {
				// taken
			}
		}
		throw new IllegalStateException("no free port");
	}

	/** Answers every call with the given value where the call's type takes it, else null. */
	@SuppressWarnings("unchecked")
	static <T> T standIn(Class<T> type, Object answer) {
		return (T) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType().isInstance(answer) ? answer : null);
	}
}
