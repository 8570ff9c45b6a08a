/*
 * Rejects an empty RDS password silently and one that fails XPlatUtils.isPasswordComplex with a
 * warning. It then asks for a masked re-entry and accepts only an exact, case-sensitive match.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.userio.StringInputReaderColdfusion;
import com.adobe.coldfusion.utils.XPlatUtils;

public class RdsPasswordValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        if(input.isEmpty()){
            return false;
        }

        if (!XPlatUtils.isPasswordComplex(input)) {
            ConsoleMessages.showWarning(Constants.PASSWORD_NOT_COMPLEX);
            return false;
        }

        // The confirmation is read here, so each passing call prompts the user once more.
        String rdsPasswordConfirm = new StringInputReaderColdfusion().withInputMasking(true).read(Constants.COLDFUSION_RE_ENTER_RDS_PASSWORD_PROMPT);

        if(!input.equals(rdsPasswordConfirm)){
            ConsoleMessages.showWarning(Constants.COLDFUSION_PASSWORD_MISMATCH);
            return false;
        } else {
            return true;
        }
    }
}
