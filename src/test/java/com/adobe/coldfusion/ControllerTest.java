/*
 * Runs the installer's Controller main class in a separate JVM against a fresh copy of the stub
 * tree for each test, feeding answers either from a properties file in silent mode or as typed
 * lines on standard input. Each run starts in an empty work folder, where the tests look for the
 * saved install variables, and CF_INIT_DIR points the init-script link at a temp folder. Output
 * and errors of every run go to out.txt in the temp folder, where refusal messages are read. The
 * tests cover install, uninstall, the refusals that exit with code 3 and that a refused install
 * writes nothing.
 */
package com.adobe.coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as its own process, as root, on a copy of the stub tree in stubs/appserver.
 * The tree's init script links into a test folder instead of /etc/init.d.
 */
public class ControllerTest {
	@TempDir
	Path dir;
	/**
	 * tree is the copied install, work the child process's working folder, and init the folder
	 * that receives the init-script link.
	 */
	Path tree, work, init;

	@BeforeEach
	void copyTree() throws IOException {
		// A fresh copy per test, because an install rewrites files in the tree and an uninstall
		// deletes some.
		tree = copy(Paths.get("stubs/appserver"), dir.resolve("appserver"));
		work = Files.createDirectory(dir.resolve("work"));
		init = Files.createDirectory(dir.resolve("init"));
	}

