/*
 * Unit tests of the installer's input validators, IP allow-list matching, the Jetty config port
 * editor and the SystemInfo reader of an installation's instances and deployment type. Tests that
 * change global state, System.out and the coldfusion.home property, restore it in finally blocks
 * so later tests see the original values. File-based tests work in a JUnit temp folder.
 */
package com.adobe.coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.Validators.AdminIpValidator;
import com.adobe.coldfusion.Validators.AvailablePortValidator;
import com.adobe.coldfusion.Validators.SerialNumberValidator;
import com.adobe.coldfusion.entman.JettyConfXmlHandler;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.utils.IPValidate;

import coldfusion.license.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's checks, and the library calls the server makes into the installer's classes.
 */
class InstallerChecksTest {
	@TempDir
	Path dir;

	@Test
	void serialNumberIsRefusedWithAWarning() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The validator reports the refusal on standard output, so it is captured here; autoflush
		// makes each println reach the buffer at once.
		System.setOut(new PrintStream(buffer, true));
		try {
			// A well-formed number is still refused, and the warning text must be printed.
			assertFalse(new SerialNumberValidator().isInputValid("1234-5678-9012-3456"));
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString().contains(Constants.INVALID_KEY_WARNING));
	}

	@Test
	void busyPortAndMalformedAddressesAreRejected() throws Exception {
		// The socket holds port 19503 on loopback while the validator probes it and is closed when
		// the block ends.
		try (ServerSocket busy = new ServerSocket(19503, 1, InetAddress.getLoopbackAddress())) {
			assertFalse(new AvailablePortValidator().isInputValid(19503));
		}
		// A range with no upper end makes the whole list invalid, though the first address alone
		// is fine.
		assertFalse(new AdminIpValidator().isInputValid("127.0.0.1,10.0.*.1-"));
		// A wildcard octet and a numeric range within one address are accepted together.
		assertTrue(new AdminIpValidator().isInputValid("127.0.0.1,10.0.*.1-50"));
	}

	@Test
	void systemInfoCountsTheInstancesBesideTheDefaultOne() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		// Three servers are listed: the default cfusion one, a local second instance and a remote
		// one; only inst2 is counted.
		Files.writeString(dir.resolve("config/instances.xml"), "<servers><server><name>cfusion</name><directory>/x/cfusion</directory></server>"
				+ "<server><name>inst2</name><directory>/x/inst2</directory></server>"
				+ "<server remote=\"true\"><name>far</name></server></servers>");
		Files.writeString(dir.resolve("licenseinfo.properties"), "DEPLOYMENT_TYPE=Staging\n");
		// setProperty returns the previous value, which the finally block restores, or clears the
		// property if there was none.
		String home = System.setProperty("coldfusion.home", dir.resolve("cfusion").toString());
		try {
			SystemInfo info = new SystemInfo();
			// Reads config/instances.xml and licenseinfo.properties under the given root.
			info.loadInstallation(dir.toString());
			assertEquals(1, info.getInstances().size());
			// Each instance is a pair whose left side is its name.
			assertEquals("inst2", info.getInstances().iterator().next().getLeft());
			assertTrue(SystemInfo.getHasInstances());
			assertEquals("Staging", info.getDeploymentType());
		} finally {
			if (home == null)
				System.clearProperty("coldfusion.home");
			else
				System.setProperty("coldfusion.home", home);
		}
	}

	@Test
	void jettyConfigPortIsChangedAndSaved() throws Exception {
		// The DOCTYPE line is included to check that saving keeps it.
		Path jetty = Files.writeString(dir.resolve("jetty.xml"), "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">\n"
				+ "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\"><Call name=\"addConnector\"><Arg>"
				+ "<New class=\"org.eclipse.jetty.server.ServerConnector\"><Set name=\"port\">8993</Set></New></Arg></Call></Configure>");
		JettyConfXmlHandler.getInstance(jetty.toFile()).updatePort("19505");
		JettyConfXmlHandler reread = JettyConfXmlHandler.getInstance(jetty.toFile());
		// A second handler on the same file must read back the port updatePort saved.
		assertEquals("19505", reread.getPortValue());
		assertEquals("http", reread.getProtocol());
		assertTrue(Files.readString(jetty).contains("-//Jetty//Configure//EN"));
	}

	@Test
	void jettyPortUpdateFailsWhenTheConfigIsGone() throws Exception {
		Path jetty = Files.writeString(dir.resolve("jetty.xml"), "<Configure><New class=\"org.eclipse.jetty.server.ServerConnector\">"
				+ "<Set name=\"port\">8993</Set></New></Configure>");
		JettyConfXmlHandler handler = JettyConfXmlHandler.getInstance(jetty.toFile());
		Files.delete(jetty);
		// The file was deleted after the handler loaded it, so updatePort must report the missing
		// file as JettyXMLException.
		assertThrows(JettyConfXmlHandler.JettyXMLException.class, () -> handler.updatePort("19505"));
	}

	@Test
	void ipv6RangeMatchesAHexadecimalGroup() {
		// With the hex flag set, the range 10-20 is read as hexadecimal, 16 to 32: 1a is 26 and
		// falls inside, while 2a is 42 and lies outside.
		assertTrue(IPValidate.matchIP("0:0:0:0:0:0:0:1a", "0:0:0:0:0:0:0:10-20", true));
		assertFalse(IPValidate.matchIP("0:0:0:0:0:0:0:2a", "0:0:0:0:0:0:0:10-20", true));
	}

	@Test
	void anAddressIsAllowedOnlyWhenTheListMatchesIt() {
		assertTrue(new IPValidate().isAllowedIP("10.0.3.7", "192.168.1.1,10.0.*.1-9"));
		assertFalse(new IPValidate().isAllowedIP("10.0.3.17", "192.168.1.1,10.0.*.1-9"));
	}
}
