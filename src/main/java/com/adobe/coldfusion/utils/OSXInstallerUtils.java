/*
 * macOS counterpart of the Linux helpers, with the same rule that coldFusionHomeDirectory must end
 * with a separator. It rewrites RUNTIME_USER and CF_DIR in the startup scripts and sets file
 * modes, but changes no ownership and runs no init script. The init service is set up and removed
 * only by copying and deleting files in cfusion/bin.
 */
package com.adobe.coldfusion.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OSXInstallerUtils {
	static Logger logger = LogManager.getLogger(OSXInstallerUtils.class);

	public static boolean isCurrentUserRoot() {
		if ((XPlatUtils.exec("id -u")).equals("0") == false)
			return false;
		else
			return true;
	}

	public static int getTerminalColumns(){
		String[] command = {"tput", "cols"};
		int columns = Integer.parseInt(XPlatUtils.exec(command).trim());
		return columns;
	}

	/**
	 * Sets the same modes as on Linux: 755 on the bin tree, 600 on credential files, 700 on the
	 * reset tools and 755 on wsconfig. userName is not used, and the result is always true.
	 */
	public static boolean changeOwnershipAndPermissions(String userName, String coldFusionHomeDirectory) {
		String cfusionBinDirectory = String.format(coldFusionHomeDirectory + "cfusion/bin");
		String cfusionLibDirectory = String.format(coldFusionHomeDirectory + "cfusion/lib");

		XPlatUtils.changeUnixPermission(cfusionBinDirectory, "755", true);

		XPlatUtils.changeUnixPermission(cfusionLibDirectory + "/seed.properties", "600",
				false);
		XPlatUtils.changeUnixPermission(cfusionLibDirectory + "/password.properties", "600",
				false);
		XPlatUtils.changeUnixPermission(cfusionLibDirectory + "/license.properties", "600",
				false);
		XPlatUtils.changeUnixPermission(cfusionBinDirectory + "/passwordreset.sh", "700",
				false);
		XPlatUtils.changeUnixPermission(cfusionBinDirectory + "/cf-passwordreset.jar", "700",
				false);

    /*						others						*/
		XPlatUtils.changeUnixPermission(coldFusionHomeDirectory + "cfusion/runtime/bin/wsconfig", "755",
				false);
		return true;
	}

	/**
	 * Replaces RUNTIME_USER lines in coldfusion and cf-standalone-startup rather than cfsetup.sh,
	 * and always returns true.
	 */
	public static boolean updateRuntimeUser(String userName, String coldFusionHomeDirectory) {
		String oldString = "RUNTIME_USER=.*";
		String newString = "RUNTIME_USER=\"" + userName + "\"";
		XPlatUtils.replaceInFile(coldFusionHomeDirectory + "cfusion/bin/coldfusion", oldString, newString);
		XPlatUtils.replaceInFile(coldFusionHomeDirectory + "cfusion/bin/cf-standalone-startup", oldString, newString);
		return true;
	}

	/**
	 * Builds sysinit from the coldfusion script with CF_DIR set, and applies the same CF_DIR
	 * rewrite to cf-standalone-startup when that file exists. It then installs cf-install-init.sh
	 * as cf-init.sh. Returns false if the init script is absent or any file step throws.
	 */
	public static boolean addCFInitService(String coldFusionHomeDirectory) {
		String cfusionBinDirectory = String.format(coldFusionHomeDirectory + "cfusion/bin");

		Path source=Paths.get(cfusionBinDirectory + "/coldfusion");
		Path destination=Paths.get(cfusionBinDirectory + "/sysinit");

		File initFile = new File(cfusionBinDirectory+"/cf-install-init.sh");
		if(!initFile.exists())
			return false;

		try {
			File sysInitFile = new File(cfusionBinDirectory+"/sysinit");
			if(sysInitFile.exists())
				sysInitFile.delete();

			Files.copy(source, destination);

			String oldString = "CF_DIR=.*";
			String newString = "CF_DIR=\"" + coldFusionHomeDirectory + "cfusion\"";
			XPlatUtils.replaceInFile(sysInitFile.toString(), oldString, newString);

			String macStartupFile = cfusionBinDirectory + "/cf-standalone-startup";
			if(new File(macStartupFile).exists())
				XPlatUtils.replaceInFile(macStartupFile, oldString, newString);

			File initServiceFile = new File(cfusionBinDirectory+"/cf-init-run.sh");
			// Any earlier cf-init-run.sh is removed as well, so only the fresh cf-init.sh remains.
			if(initServiceFile.exists())
				initServiceFile.delete();

			initServiceFile = new File(cfusionBinDirectory+"/cf-init.sh");
			if(initServiceFile.exists())
				initServiceFile.delete();

			Files.copy(initFile.toPath(),initServiceFile.toPath());

		} catch (Exception ignore) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes sysinit, cf-init.sh and cf-init-run.sh where present. It returns true even when a
	 * file was absent or its delete failed, since delete results are ignored.
	 */
	public static boolean removeCFInitService(String coldFusionHomeDirectory){
		logger.info("Removing init service");
		String cfusionBinDirectory = String.format(coldFusionHomeDirectory + "cfusion/bin");

		File sysInitFile = new File(cfusionBinDirectory+"/sysinit");
		if(sysInitFile.exists())
			sysInitFile.delete();

		File initServiceFile = new File(cfusionBinDirectory+"/cf-init.sh");
		if(initServiceFile.exists())
			initServiceFile.delete();

		initServiceFile = new File(cfusionBinDirectory+"/cf-init-run.sh");
		if(initServiceFile.exists())
			initServiceFile.delete();

		return true;
	}
}
