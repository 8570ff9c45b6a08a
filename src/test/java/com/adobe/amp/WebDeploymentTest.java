/*
 * Starts a deployment service on free ports, with a config service taken from the singleton
 * repository. One test adds a servlet before start and calls it on the proxy port. The other binds
 * the server to localhost and checks that the machine's non-loopback IPv4 address is refused. Both
 * stop deployment and config in finally.
 */
package com.adobe.amp;

import static com.adobe.amp.TestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.DeploymentServiceProvider;
import com.adobe.amp.spi.web.ServletInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class WebDeploymentTest {

	/**
	 * The class is public and static with a no-argument constructor so the servlet container can
	 * create it. It reports its path info and whether the context attribute holds a
	 * ServiceRepository.
	 */
	public static class HelloServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			boolean repository = getServletContext().getAttribute("Groot_Repository") instanceof ServiceRepository;
			response.getWriter().print("hello " + request.getPathInfo() + " repository=" + repository);
		}
	}

	@Test
	void aServletAddedThroughTheServiceAnswersOnTheProxyPort() throws Exception {
		int proxyPort = freePort(18200);
		// The portal port is searched past the proxy port, which stays unbound until deployment
		// starts.
		int portalPort = freePort(proxyPort + 1);
		ServiceRepository repository = ServiceRepositoryImpl.getInstance();
		ConfigService config = new ConfigServiceProvider(repository).provide();
		config.start();
		config.getCoreConfig().setProxyHttpPortPort(proxyPort);
		config.getCoreConfig().setPortalHttpPort(portalPort);
		DeploymentService deployment = new DeploymentServiceProvider(repository).provide();
		deployment.addServlet(new ServletInfo.Builder(HelloServlet.class).name("hello").mapping("/hello/*").setAppName("runtime").build());
		deployment.start();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + proxyPort + "/hello/there").openConnection();
			assertEquals(200, connection.getResponseCode());
			try (InputStream in = connection.getInputStream()) {
				assertEquals("hello /there repository=true", new String(in.readAllBytes()));
			}
		} finally {
			deployment.stop();
			config.stop();
		}
	}

	@Test
	void aServerBoundToLocalhostIsNotReachedOverTheNetwork() throws Exception {
		InetAddress network = null;
		// Keeps the last non-loopback IPv4 address found on any interface. assumeTrue skips the
		// test when there is none.
		for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(face.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					network = address;
				}
			}
		}
		assumeTrue(network != null);
		int proxyPort = freePort(18200);
		ServiceRepository repository = ServiceRepositoryImpl.getInstance();
		ConfigService config = new ConfigServiceProvider(repository).provide();
		config.start();
		// The old host is saved here and put back in finally.
		String host = config.getCoreConfig().getHost();
		config.getCoreConfig().setHost("localhost");
		config.getCoreConfig().setProxyHttpPortPort(proxyPort);
		config.getCoreConfig().setPortalHttpPort(freePort(proxyPort + 1));
		DeploymentService deployment = new DeploymentServiceProvider(repository).provide();
		deployment.start();
		try {
			// Connecting over loopback must succeed, while the same port on the network address
			// must refuse the connection.
			new Socket("127.0.0.1", proxyPort).close();
			InetAddress address = network;
			assertThrows(ConnectException.class, () -> new Socket(address, proxyPort).close());
		} finally {
			deployment.stop();
			config.getCoreConfig().setHost(host);
			config.stop();
		}
	}
}
