/*
 * Linux installer steps run through shell commands from XPlatUtils. They cover the root check,
 * user lookup, rewriting RUNTIME_USER and CF_DIR in ColdFusion scripts, registering and removing
 * the init service, ownership and modes, terminal size, and stopping the server. Paths are built
 * by appending to coldFusionHomeDirectory, so it must end with a separator: "/opt/cf/" gives
 * "/opt/cf/cfusion/bin". Script-running methods read a two-element result from
 * XPlatUtils.exec(cmd, true). Element 0 is compared against
 * InstallerProperties.COLDFUSION_NZEC_STRING and against exit codes, and element 1 is the text the
 * script printed.
 */
package com.adobe.coldfusion.utils;

import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LinuxInstallerUtils {
	static Logger logger = LogManager.getLogger(LinuxInstallerUtils.class);

	public static boolean isCurrentUserRoot() {
		// Root is detected only by "id -u" printing exactly "0".
		if ((XPlatUtils.exec("id -u")).equals("0") == false)
			return false;
		else
			return true;
	}

	public static boolean doesUserExist(String userName) {
		// The user name is passed as a positional argument so the shell never parses it
		String[] cmd = { "/bin/sh", "-c", "if [ $(id -u \"$1\" ) -ge 0 ] ; then echo 0; else echo 1 ; fi", "sh", userName };
		if ((XPlatUtils.exec(cmd)).equals("0") == false)
			return false;
		else
			return true;
	}

	/**
	 * Points both startup scripts at the given user by replacing every line matching
	 * RUNTIME_USER=.* in each, and always returns true.
	 */
	public static boolean updateRuntimeUser(String userName, String coldFusionHomeDirectory) {
		String oldString = "RUNTIME_USER=.*";
		String newString = "RUNTIME_USER=\"" + userName + "\"";
		XPlatUtils.replaceInFile(coldFusionHomeDirectory + "cfusion/bin/coldfusion", oldString, newString);
		XPlatUtils.replaceInFile(coldFusionHomeDirectory + "config/cfsetup/cfsetup.sh", oldString, newString);
		return true;
	}
	
	/**
	 * Copies the coldfusion script to sysinit with CF_DIR pointing at this install, then runs
	 * cf-install-init.sh install. Returns false when the init script is absent, when the copy or
	 * rewrite throws, or when the run reports the NZEC value; any other exit value returns true.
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
			// Files.copy without options refuses an existing target, so a stale sysinit is removed
			// first.
			if(sysInitFile.exists())
				sysInitFile.delete();

			Files.copy(source, destination);

			String oldString = "CF_DIR=.*";
			String newString = "CF_DIR=\"" + coldFusionHomeDirectory + "cfusion\"";
			XPlatUtils.replaceInFile(sysInitFile.toString(), oldString, newString);
		} catch (Exception ignore) {
			return false;
		}
		String[] installCmd = {"/bin/sh", "-c", "\"" + initFile +"\" install"};
		ArrayList<String> resultArray = XPlatUtils.exec(installCmd, true);
		String exitVal = resultArray.get(0);
		String resultVal = resultArray.get(1);

		if(exitVal.equals(InstallerProperties.COLDFUSION_NZEC_STRING)){
			return false;
		}
		else {
			// Exit 0 prints the stock confirmation, 1 and 2 print the script's own output, and any
			// other value prints nothing.
			switch (exitVal) {
				case "0":
					ConsoleMessages.printToAnsiConsole(Constants.COLDFUSION_INIT_SERVICE_ADDED);
				break;
				case "1":
				case "2":
					ConsoleMessages.printToAnsiConsole(resultVal);
				break;
			}
		}

		return true;
	}

	/**
	 * Runs cf-install-init.sh uninstall and deletes sysinit only when that run did not return the
	 * NZEC value. A missing init script returns false at once.
	 */
	public static boolean removeCFInitService(String coldFusionHomeDirectory){
		logger.info("Removing init service");
		String cfusionBinDirectory = String.format(coldFusionHomeDirectory + "cfusion/bin");
		File initFile = new File(cfusionBinDirectory+"/cf-install-init.sh");
		if(!initFile.exists())
			return false;

		String[] cmd = {"/bin/sh", "-c", "\"" +initFile + "\" uninstall"};
		ArrayList<String> resultArray = XPlatUtils.exec(cmd, true);
		String exitVal = resultArray.get(0);
		String resultVal = resultArray.get(1);

		if(exitVal.equals(InstallerProperties.COLDFUSION_NZEC_STRING)){
			logger.error("Unable to remove init service");
			return false;
		}else {
			switch (exitVal) {
				case "0":
					ConsoleMessages.printToAnsiConsole(Constants.COLDFUSION_INIT_SERVICE_REMOVED);
				break;
				case "1":
				case "2":
					ConsoleMessages.printToAnsiConsole(resultVal);
				break;
			}
		}

		File sysInitFile = new File(cfusionBinDirectory+"/sysinit");
		if(sysInitFile.exists())
			sysInitFile.delete();

		logger.info("successfully removed init service");
		return true;
	}

	public static int getTerminalColumns(){
		String[] command = {"tput", "cols"};
		// Throws NumberFormatException when tput prints something that is not a number.
		int columns = Integer.parseInt(XPlatUtils.exec(command).trim());
		return columns;
	}

	public static int getTerminalRows(){
		String[] command = {"tput", "lines"};
		int rows = Integer.parseInt(XPlatUtils.exec(command).trim());
		return rows;
	}

	public static boolean changeOwnershipAndPermissions(String userName, String coldFusionHomeDirectory) {
		String cfusionBinDirectory = String.format(coldFusionHomeDirectory + "cfusion/bin");
		String cfusionLibDirectory = String.format(coldFusionHomeDirectory + "cfusion/lib");
		// Hands the whole install tree to the user with group bin. If the command reports the NZEC
		// value, no mode is changed.
		String[] changeOwnershipCFFolderCmd = {"chown", "-R", userName +":bin", coldFusionHomeDirectory};
		if(XPlatUtils.exec(changeOwnershipCFFolderCmd).equals(InstallerProperties.COLDFUSION_NZEC_STRING))
			return false;
		/*		bin - 755	*/
		XPlatUtils.changeUnixPermission(cfusionBinDirectory, "755", true);
		/*sensitive configuration files-600 */

		XPlatUtils.changeUnixPermission(cfusionLibDirectory + "/seed.properties", "600",
				false);
		XPlatUtils.changeUnixPermission(cfusionLibDirectory + "/password.properties", "600",
				false);
		XPlatUtils.changeUnixPermission(cfusionLibDirectory + "/license.properties", "600",
				false);
		// The password reset script and jar become owner-only read, write and execute (700).
		XPlatUtils.changeUnixPermission(cfusionBinDirectory + "/passwordreset.sh", "700",
				false);
		XPlatUtils.changeUnixPermission(cfusionBinDirectory + "/cf-passwordreset.jar", "700",
				false);

    /*						others						*/
		XPlatUtils.changeUnixPermission(coldFusionHomeDirectory + "cfusion/runtime/bin/wsconfig", "755",
				false);

		// The true flag goes with directory targets, and the false flag with single files.
		XPlatUtils.changeUnixPermission(coldFusionHomeDirectory +  "config/cfsetup", "755", true);

		return true;
	}

	/**
	 * Runs the coldfusion script's stop command. Exit 1 ends the installer through errorAndExit
	 * with the script output, and exit 0 prints that output. A missing script, an NZEC result or
	 * any exception returns false.
	 */
	public static boolean stopCF(String coldFusionHomeDirectory) {
		logger.info("Stopping ColdFusion at " + coldFusionHomeDirectory);
		String cfusionBinDirectory = String.format(coldFusionHomeDirectory + "cfusion/bin");
		File coldfusionExec = new File(cfusionBinDirectory+"/coldfusion");
		if(!coldfusionExec.exists())
			return false;
		try {
			String[] cmd = {"/bin/sh", "-c", "\"" + coldfusionExec + "\" stop"};
			ArrayList<String> resultArray = XPlatUtils.exec(cmd, true);
			String exitVal = resultArray.get(0);
			String resultVal = resultArray.get(1);

			if(exitVal.equals(InstallerProperties.COLDFUSION_NZEC_STRING)) {
				logger.error("Unable to stop ColdFusion at " + coldFusionHomeDirectory);
				return false;
			}else {
				switch (exitVal) {
					case "1":
						ConsoleMessages.errorAndExit(resultVal);
						break;
					case "0":
						ConsoleMessages.printToAnsiConsole(resultVal);
						break;
				}
			}
		} catch (Exception e) {
			return false;
		}
		logger.info("Stopped ColdFusion at " + coldFusionHomeDirectory);
		return true;
	}
}
