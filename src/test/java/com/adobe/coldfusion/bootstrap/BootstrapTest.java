/*
 * Starts the bootstrap as a child JVM with coldfusion.home pointing at a copied instance, whose
 * server.xml is moved to ports 19601 and 19602. The tests drive start, status and stop as separate
 * processes and watch the HTTP port and the console log. A server still running after a test is
 * killed in stopServer. Two tests check the rotation of the console log when it is larger than the
 * size set in neo-logging.xml.
 */
package com.adobe.coldfusion.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adobe.coldfusion.ControllerTest;

/**
 * Runs the bootstrap as its own process on a copy of the stub tree, whose instance holds the
 * server launcher stand-in the build packs into cfusion/lib/cfusion-req.jar.
 */
class BootstrapTest {
	@TempDir
	Path dir;
	Path home;
	Process server;

	@BeforeEach
	void copyTree() throws IOException {
		// Replacing both ports moves the server off the ports another running instance may hold;
		// 19601 is the one the tests connect to.
		home = ControllerTest.copy(Paths.get("stubs/appserver"), dir.resolve("appserver")).resolve("cfusion");
		Path serverXml = home.resolve("runtime/conf/server.xml");
		Files.writeString(serverXml, Files.readString(serverXml).replace("8500", "19601").replace("8007", "19602"));
	}

	@AfterEach
	void stopServer() {
		// Forcible kill, so a failed assertion leaves no server holding the port for the next
		// test.
		if (server != null)
			server.destroyForcibly();
	}

	@Test
	void withoutAcceptedLicenseAgreementNothingStarts() throws Exception {
		Process start = bootstrap("start");
		// With no license file the bootstrap prints the refusal, still exits with 0, and nothing
		// listens on the port.
		assertTrue(output(start).contains("license agreement has not been accepted"));
		assertEquals(0, start.waitFor());
		assertFalse(listening());
	}

	@Test
	void startServesRefusesASecondStartRotatesTheLogAndStops() throws Exception {
		acceptLicenseWithLogSize("1");
		Path logs = home.resolve("logs");
		// A 2 MB console log with two backups already present, against a 1 MB limit, makes the
		// start rotate once.
		Files.write(logs.resolve("coldfusion-out.log"), new byte[2 * 1048576]);
		Files.writeString(logs.resolve("coldfusion-out.1.log"), "one");
		Files.writeString(logs.resolve("coldfusion-out.2.log"), "two");

		server = bootstrap("start");
		assertTrue(await(this::listening));
		assertTrue(output(bootstrap("status")).contains("The server is running on port 19601."));
		Process second = bootstrap("start");
		assertTrue(output(second).contains("Some other server/application is using the port 19601"));
		// The second start finds port 19601 in use and exits with code 2, leaving the first server
		// running.
		assertEquals(2, second.waitFor());

		assertTrue(new String(new URL("http://127.0.0.1:19601/index.cfm").openStream().readAllBytes(), StandardCharsets.UTF_8).contains("is running"));
		// The request line reaches the log after the response, so the test polls for it.
		assertTrue(await(() -> read(logs.resolve("coldfusion-out.log")).contains("GET /index.cfm")));
		// Each file moved one step: the 2 MB log became .1, the old .1 ("one") became .2, and the
		// old .2 was dropped because only two backups are kept, so no .3 exists.
		assertEquals(2 * 1048576, Files.size(logs.resolve("coldfusion-out.1.log")));
		assertEquals("one", read(logs.resolve("coldfusion-out.2.log")));
		assertFalse(Files.exists(logs.resolve("coldfusion-out.3.log")));

		assertTrue(output(bootstrap("stop")).contains("The server is stopped."));
		// stop only asks the server to end; waiting on the process confirms it exited within 30
		// seconds.
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertFalse(listening());
	}

	@Test
	void aFractionalLogSizeIsScaledBeforeItIsCut() throws Exception {
		acceptLicenseWithLogSize("1.5");
		Path logs = home.resolve("logs");
		// 1.5 MB scales to 1.5 × 1048576 = 1572864 bytes, so this 1048577-byte log is under the
		// limit and is not rotated; cutting 1.5 to 1 first would give 1048576 and rotate it.
		Files.write(logs.resolve("coldfusion-out.log"), new byte[1048576 + 1]);

		server = bootstrap("start");
		assertTrue(await(this::listening));
		new URL("http://127.0.0.1:19601/index.cfm").openStream().readAllBytes();
		assertTrue(await(() -> read(logs.resolve("coldfusion-out.log")).contains("GET /index.cfm")));
		assertFalse(Files.exists(logs.resolve("coldfusion-out.1.log")));

		assertTrue(output(bootstrap("stop")).contains("The server is stopped."));
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
	}

	/** The license agreement accepted, and a console log of the given megabytes kept in two backups. */
	private void acceptLicenseWithLogSize(String megabytes) throws IOException {
		// Overwrites the tree's license file with just the acceptance flag.
		Files.writeString(home.resolve("lib/licenseinfo.properties"), "EULA_ACCEPTED=true\n");
		Files.writeString(home.resolve("lib/neo-logging.xml"), "<struct><var name=\"maxOutLogSize\"><number>" + megabytes + "</number></var>"
				+ "<var name=\"maxOutFileBackup\"><number>2</number></var></struct>");
	}

	private Process bootstrap(String action) throws IOException {
		// Standard error is merged into standard output, so output() sees every message in one
		// stream.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dcoldfusion.home=" + home, Bootstrap.class.getName(), action).redirectErrorStream(true).start();
	}

	private static String output(Process process) throws IOException {
		// readAllBytes waits until the process closes its output, so it is used only on the
		// short-lived start, status and stop commands, never on the running server.
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			// A log not yet written reads as empty, so await keeps polling instead of failing.
			return "";
		}
	}

	private boolean listening() {
		// Connecting succeeds only while something accepts on the port.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 19601)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms up to 300 times, about 30 seconds, then checks once more, so a
		// condition that turns true during the last sleep still passes.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
