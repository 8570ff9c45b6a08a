/*
 * Accepts only a decimal integer from 1 to 5. Anything else prints the invalid-value warning and
 * returns false.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

public class DeploymentTypeValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        try{
            Integer in = Integer.parseInt(input);
            if(in >= 1 && in <= 5){
                return true;
            }
        }catch(Exception e){}

        String warningMessage = Constants.DEPLOYMENT_TYPE_INVALID_VALUE;
        ConsoleMessages.showWarning(warningMessage);
        return false;
    }
}