	@Test
	void silentInstallConfiguresTheTreeAndUninstallUndoesIt() throws Exception {
		Path answers = answers("true");
		// Exit code 0 means success; the answers file sets port 19501 and daemon as runtime user.
		assertEquals(0, run("", "-i", "silent", "-f", answers.toString()));

		assertTrue(read("cfusion/runtime/conf/server.xml").contains("<Connector port=\"19501\""));
		assertTrue(read("cfusion/lib/password.properties").contains("password=Secret-123"));
		assertTrue(read("cfusion/lib/licenseinfo.properties").contains("EULA_ACCEPTED=true"));
		String saved = Files.readString(work.resolve("installvariables.properties"));
		assertTrue(saved.contains("COLDFUSION_ADMIN_PORT=19501"));
		// The saved install variables keep the port but none of the passwords, which are written
		// only to password.properties.
		assertFalse(saved.contains("Secret"));
		assertTrue(read("cfusion/bin/coldfusion").contains("RUNTIME_USER=\"daemon\""));
		// Files in the tree are handed to the runtime user, which needs a test process with the
		// right to change file owners.
		assertEquals("daemon", Files.getOwner(tree.resolve("cfusion/runtime/conf/server.xml")).getName());
		assertTrue(read("cfusion/bin/sysinit").contains("CF_DIR=\"" + tree + "/cfusion\""));
		assertTrue(Files.isSymbolicLink(init.resolve("appserver")));

		// Without -f the uninstall works on the tree just installed and removes the init link, the
		// generated files and the saved variables.
		assertEquals(0, run("", "-a", "uninstall", "-i", "silent"));
		assertFalse(Files.exists(init.resolve("appserver"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
		assertFalse(Files.exists(tree.resolve("cfusion/bin/sysinit")));
		assertFalse(Files.exists(tree.resolve("cfusion/lib/password.properties")));
		assertFalse(Files.exists(tree.resolve("cfusion/lib/licenseinfo.properties")));
		assertFalse(Files.exists(work.resolve("installvariables.properties")));
	}

	@Test
	void silentUninstallTakesTheInstallLocationFromTheGivenFile() throws Exception {
		assertEquals(0, run("", "-i", "silent", "-f", answers("true").toString()));
		Path other = Files.createDirectories(dir.resolve("other/cfusion/lib"));
		Files.writeString(other.resolve("password.properties"), "");
		// This file names a different location, so the uninstall must act there and leave the
		// installed tree untouched.
		Path file = Files.writeString(dir.resolve("uninstall.properties"), "COLDFUSION_INSTALL_LOCATION=" + dir.resolve("other"));
		assertEquals(0, run("", "-a", "uninstall", "-i", "silent", "-f", file.toString()));
		assertFalse(Files.exists(other.resolve("password.properties")));
		assertTrue(Files.exists(tree.resolve("cfusion/lib/password.properties")));
	}

	@Test
	void refusedLicenseAgreementExitsWithoutWriting() throws Exception {
		// A refused license agreement exits with code 3 before anything is written: the work
		// folder stays empty and server.xml keeps its original port.
		assertEquals(3, run("", "-i", "silent", "-f", answers("false").toString()));
		assertEquals(0, work.toFile().list().length);
		assertFalse(Files.exists(tree.resolve("cfusion/lib/licenseinfo.properties")));
		assertFalse(Files.exists(tree.resolve("cfusion/lib/seed.properties")));
		assertFalse(read("cfusion/runtime/conf/server.xml").contains("19501"));
	}

	@Test
	void licensedTypeWithoutSerialNumberIsRefusedWithoutWriting() throws Exception {
		Path answers = answers("true");
		// Install type 3 succeeds without a serial number; switching to type 1 with none given
		// makes the serial check refuse it.
		Files.writeString(answers, Files.readString(answers).replace("INSTALL_TYPE=3", "INSTALL_TYPE=1"));
		assertEquals(3, run("", "-i", "silent", "-f", answers.toString()));
		assertTrue(Files.readString(dir.resolve("out.txt")).contains("The serial number is not valid."));
		assertEquals(0, work.toFile().list().length);
		assertFalse(Files.exists(tree.resolve("cfusion/lib/seed.properties")));
		assertFalse(Files.exists(tree.resolve("cfusion/lib/password.properties")));
		assertFalse(read("cfusion/runtime/conf/server.xml").contains("19501"));
	}

	@Test
	void consoleInstallTakesTheAnswersFromThePrompts() throws Exception {
		// The answers are read in prompt order, so adding or removing a console prompt shifts
		// every later answer; port 19502 tells this run apart from the silent ones.
		String input = String.join("\n", "y", tree.toString(), "3", "2", "1", "", "19502", "Secret-123", "Secret-123", "Secret-456",
				"Secret-456", "daemon", "y") + "\n";
		assertEquals(0, run(input));
		assertTrue(read("cfusion/runtime/conf/server.xml").contains("<Connector port=\"19502\""));
		assertTrue(read("cfusion/lib/licenseinfo.properties").contains("DEPLOYMENT_TYPE=Staging"));
		assertTrue(read("cfusion/lib/password.properties").contains("rdspassword=Secret-456"));
	}

	private Path answers(String eulaAccepted) throws IOException {
		return Files.writeString(dir.resolve("answers.properties"), String.join("\n", "EULA_ACCEPTED=" + eulaAccepted,
				"COLDFUSION_INSTALL_LOCATION=" + tree, "COLDFUSION_ADMIN_PORT=19501", "COLDFUSION_ADMIN_PASSWORD=Secret-123",
				"COLDFUSION_RDS_PASSWORD=Secret-456", "COLDFUSION_RUNTIME_USER=daemon", "DEPLOYMENT_TYPE=Development", "INSTALL_TYPE=3"));
	}

	private int run(String input, String... args) throws Exception {
		// Uses the running JVM's java binary and classpath so the child sees the same classes;
		// headless mode keeps AWT from needing a display.
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Controller.class.getName()));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile());
		builder.environment().put("CF_INIT_DIR", init.toString());
		Process process = builder.start();
		// All input is written and the stream closed before waiting, so a prompt that reads past
		// the supplied lines gets end of input instead of waiting for more.
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		return process.waitFor();
	}

	private String read(String file) throws IOException {
		return Files.readString(tree.resolve(file));
	}

	/**
	 * Files.walk lists a folder before its contents, so each folder is created before its files
	 * are copied; the root maps to the target itself since its relative path is empty. Without
	 * REPLACE_EXISTING an existing target throws, and COPY_ATTRIBUTES keeps attributes such as
	 * timestamps and, where the file system allows, permissions.
	 */
	public static Path copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		return to;
	}
}
