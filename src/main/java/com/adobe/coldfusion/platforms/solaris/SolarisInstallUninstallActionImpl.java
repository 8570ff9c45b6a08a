package com.adobe.coldfusion.platforms.solaris;

import com.adobe.coldfusion.platforms.linux.LinuxInstallUninstallActionImpl;

/**
 * Solaris takes the Linux steps, through the same scripts and helpers.
 */
public class SolarisInstallUninstallActionImpl extends LinuxInstallUninstallActionImpl {
}
