/*
 * Integration tests of the hotfix install actions, each run by class name through ActionRunner
 * with hotfix.properties as the variable source and a flag for install or uninstall. Setup copies
 * the server tree and the hotfix into the temp folder and rewrites the /tmp/appserver and
 * /tmp/hotfix paths in the variables, instances.xml and apim.config to point at those copies.
 * Tests then read variables through the returned InstallerProxy, or inspect the files in the tree.
 */
package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adobe.coldfusion.ControllerTest;
import com.zerog.ia.api.pub.ActionRunner;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;

/**
 * Runs the hotfix actions through the installer stand-in's runner on copies of the stub tree and
 * of the hotfix in stubs/hotfix, after the package phase has put wsconfig.jar into the tree.
 */
class HotfixActionsIT {
	@TempDir
	Path dir;
	/**
	 * The copied server install that the actions change.
	 */
	Path tree;
	/**
	 * hotfix.properties in the copied hotfix, passed to every run.
	 */
	Path vars;

	@BeforeEach
	void copyTrees() throws IOException {
		tree = ControllerTest.copy(Paths.get("stubs/appserver"), dir.resolve("appserver"));
		ControllerTest.copy(Paths.get("stubs/hotfix"), dir.resolve("hotfix"));
		vars = dir.resolve("hotfix/hotfix.properties");
		// These files hold fixed /tmp paths; replacing them points every action at this test's
		// copies.
		for (Path file : List.of(vars, tree.resolve("config/instances.xml"), tree.resolve("cfusion/bin/apim.config")))
			edit(file, "/tmp/appserver", tree.toString(), "/tmp/hotfix", dir.resolve("hotfix").toString());
	}

	@Test
	void pathsNameTheGatewayInstall() throws Exception {
		InstallerProxy proxy = run(false, "APIManagerPaths");
		assertEquals(tree.resolve("apimanager").toString(), proxy.substitute("$APIMANAGER_PATH$"));
		assertEquals(tree.resolve("apimanager/hf-backups/hf-appserver-00001").toString(), proxy.substitute("$APIMANAGER_BACKUP_PATH$"));
		// In this tree the gateway exists, analytics does not, and the gateway does not run in-VM.
		assertEquals("true false false", proxy.substitute("$APIMANAGER_EXISTS$ $ANALYTICS_EXISTS$ $APIMANAGER_INVM$"));
	}

	@Test
	void installAppliesTheHotfixToTheChosenInstancesAndUninstallRollsItBack() throws Exception {
		// A second instance is made by copying cfusion, registering it in instances.xml and adding
		// it to INSTANCE_LIST, so the install covers both.
		ControllerTest.copy(tree.resolve("cfusion"), tree.resolve("instance2"));
		edit(tree.resolve("config/instances.xml"), "</servers>", "<server><name>instance2</name><directory>" + tree.resolve("instance2")
				+ "</directory></server></servers>");
		edit(vars, "INSTANCE_LIST=cfusion", "INSTANCE_LIST=cfusion,instance2");
		// Original contents kept to compare against after the uninstall.
		String logging = Files.readString(tree.resolve("cfusion/lib/neo-logging.xml"));
		String config = Files.readString(tree.resolve("apimanager/conf/config.xml"));
		for (String instance : List.of("cfusion", "instance2")) {
			// the installer's backup of what the hotfix replaces, which none of these actions makes
			Path backup = tree.resolve(instance + "/hf-updates/hf-appserver-00001/backup/lib");
			Files.createDirectories(backup);
			Files.writeString(backup.resolve("neo-logging.xml"), logging);
		}

		run(false, "APIManagerPaths", "UpdateAPIMConfig", "InstallData");
		for (String instance : List.of("cfusion", "instance2")) {
			assertTrue(Files.exists(tree.resolve(instance + "/lib/updates/hf-appserver-00001.jar")));
			// The hotfix's neo-logging.xml, with the value 5.0, replaced each instance's copy.
			assertTrue(Files.readString(tree.resolve(instance + "/lib/neo-logging.xml")).contains("<number>5.0</number>"));
			assertTrue(Files.exists(tree.resolve(instance + "/hf-updates/hf-appserver-00001/backup/hf-updates/hf-appserver-00001.txt")));
		}
		String patched = Files.readString(tree.resolve("apimanager/conf/config.xml"));
		assertTrue(patched.contains("proxysslconfig.xml") && patched.contains("portalsslconfig.xml"));
		assertTrue(Files.readString(tree.resolve("apimanager/conf/default_conf.xml")).contains("<invalidLoginAttempts>5</invalidLoginAttempts>"));
		// The hf-backups copy of config.xml is the unpatched original.
		assertEquals(config, Files.readString(tree.resolve("apimanager/hf-backups/hf-appserver-00001/conf/config.xml")));

		// Uninstall with InstallData alone empties lib/updates, restores neo-logging.xml from the
		// backup, deletes the backup folder and puts the gateway's config.xml back.
		run(true, "InstallData");
		for (String instance : List.of("cfusion", "instance2")) {
			assertEquals(0, tree.resolve(instance + "/lib/updates").toFile().list().length);
			assertEquals(logging, Files.readString(tree.resolve(instance + "/lib/neo-logging.xml")));
			assertFalse(Files.exists(tree.resolve(instance + "/hf-updates/hf-appserver-00001/backup")));
		}
		assertEquals(config, Files.readString(tree.resolve("apimanager/conf/config.xml")));
	}

