/*
 * A thread that listens on a loopback socket at the configured shutdown port for a command string.
 * Input that exactly matches the configured shutdown message stops the GrootServer and, unless the
 * server runs in-VM, exits the JVM after a one-second pause; any other input is logged and
 * listening continues. stopShutdownListner, called from another thread, ends the loop by setting a
 * flag and closing the socket so the blocked accept fails. The volatile fields are shared between
 * these two threads.
 */
package com.adobe.amp;

import com.adobe.amp.spi.web.CoreConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.AccessControlException;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownListner extends Thread {
    private GrootServer server;
    /**
     * Set by stopShutdownListner and checked on each loop pass and after an accept failure, to
     * tell a deliberate close apart from an error.
     */
    private volatile boolean stopWait = false;
    /**
     * Non-null only while run is inside its loop; stopShutdownListner uses it to interrupt and
     * join this thread.
     */
    private volatile Thread waitThread = null;
    private volatile ServerSocket waitSocket = null;
    /**
     * Created lazily, and only when the shutdown message is longer than 1024 characters.
     */
    private Random random = null;
    private static final Logger LOGGER = LogManager.getLogger(ShutdownListner.class.getName());


    /**
     * Constructor
     */
    public ShutdownListner(GrootServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        // The configuration is read when the thread starts, so the service repository must be
        // ready by then.
        CoreConfig coreConfig = server.serviceRepository.getConfigService().getCoreConfig();
        int port = coreConfig.getShutdownPort();
        String address = "localhost";
        String shutdown = coreConfig.getShutdownMessage();

        boolean stopServer = false;
        ServerSocket serverSocket;
        try {
            // A backlog of 1 bound to localhost accepts only local connections. If binding fails,
            // for example because the port is in use, the thread prints the error and ends without
            // listening.
            waitSocket = new ServerSocket(port, 1,
                    InetAddress.getByName(address));
        } catch (IOException e) {
            System.out.println("ShutDownListner.run: create[" + address + ":" + port + "]: " + e.getMessage());
            return;
        }

        try {
            waitThread = Thread.currentThread();

            while (!stopWait) {
                // A local copy is taken because stopShutdownListner may set waitSocket to null at
                // any time.
                serverSocket = waitSocket;
                if (serverSocket == null) {
                    break;
                }

                // Wait for the next connection
                Socket socket = null;
                InputStream stream = null;
                StringBuilder command = new StringBuilder();
                try {

                    long acceptStart = System.currentTimeMillis();
                    try {
                        socket = serverSocket.accept();
                        // A read that blocks longer than 10 seconds throws an IOException inside
                        // the read loop, which is then treated as end of input.
                        socket.setSoTimeout(10000);
                        stream = socket.getInputStream();
                    } catch (SocketTimeoutException ste) {
                        continue;
                    } catch (AccessControlException ace) {
                        System.out.println("ShutDownListner.accept security exception: "
                                + ace.getMessage());
                        continue;
                    } catch (IOException e) {
                        if (stopWait) {
                            break;
                        }
                        System.out.println("ShutDownListner.run: accept: " + e.getMessage());
                        break;
                    }

                    // Read a set of characters from the socket
                    int expected = 1024; // Cut off to avoid DoS attack
                    // Raises the limit until it is at least the message length. Because nextInt()
                    // % 1024 lies in -1023..1023, a single pass can lower it, and the loop repeats
                    // until the limit is large enough. For a 1500-character message, the limit
                    // starts at 1024 and grows until it reaches at least 1500.
                    while (expected < shutdown.length()) {
                        if (random == null) {
                            random = new Random();
                        }
                        expected += (random.nextInt() % 1024);
                    }
                    while (expected > 0) {
                        int ch = -1;
                        try {
                            ch = stream.read();
                        } catch (IOException e) {
                            System.out.println("ShutDownListner.run: read: " + e.getMessage());
                            ch = -1;
                        }
                        // Control character or EOF (-1) terminates loop
                        if (ch < 32) {
                            break;
                        }
                        // A newline ends the command, so sending "SHUTDOWN\n" yields "SHUTDOWN".
                        command.append((char) ch);
                        expected--;
                    }
                } finally {
                    // Close the socket now that we are done with it
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        // Ignore
                    }
                }

                // Exact, case-sensitive comparison, so a truncated or over-long command never
                // matches.
                boolean match = command.toString().equals(shutdown);
                if (match) {
                    LOGGER.debug("ShutDownListner.run: Received SHUTDOWN Command");
                    stopServer = true;
                    break;
                } else {
                    LOGGER.error("ShutDownListner.run: Invalid command '" + command.toString() + "' received");
                }


            }
        } finally {
            // Clears the shared fields so that a later stopShutdownListner call finds nothing to
            // close or interrupt.
            serverSocket = waitSocket;
            waitThread = null;
            waitSocket = null;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        // If shutdown command was received
        if (stopServer) {
            try {
                // Failures while stopping are ignored so that the exit below still happens.
                server.stop();
            } catch (Exception e) {
                // Ignore
            } finally {
                // When the server runs in-VM, it is only stopped and the JVM stays up.
                if (!GrootServer.isInVM()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // ignore
                    }
                    System.exit(0);
                }
            }
        }
    }

    public void stopShutdownListner() {
        // The flag is set first so that the accept failure caused by the close below is read as a
        // deliberate stop.
        stopWait = true;
        Thread t = waitThread;
        if (null != t) {
            ServerSocket s = waitSocket;
            if (s != null) {
                // Set to null before closing so that the finally block in run finds no socket and
                // does not close it a second time.
                waitSocket = null;
                try {
                    s.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            t.interrupt();
            try {
                // Waits at most one second for the listener to finish.
                t.join(1000);
            } catch (InterruptedException e) {
                // Ignore for now
            }
        }
    }
}
