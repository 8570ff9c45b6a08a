/*
 * Trims the service name, then rejects it with a warning when it is blank or when a Windows
 * service by that name already exists.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.utils.WindowsInstallerUtils;

public class WindowsServiceValidator implements InputValidator<String> {
    public Boolean isInputValid(String serviceName){
        // Trimming first makes "   " count as empty, and the existence check then uses the trimmed
        // name.
        serviceName = serviceName.trim();
        if(serviceName == null || serviceName.isEmpty()){
            ConsoleMessages.showWarning(Constants.COLDFUSION_INVALID_SERVICE_NAME);
            return false;
        }
        if(WindowsInstallerUtils.checkIfWindowsServiceExists(serviceName)){
            ConsoleMessages.showWarning(Constants.COLDFUSION_SERVICE_ALREADY_EXISTS);
            return false;
        }
        return true;
    }
}
