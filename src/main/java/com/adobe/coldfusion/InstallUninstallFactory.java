package com.adobe.coldfusion;

import com.adobe.coldfusion.constants.StaticVars;
import com.adobe.coldfusion.enums.OperatingSystem;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.platforms.javaee.JavaEEInstallUninstallActionImpl;
import com.adobe.coldfusion.platforms.linux.LinuxInstallUninstallActionImpl;
import com.adobe.coldfusion.platforms.osx.OSXInstallUninstallActionImpl;
import com.adobe.coldfusion.platforms.solaris.SolarisInstallUninstallActionImpl;
import com.adobe.coldfusion.platforms.windows.WindowsInstallUninstallActionImpl;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.utils.LinuxInstallerUtils;
import com.adobe.coldfusion.utils.WindowsInstallerUtils;

/*
 * Factory pattern is used, so based on what type of OS users machine is running.
 * The process is then delegated to the respective classes. Which Install Uninstall operation needs to be performed is decided by the controller,
 * But Coldfusion Package: Based on what type of OS You are in and if the final environment is java, proper action
 * is taken
 */
public class InstallUninstallFactory {

	/**
	 * Java EE mode takes precedence over the operating system and requires no admin or root check.
	 * Windows requires admin rights, and Linux and Solaris require root; errorAndExit ends the
	 * process when the check fails. macOS has no check here.
	 */
	public static InstallUninstallAction getInstallUninstallAction() {
		if (StaticVars.isJavaEE) {

			return new JavaEEInstallUninstallActionImpl();
		} else {
			if (StaticVars.currentOperatingSystem.equals(OperatingSystem.WINDOWS)) {
				if(!WindowsInstallerUtils.isCurrentUserAdmin()) {
					ConsoleMessages.errorAndExit(Constants.COLDFUSION_ADMIN_ACCESS_REQUIRED);
				}
				return new WindowsInstallUninstallActionImpl();

			} else if (StaticVars.currentOperatingSystem.equals(OperatingSystem.MACOSX)) {
				return new OSXInstallUninstallActionImpl();

			} else if (StaticVars.currentOperatingSystem.equals(OperatingSystem.LINUX)) {
				if(!LinuxInstallerUtils.isCurrentUserRoot()) {
					ConsoleMessages.errorAndExit(Constants.COLDFUSION_ROOT_ACCESS_REQUIRED);
				}
				return new LinuxInstallUninstallActionImpl();

			} else if (StaticVars.currentOperatingSystem.equals(OperatingSystem.SOLARIS)) {
				if(!LinuxInstallerUtils.isCurrentUserRoot()) {
					ConsoleMessages.errorAndExit(Constants.COLDFUSION_ROOT_ACCESS_REQUIRED);
				}
				return new SolarisInstallUninstallActionImpl();

			}
		}
		// Reached only when the current operating system matches none of the four branches.
		return null;
	}
}
