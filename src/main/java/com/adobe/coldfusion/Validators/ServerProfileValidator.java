/*
 * Accepts only a decimal integer from 1 to 3. Anything else, including text that fails to parse,
 * prints the server-profile warning and returns false.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;

public class ServerProfileValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        try{
            Integer in = Integer.parseInt(input);
            if(in>= 1 && in <= 3){
                return true;
            }
        }catch(Exception e){}

        String warningMessage = Constants.SERVER_PROFILE_INVALID_INPUT;
        ConsoleMessages.showWarning(warningMessage);
        return false;
    }
}
