/*
 * Checks only that the answer is a recognised yes or no. y, yes, n and no in any case all return
 * true, so the caller must read the answer itself.
 */
package com.adobe.coldfusion.Validators;

public class ReRunValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        if (input.equalsIgnoreCase("y") || input.equalsIgnoreCase("yes")) {
            return true;
        } else if (input.equalsIgnoreCase("n") || input.equalsIgnoreCase("no")) {
            return true;
        }
        return false;
    }
}
