package com.adobe.coldfusion.utils;

import com.adobe.coldfusion.constants.InstallerProperties;

/**
 * Windows counterparts of the Unix helpers, through the system's own commands.
 */
public class WindowsInstallerUtils {

	/**
	 * "net session" succeeds only in an elevated session.
	 */
	public static boolean isCurrentUserAdmin() {
		return !XPlatUtils.exec(new String[] { "net", "session" }).equals(InstallerProperties.COLDFUSION_NZEC_STRING);
	}

	public static int getTerminalColumns() {
		return Integer.parseInt(XPlatUtils.exec(new String[] { "powershell", "-NoProfile", "-Command", "$Host.UI.RawUI.WindowSize.Width" }));
	}

	public static int getTerminalRows() {
		return Integer.parseInt(XPlatUtils.exec(new String[] { "powershell", "-NoProfile", "-Command", "$Host.UI.RawUI.WindowSize.Height" }));
	}

	public static boolean checkIfWindowsServiceExists(String serviceName) {
		return !XPlatUtils.exec(new String[] { "sc", "query", serviceName }).equals(InstallerProperties.COLDFUSION_NZEC_STRING);
	}
}
