/*
 * Accepts only a decimal integer from 1 to 3; non-numeric or out-of-range input warns and returns
 * false.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

public class InstallTypeValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        try{
            Integer in = Integer.parseInt(input);
            if(in>= 1 && in <= 3){
                return true;
            }
        }catch(Exception e){}

        String warningMessage = Constants.INSTALL_TYPE_INVALID_VALUE;
        ConsoleMessages.showWarning(warningMessage);
        return false;
    }
}
