/*
 * Accepts a port only when XPlatUtils.isPortActive reports it inactive; otherwise the port number
 * is formatted into the busy warning.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.utils.XPlatUtils;

public class AvailablePortValidator implements InputValidator<Integer> {
    public Boolean isInputValid(Integer input){
        if (!XPlatUtils.isPortActive(input)) return true;

        String warningMessage = String.format(Constants.COLDFUSION_PORT_BUSY_MESSAGE, input.toString());
        ConsoleMessages.showWarning(warningMessage);
        return false;
    }
}
