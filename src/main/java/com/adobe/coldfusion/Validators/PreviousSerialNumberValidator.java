/*
 * Builds CFMXInstallSupport from the entered key and returns its isValid result, warning when the
 * key fails. Unlike SerialNumberValidator, it applies no enterprise-edition check.
 */
package com.adobe.coldfusion.Validators;

import coldfusion.license.CFMXInstallSupport;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

public class PreviousSerialNumberValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        CFMXInstallSupport cfmxInstallSupport = new CFMXInstallSupport(input);
        Boolean isValid = cfmxInstallSupport.isValid();
        
        if(!isValid){
            ConsoleMessages.showWarning(Constants.INVALID_KEY_WARNING);
        }
        return isValid;
    }
}
