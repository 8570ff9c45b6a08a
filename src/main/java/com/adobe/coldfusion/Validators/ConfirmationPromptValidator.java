/*
 * Accepts y or yes in any letter case. An answer of n or no is rejected with a warning.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

public class ConfirmationPromptValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        String warningMessage;
        if (input.equalsIgnoreCase("y") || input.equalsIgnoreCase("yes")) {
            return true;
        } else if (input.equalsIgnoreCase("n") || input.equalsIgnoreCase("no")) {
            warningMessage = Constants.COLDFUSION_CONFIRMATION__PROMPT_NO;
            ConsoleMessages.showWarning(warningMessage);
            return false;
        }
        // Any other answer, such as "yep", is also rejected but prints nothing.
        return false;
    }
}
