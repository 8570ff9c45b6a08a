/*
 * Stand-in for the application server itself, whose launcher the server bootstrap loads by this
 * name from the instance's jars; the server is a host program that can't be had. The build packs
 * this class alone as cfusion/lib/cfusion-req.jar of the stub tree (stubs/appserver), outside the
 * class path. It reads runtime/conf/server.xml of the instance: it serves on the Connector port,
 * answering each request with a line that names the instance, and it stops when the Server
 * element's shutdown command reaches the Server port from this machine.
 */
package com.adobe.coldfusion.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class Launcher {
    private String home;
    private int port;
    private int shutdownPort;
    private String shutdownCommand;

    public void setColdFusionHome(String home) throws Exception {
        this.home = home;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element server = factory.newDocumentBuilder().parse(new File(home, "runtime/conf/server.xml")).getDocumentElement();
        port = Integer.parseInt(((Element) server.getElementsByTagName("Connector").item(0)).getAttribute("port"));
        shutdownPort = Integer.parseInt(server.getAttribute("port"));
        shutdownCommand = server.getAttribute("shutdown");
    }

    /**
     * Serves until the shutdown command arrives, then ends the process.
     */
    public void run() throws Exception {
        start().join();
    }

    public void stopServer() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), shutdownPort)) {
            socket.getOutputStream().write((shutdownCommand + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("The server is not running.");
            return;
        }
        for (int i = 0; i < 300 && isRunning(); i++) {
            Thread.sleep(100);
        }
        System.out.println(isRunning() ? "The server did not stop." : "The server is stopped.");
    }

    /**
     * Stops the running server and serves from this process instead.
     */
    public void restartServer() throws Exception {
        stopServer();
        start();
    }

    public void serverStatus() {
        System.out.println(isRunning() ? "The server is running on port " + port + "." : "The server is not running.");
    }

    private Thread start() throws IOException {
        ServerSocket connector = new ServerSocket(port);
        ServerSocket shutdown = new ServerSocket(shutdownPort, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = connector.accept()) {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (request == null)
                        continue; // a probe of the port, such as the status check
                    System.out.println(request);
                    byte[] body = ("The server of " + home + " is running.\n").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                } catch (IOException e) {
                    System.err.println(e);
                }
            }
        }, "connector").start();
        Thread shutdownListener = new Thread(() -> {
            while (true) {
                try (Socket socket = shutdown.accept()) {
                    String command = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (shutdownCommand.equals(command)) {
                        System.out.println("The server is stopping.");
                        System.exit(0);
                    }
                } catch (IOException e) {
                    System.err.println(e);
                }
            }
        }, "shutdown");
        shutdownListener.start();
        System.out.println("The server of " + home + " is running on port " + port + ".");
        return shutdownListener;
    }

    private boolean isRunning() {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
