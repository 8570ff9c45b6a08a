/*
 * Splits the input on commas and passes each token to IPValidate.getExpandedIPNValidate. A null or
 * empty result for any token, or any exception, prints one warning and rejects the whole list;
 * empty input passes.
 */
package com.adobe.coldfusion.Validators;

import com.adobe.coldfusion.loc.Constants;
import com.adobe.coldfusion.userio.ConsoleMessages;
import com.adobe.coldfusion.utils.IPValidate;

import java.util.StringTokenizer;

public class AdminIpValidator implements InputValidator<String> {

    public Boolean isInputValid(String input){
        // No address list was entered, so it passes without a warning.
        if(input.isEmpty()){
            return true;
        }

        try{
            // StringTokenizer skips empty fields, so "a,,b" yields two tokens and a string of only
            // commas yields none and passes.
            StringTokenizer allowedIPList = new StringTokenizer(input, ",");
            while (allowedIPList.hasMoreTokens()){
                String curAdminIP = IPValidate.getExpandedIPNValidate(allowedIPList.nextToken());
                if(curAdminIP == null || curAdminIP.equals("")){
                    ConsoleMessages.showWarning(Constants.IP_ADDRESS_INVALID_INPUT);
                    return false;
                }
            }
        } catch(Exception e){
            ConsoleMessages.showWarning(Constants.IP_ADDRESS_INVALID_INPUT);
            return false;
        }
        return true;
    }
}
