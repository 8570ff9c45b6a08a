/*
 * Runs as its own thread: run binds a loopback port, accepts connections one at a time and reads
 * one ASCII line from each; the line SHUTDOWN ends the loop and triggers the stop action.
 * stopShutdownListner, called from another thread, sets a flag and closes the server socket,
 * ending the wait without running the action.
 */
package com.adobe.pms.shutdown;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Waits on a localhost port for the line SHUTDOWN, then runs the stop action.
 */
public class ShutdownListener extends Thread {
	private static final String SHUTDOWN = "SHUTDOWN";
	private static final Logger LOG = LogManager.getLogger(ShutdownListener.class);
	private final int port;
	private final Runnable stopAction;
	private volatile ServerSocket waitSocket;
	private volatile boolean stopWait;

	public ShutdownListener(int port, Runnable stopAction) {
		super("pms-shutdown-listener");
		this.port = port;
		this.stopAction = stopAction;
	}

	@Override
	public void run() {
		try (ServerSocket serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			waitSocket = serverSocket;
			while (!stopWait) {
				try (Socket socket = serverSocket.accept()) {
					// Ten seconds for the line, so a silent client cannot hold up the listener;
					// the timeout surfaces as an IOException and the loop waits for the next
					// connection.
					socket.setSoTimeout(10000);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					if (SHUTDOWN.equals(reader.readLine())) {
						break;
					}
				} catch (IOException e) {
					if (!stopWait) {
						LOG.debug("shutdown listener: " + e.getMessage());
					}
				}
			}
		} catch (IOException e) {
			LOG.error("shutdown listener cannot listen on port " + port, e);
			return;
		}
		if (!stopWait) {
			stopAction.run();
		}
	}

	public void stopShutdownListner() {
		stopWait = true;
		ServerSocket socket = waitSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
