/*
 * Runs the installer jar as a child process against a throwaway Apache httpd tree under a
 * temporary directory, with an Undertow AJP back end that answers every request with "gateway "
 * plus the request path. setUp builds the installer home, an apache2.conf, a site file and an
 * apachectl wrapper, then starts the back end and httpd, and tearDown stops both and deletes the
 * tree. The numbered tests form one lifecycle: install, refresh, list, upgrade, GUI remove and
 * add, remove, uninstall. Each relies on what the one before left in the Apache files and in
 * wsconfig.properties, and installedEntry carries the properties text from the first test to the
 * fifth.
 */
package com.adobe.amp.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.undertow.Undertow;

/**
 * The connector installer as it is run, java -jar wsconfig.jar, against Debian's Apache httpd under a
 * test server root, with the shipped gateway config.xml, its proxy's AJP port on a small Undertow back end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectorInstallerIT {

	/**
	 * Fixed ports: httpd listens on HTTP_PORT, and AJP_PORT serves as both the Undertow listener
	 * and the proxy port written into config.xml and the cluster nodes.
	 */
	private static final int HTTP_PORT = 20080;
	private static final int AJP_PORT = 20009;
	private static final String SITE = "test.local";

	/**
	 * Shared by every test; home is <temp>/home and apache is <temp>/apache, siblings under the
	 * same temporary root.
	 */
	private static Path home, apache, conf, vhostConf, apachectl, props;
	private static Undertow backend;
	/**
	 * The wsconfig.properties text after the first install, compared later with what the GUI
	 * records.
	 */
	private static String installedEntry;

	@BeforeAll
	static void setUp() throws Exception {
		// Resolves any symbolic links in the temporary path, so the paths passed to the installer
		// and those compared in the assertions take one form.
		Path root = Files.createTempDirectory("wsconfig").toRealPath();
		// createDirectories returns home/lib, so getParent yields the home directory itself.
		home = Files.createDirectories(root.resolve("home/lib")).getParent();
		// Relative source paths like this one assume the working directory is the project root.
		Files.copy(Paths.get("target/wsconfig.jar"), home.resolve("lib/wsconfig.jar"));
		// Only the location is set here; the file is written by the installer on install.
		props = home.resolve("lib/connectors/wsconfig.properties");
		Files.createDirectories(home.resolve("conf"));
		// Turns on the shipped proxy's AJP port at AJP_PORT; if the shipped text does not match
		// exactly, replace changes nothing and the port stays disabled.
		Files.writeString(home.resolve("conf/config.xml"), Files.readString(Paths.get("home/conf/config.xml"))
				.replace("<ajp-port enabled=\"false\">9010<", "<ajp-port enabled=\"true\">" + AJP_PORT + "<"));

		apache = Files.createDirectories(root.resolve("apache/sites-enabled")).getParent();
		Files.createDirectories(apache.resolve("run"));
		conf = apache.resolve("apache2.conf");
		// When the tests run as root, httpd gets User and Group lines; otherwise that slot is an
		// empty line.
		boolean root0 = "root".equals(System.getProperty("user.name"));
		// PidFile and ErrorLog are relative to ServerRoot, so they land under the test tree; the
		// VirtualHost for inner.local sits in apache2.conf itself, while the test site comes in
		// through IncludeOptional.
		Files.writeString(conf, String.join("\n", "ServerRoot \"" + apache + "\"", "PidFile run/httpd.pid",
				"Listen 127.0.0.1:" + HTTP_PORT, "ServerName localhost", "ErrorLog error.log",
				root0 ? "User nobody\nGroup nogroup" : "",
				"LoadModule mpm_event_module /usr/lib/apache2/modules/mod_mpm_event.so",
				"LoadModule authz_core_module /usr/lib/apache2/modules/mod_authz_core.so",
				"LoadModule jk_reload_module " + Paths.get("target/apache/.libs/mod_jk_reload.so").toAbsolutePath(),
				"IncludeOptional sites-enabled/*.conf", "<VirtualHost *:" + HTTP_PORT + ">", "    ServerName inner.local",
				"</VirtualHost>", ""));
		vhostConf = apache.resolve("sites-enabled/test.conf");
		Files.writeString(vhostConf, "<VirtualHost *:" + HTTP_PORT + ">\n    ServerName " + SITE + "\n</VirtualHost>\n");
		apachectl = root.resolve("apachectl");
		// Wraps apache2 with -f so that start, stop and restart requests from the installer act on
		// this configuration only.
		Files.writeString(apachectl, "#!/bin/sh\nexec /usr/sbin/apache2 -f " + conf + " -k \"$1\"\n");
		apachectl.toFile().setExecutable(true);

		// Echoing the path lets get() tell a proxied answer from an httpd error page.
		backend = Undertow.builder().addAjpListener(AJP_PORT, "127.0.0.1")
				.setHandler(exchange -> exchange.getResponseSender().send("gateway " + exchange.getRequestPath())).build();
		backend.start();
		// httpd must start cleanly before any test; exit code 0 is required.
		assertEquals(0, run(apachectl.toString(), "start").code);
	}

	@AfterAll
	static void tearDown() throws Exception {
		run(apachectl.toString(), "stop");
		backend.stop();
		// Walks the whole temporary root; reverse order visits children before their parent
		// directory, so each directory is empty when deleted.
		try (Stream<Path> files = Files.walk(home.getParent())) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	@Test
	@Order(1)
	void installJoinsTheVirtualHostToTheAjpBackEnd() throws Exception {
		Result r = wsconfig("-ws", "Apache", "-dir", apache.toString(), "-vhost", SITE, "-script", apachectl.toString());
		assertEquals(0, r.code, r.out);
		// apache2 -t checks that the edited configuration still parses.
		assertEquals(0, run("/usr/sbin/apache2", "-f", conf.toString(), "-t").code);
		// The site's VirtualHost must now include the per-vhost file under the installer's
		// connectors/1 directory.
		assertTrue(Files.readString(vhostConf).contains("connectors/1/mod_jk_vhost.conf"));
		assertEquals("gateway /api/hello", get("/api/hello"));
		// Kept for the GUI test, which expects the same entry after removing and adding the site.
		installedEntry = Files.readString(props);
	}

	@Test
	@Order(2)
	void refreshAddsTheNodesOfTheGatewayCluster() throws Exception {
		Path cluster = home.resolve("conf/cluster.xml");
		// Two nodes, both pointing at the Undertow back end, so refresh should list both as
		// balance workers.
		Files.writeString(cluster, "<cluster><nodes>" + node("node1") + node("node2") + "</nodes><context/></cluster>");
		try {
			Result r = wsconfig("-refresh");
			assertEquals(0, r.code, r.out);
		} finally {
			// Deleted in finally so later tests run without a cluster file, even when this one
			// fails.
			Files.delete(cluster);
		}
		assertTrue(Files.readString(apache.resolve("workers.properties")).contains("balance_workers=node1,node2"));
	}

	@Test
	@Order(3)
	void listShowsTheSite() throws Exception {
		Result r = wsconfig("-list");
		assertEquals(0, r.code, r.out);
		// The list line has the form "Apache : <apache dir> (<site>)".
		assertTrue(r.out.contains("Apache : " + apache + " (" + SITE + ")"), r.out);
	}

	@Test
	@Order(4)
	void upgradeExtractsTheModuleAgain() throws Exception {
		Path module = home.resolve("lib/connectors/1/mod_jk.so");
		// Setting the time to the epoch makes any later time prove the module was written again.
		Files.setLastModifiedTime(module, FileTime.fromMillis(0));
		Result r = wsconfig("-upgrade");
		assertEquals(0, r.code, r.out);
		assertTrue(Files.getLastModifiedTime(module).toMillis() > 0);
		// The extracted module must match the system's mod_jk.so byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("/usr/lib/apache2/modules/mod_jk.so")), Files.readAllBytes(module));
		// A request must still reach the back end after the upgrade's restart.
		assertEquals("gateway /api/again", get("/api/again"));
	}

	/**
	 * The frame lists the site and removes it; the add dialog installs it again, recording the same
	 * entry as the command line did.
	 */
	@Test
	@Order(5)
	void guiListsRemovesAndAddsAsTheCommandLine() throws Exception {
		// xvfb-run provides a virtual X display; the classpath puts the installed jar before the
		// test classes that hold the driver.
		Result r = run("xvfb-run", "-a", "java", "-cp", home.resolve("lib/wsconfig.jar") + File.pathSeparator + "target/test-classes",
				"com.adobe.amp.connector.connectorinstaller.gui.ConfigFrameDriver", apache.toString(), SITE, apachectl.toString());
		assertEquals(0, r.code, r.out);
		// Compares all lines but the first of the properties text written by the command line and
		// by the GUI.
		assertEquals(installedEntry.lines().skip(1).toList(), Files.readString(props).lines().skip(1).toList());
	}

	@Test
	@Order(6)
	void removeTakesTheIncludesOut() throws Exception {
		Result r = wsconfig("-ws", "Apache", "-dir", apache.toString(), "-vhost", SITE, "-remove");
		assertEquals(0, r.code, r.out);
		assertFalse(Files.readString(vhostConf).contains("mod_jk_vhost.conf"));
		// Removing the only site also drops the global mod_jk.conf include from apache2.conf.
		assertFalse(Files.readString(conf).contains("mod_jk.conf"));
		assertFalse(Files.readString(props).contains("Apache"));
		assertEquals(0, run("/usr/sbin/apache2", "-f", conf.toString(), "-t").code);
	}

	@Test
	@Order(7)
	void uninstallRemovesEveryEntry() throws Exception {
		// Installs three entries: the test site, the inner.local host defined in apache2.conf, and
		// the main server; -norestart leaves httpd running as it is, and the global include must
		// be present after each one.
		for (String site : new String[] { SITE, "inner.local", "Main Server" }) {
			Result r = wsconfig("-ws", "Apache", "-dir", apache.toString(), "-vhost", site, "-norestart");
			assertEquals(0, r.code, r.out);
			assertTrue(Files.readString(conf).contains("Include \"" + apache.resolve("mod_jk.conf") + "\""), site);
		}
		assertEquals(0, run("/usr/sbin/apache2", "-f", conf.toString(), "-t").code);
		// With -uninstall, every Apache entry is taken out in one run.
		Result r = wsconfig("-uninstall", "-norestart");
		assertEquals(0, r.code, r.out);
		assertFalse(Files.readString(props).contains("Apache"));
		String config = Files.readString(conf) + Files.readString(vhostConf);
		assertFalse(config.contains("mod_jk.conf") || config.contains("mod_jk_vhost.conf"), config);
		// The generated mod_jk.conf file itself must be gone too.
		assertFalse(Files.exists(apache.resolve("mod_jk.conf")));
	}

	@Test
	void refreshTakesAClusterWithoutContext() throws Exception {
		Path cluster = home.resolve("conf/cluster.xml");
		// A cluster file with nodes but no context element; the run must only exit 0.
		Files.writeString(cluster, "<cluster><nodes>" + node("node1") + "</nodes></cluster>");
		try {
			Result r = wsconfig("-refresh");
			assertEquals(0, r.code, r.out);
		} finally {
			Files.delete(cluster);
		}
	}

	@Test
	void coldFusionClusterBalancesEveryLocalServerWithoutJvmRoute() throws Exception {
		// Builds a ColdFusion layout beside home: a config directory plus cf1 and cf2 server
		// directories.
		Path config = Files.createDirectories(home.resolveSibling("config"));
		String servers = "";
		for (String name : new String[] { "cf1", "cf2" }) {
			Path dir = Files.createDirectories(home.resolveSibling(name + "/runtime/conf"));
			// Each server declares an AJP connector on the test port and an Engine without a
			// jvmRoute attribute.
			Files.writeString(dir.resolve("server.xml"), "<Server><Service><Connector protocol=\"AJP/1.3\" port=\"" + AJP_PORT
					+ "\"/><Engine name=\"Catalina\"/></Service></Server>");
			servers += "<server><name>" + name + "</name><directory>" + home.resolveSibling(name) + "</directory></server>";
		}
		Files.writeString(config.resolve("instances.xml"), "<servers>" + servers + "</servers>");
		// Groups cf1 and cf2 into one cluster named cfc, which -cfcluster selects.
		Files.writeString(config.resolve("cluster.xml"), "<clusters><cluster><name>cfc</name><server>cf1</server><server>cf2</server></cluster></clusters>");
		// A gateway proxy context other than / installs ColdFusion without asking for confirmation.
		Path cluster = home.resolve("conf/cluster.xml");
		Files.writeString(cluster, "<cluster><nodes>" + node("node1") + "</nodes><context><proxycontext>/api</proxycontext></context></cluster>");
		try {
			Result r = wsconfig("-ws", "Apache", "-dir", apache.toString(), "-vhost", SITE, "-coldfusion", "-cfcluster", "cfc", "-norestart");
			assertEquals(0, r.code, r.out);
			// The cfc balancer lists both local servers, in the order the cluster file gives them.
			assertTrue(Files.readString(apache.resolve("workers.properties")).contains("worker.cfc.balance_workers=cf1,cf2"));
		} finally {
			Files.delete(cluster);
			// Uninstalling in finally returns the Apache tree to no entries for whichever test
			// runs next.
			wsconfig("-uninstall", "-norestart");
		}
	}

	@Test
	void unsupportedWebServerExitsWithItsCode() throws Exception {
		Result r = wsconfig("-ws", "IIS", "-dir", apache.toString());
		// FATAL_ERROR_EXIT is the installer's exit code for a fatal error; the message names the
		// rejected server.
		assertEquals(ConnectorInstaller.FATAL_ERROR_EXIT, r.code);
		assertTrue(r.out.contains("IIS is not supported on Linux"), r.out);
	}

	private static String node(String name) {
		return "<node><name>" + name + "</name><host>127.0.0.1</host><proxyport>" + AJP_PORT + "</proxyport></node>";
	}

	/**
	 * Runs the jar copy under home/lib with the given arguments and returns its exit code and
	 * output.
	 */
	private static Result wsconfig(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", home.resolve("lib/wsconfig.jar").toString()));
		cmd.addAll(Arrays.asList(args));
		return run(cmd.toArray(new String[0]));
	}

	private static Result run(String... cmd) throws Exception {
		// stderr is merged into stdout, and all output is read before waitFor, so the child cannot
		// block on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return new Result(p.waitFor(), out);
	}

	/**
	 * Apache restarts in the background: asks until the back end answers.
	 */
	private static String get(String path) throws Exception {
		// Up to 100 tries 200 ms apart, about 20 seconds, stopping as soon as the body equals
		// "gateway " plus the path.
		String body = null;
		for (int i = 0; i < 100 && !("gateway " + path).equals(body); i++) {
			Thread.sleep(200);
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + path).openConnection();
				try (InputStream in = c.getInputStream()) {
					body = new String(in.readAllBytes());
				}
			} catch (IOException e) {
				// On a connection failure or an error status, the exception text becomes the body,
				// so a failed assertion shows why.
				body = e.toString();
			}
		}
		return body;
	}

	/**
	 * Exit code and merged stdout/stderr of a finished child process.
	 */
	private static final class Result {
		final int code;
		final String out;

		Result(int code, String out) {
			this.code = code;
			this.out = out;
		}
	}
}