	@Test
	void failedLibCopyEndsTheInstallWithAnError() throws Exception {
		Files.createDirectories(dir.resolve("hotfix/cfusion/lib/hf"));
		// A plain file at cfusion/lib/hf where the hotfix has a folder makes the lib copy fail,
		// which must end the run with InstallException.
		Files.writeString(tree.resolve("cfusion/lib/hf"), "");
		assertThrows(InstallException.class, () -> run(false, "InstallData"));
	}

	@Test
	void startScriptCopiesRunWithoutSuOrRootCheck() throws Exception {
		InstallerProxy proxy = run(false, "APIManagerPaths", "UpdateCFStartScript", "UpdateAPIMScriptUnix");
		String server = Files.readString(tree.resolve("cfusion/bin/coldfusion_hf"));
		// The hotfix copy of the script starts the bootstrap in the background directly, not
		// through su to the runtime user.
		assertTrue(server.contains("\t$BOOTSTRAP -start &\n") && !server.contains("$RUNTIME_USER -c"));
		assertTrue(Files.isExecutable(tree.resolve("cfusion/bin/coldfusion_hf")));
		// The runtime user variable is still set, here to nobody.
		assertEquals("nobody", proxy.substitute("$SERVER_RUNTIME_USER$"));
		String gateway = Files.readString(tree.resolve("apimanager/bin/apimanager_hf"));
		assertTrue(gateway.contains("\tjava -Dapim.home=$APIM_HOME com.adobe.amp.GrootServer & ;;"));
		assertFalse(gateway.contains("$RUNTIME_USER -c") || gateway.contains("You must be root"));
		// sh -n parses each script without running it, so exit 0 means both are valid shell
		// syntax.
		for (String script : List.of("cfusion/bin/coldfusion_hf", "apimanager/bin/apimanager_hf"))
			assertEquals(0, new ProcessBuilder("sh", "-n", tree.resolve(script).toString()).start().waitFor());
	}

	@Test
	void selectionOutsideTheUpdatableInstancesIsRefused() throws Exception {
		edit(vars, "INSTANCE_LIST=cfusion", "INSTANCE_LIST=cfusion, other");
		InstallerProxy proxy = run(false, "ConsoleSelectInstValidation");
		// The space after the comma is dropped before checking, so the invalid name reported is
		// "other" and the list is marked invalid.
		assertEquals("other false", proxy.substitute("$INVALID_INST$ $IS_VALID_LIST$"));
	}

	@Test
	void filesOnlyPutsTheHotfixInOneFolder() throws Exception {
		run(false, "InstallFiles");
		// InstallFiles writes into a hotfix-files folder beside the hotfix copy rather than into
		// the tree.
		assertTrue(Files.exists(dir.resolve("hotfix-files/cfusion/lib/updates/hf-appserver-00001.jar")));
		assertTrue(Files.exists(dir.resolve("hotfix-files/cfusion/lib/neo-logging.xml")));
	}

	@Test
	void connectorUpgradeRunsTheBuiltInstallerAndLogsWhatItReports() throws Exception {
		InstallerProxy proxy = run(false, "ConfigureConnector");
		// What the connector upgrade reports is recorded as the single error on the proxy.
		assertEquals(List.of("The web server connectors were not upgraded: There are no web server configurations"), proxy.getErrors());
	}

	private InstallerProxy run(boolean uninstall, String... actions) throws Exception {
		// Names are qualified with this class's package, so "InstallData" becomes
		// com.adobe.ia.action.InstallData; the caller's array is changed in place.
		for (int i = 0; i < actions.length; i++)
			actions[i] = getClass().getPackageName() + "." + actions[i];
		return ActionRunner.run(vars, uninstall, actions);
	}

	private static void edit(Path file, String... replacements) throws IOException {
		String text = Files.readString(file);
		// Arguments are pairs of search text and replacement, applied in order to the whole text.
		for (int i = 0; i < replacements.length; i += 2)
			text = text.replace(replacements[i], replacements[i + 1]);
		Files.writeString(file, text);
	}
}
