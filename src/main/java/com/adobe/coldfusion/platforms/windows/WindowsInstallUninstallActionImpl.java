package com.adobe.coldfusion.platforms.windows;

import com.adobe.coldfusion.Validators.WindowsServiceValidator;
import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.constants.UserInputKeys;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.platforms.xplat.CommonInputs;
import com.adobe.coldfusion.platforms.xplat.XPlatInstallUninstallAction;
import com.adobe.coldfusion.utils.XPlatUtils;

import java.util.HashMap;

/**
 * Registers the server's bin\coldfusion.exe as an automatic Windows service of the chosen name.
 */
public class WindowsInstallUninstallActionImpl extends XPlatInstallUninstallAction {

    @Override
    protected String getDefaultLocation() {
        return InstallerProperties.DEFAULT_CF_DIRECTORY_WIN;
    }

    @Override
    protected void addPlatformInputs(HashMap<String, String> userInputs) {
        userInputs.put(UserInputKeys.COLDFUSION_WIN_SERVICE_NAME, CommonInputs.read(new WindowsServiceValidator(),
                InstallerProperties.COLDFUSION_DEFAULT_SERVICE_NAME_WINDOWS, Constants.WINDOWS_SERVICE_NAME_PROMPT));
    }

    @Override
    protected void addService(String home, HashMap<String, String> userInputs) {
        String serviceName = getServiceName(userInputs);
        XPlatUtils.exec(new String[] { "sc", "create", serviceName, "binPath=", "\"" + home + "cfusion\\bin\\coldfusion.exe\"", "start=", "auto" });
        XPlatUtils.exec(new String[] { "sc", "description", serviceName, InstallerProperties.COLDFUSION_DEFAULT_SERVICE_DESCRIPTION_WINDOWS });
    }

    @Override
    protected void removeService(String home, HashMap<String, String> userInputs) {
        XPlatUtils.exec(new String[] { "sc", "stop", getServiceName(userInputs) });
        XPlatUtils.exec(new String[] { "sc", "delete", getServiceName(userInputs) });
    }

    private static String getServiceName(HashMap<String, String> userInputs) {
        return userInputs.getOrDefault(UserInputKeys.COLDFUSION_WIN_SERVICE_NAME, InstallerProperties.COLDFUSION_DEFAULT_SERVICE_NAME_WINDOWS);
    }
}
