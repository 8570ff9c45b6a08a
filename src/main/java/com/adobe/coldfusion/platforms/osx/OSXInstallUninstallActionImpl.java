package com.adobe.coldfusion.platforms.osx;

import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.platforms.linux.LinuxInstallUninstallActionImpl;
import com.adobe.coldfusion.utils.OSXInstallerUtils;

/**
 * The Linux steps, with the macOS helpers for the runtime user, the startup files and the modes.
 */
public class OSXInstallUninstallActionImpl extends LinuxInstallUninstallActionImpl {

    @Override
    protected String getDefaultLocation() {
        return InstallerProperties.DEFAULT_CF_DIRECTORY_MAC;
    }

    @Override
    protected boolean updateRuntimeUser(String userName, String home) {
        return OSXInstallerUtils.updateRuntimeUser(userName, home);
    }

    @Override
    protected boolean addCFInitService(String home) {
        return OSXInstallerUtils.addCFInitService(home);
    }

    @Override
    protected boolean removeCFInitService(String home) {
        return OSXInstallerUtils.removeCFInitService(home);
    }

    @Override
    protected boolean changeOwnershipAndPermissions(String userName, String home) {
        return OSXInstallerUtils.changeOwnershipAndPermissions(userName, home);
    }
}
