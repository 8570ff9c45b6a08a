/*
 * Validates a license key with CFMXInstallSupport and warns when it is invalid. While
 * StaticVars.isJavaEE is true, the key must also be an enterprise key.
 */
package com.adobe.coldfusion.Validators;

import coldfusion.license.CFMXInstallSupport;

import com.adobe.coldfusion.constants.StaticVars;
import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

public class SerialNumberValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        CFMXInstallSupport cfmxInstallSupport = new CFMXInstallSupport(input);
        Boolean isValid = cfmxInstallSupport.isValid();
        
        if(!isValid){
            ConsoleMessages.showWarning(Constants.INVALID_KEY_WARNING);
        }

        // This check runs even after an invalid key, so one input can print both warnings.
        // isJavaEE must be set before validation for the check to apply.
        if (StaticVars.isJavaEE && !cfmxInstallSupport.isEnterprise()) {
            ConsoleMessages.showWarning(Constants.LICENSE_KEY_NOT_ALLOWED);
            isValid = false;
        }

        return isValid;
    }
}
