/*
 * Accepts "nobody" in any case without a lookup. Any other name must exist according to
 * LinuxInstallerUtils.doesUserExist, or a warning naming it is printed.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.utils.LinuxInstallerUtils;

public class RuntimeUserValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        // "nobody" equals InstallerProperties.COLDFUSION_RUNTIME_USER, so the default user skips
        // the account check.
        if (!input.equalsIgnoreCase("nobody")) {
            if (!LinuxInstallerUtils.doesUserExist(input)) {
                String warningMessage = String.format(Constants.COLDFUSION_RUNTIME_USER_DOES_NOT_EXIST, input);
                ConsoleMessages.showWarning(warningMessage);
                return false;
            }
        }
        return true;
    }
}
