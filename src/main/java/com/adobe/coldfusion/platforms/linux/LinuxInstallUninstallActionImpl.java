package com.adobe.coldfusion.platforms.linux;

import com.adobe.coldfusion.Validators.RuntimeUserValidator;
import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.constants.UserInputKeys;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.platforms.xplat.CommonInputs;
import com.adobe.coldfusion.platforms.xplat.XPlatInstallUninstallAction;
import com.adobe.coldfusion.utils.LinuxInstallerUtils;

import java.util.HashMap;

/**
 * Runs the server as the chosen runtime user and starts it at boot through the init service.
 */
public class LinuxInstallUninstallActionImpl extends XPlatInstallUninstallAction {

    @Override
    protected String getDefaultLocation() {
        return InstallerProperties.DEFAULT_CF_DIRECTORY_LINUX;
    }

    @Override
    protected void addPlatformInputs(HashMap<String, String> userInputs) {
        userInputs.put(UserInputKeys.COLDFUSION_RUNTIME_USER,
                CommonInputs.read(new RuntimeUserValidator(), InstallerProperties.COLDFUSION_RUNTIME_USER, Constants.RUNTIME_USER_PROMPT));
    }

    @Override
    protected void configurePlatform(String home, HashMap<String, String> userInputs) {
        updateRuntimeUser(getRuntimeUser(userInputs), home);
    }

    /**
     * The ownership changes last, so it covers every file the install wrote.
     */
    @Override
    protected void addService(String home, HashMap<String, String> userInputs) {
        addCFInitService(home);
        changeOwnershipAndPermissions(getRuntimeUser(userInputs), home);
    }

    @Override
    protected void removeService(String home, HashMap<String, String> userInputs) {
        LinuxInstallerUtils.stopCF(home);
        removeCFInitService(home);
    }

    protected boolean updateRuntimeUser(String userName, String home) {
        return LinuxInstallerUtils.updateRuntimeUser(userName, home);
    }

    protected boolean addCFInitService(String home) {
        return LinuxInstallerUtils.addCFInitService(home);
    }

    protected boolean removeCFInitService(String home) {
        return LinuxInstallerUtils.removeCFInitService(home);
    }

    protected boolean changeOwnershipAndPermissions(String userName, String home) {
        return LinuxInstallerUtils.changeOwnershipAndPermissions(userName, home);
    }

    private static String getRuntimeUser(HashMap<String, String> userInputs) {
        return userInputs.getOrDefault(UserInputKeys.COLDFUSION_RUNTIME_USER, InstallerProperties.COLDFUSION_RUNTIME_USER);
    }
}
