/*
 * Accepts only y or yes in any letter case; every other answer, including n, returns false without
 * a warning.
 */
package com.adobe.coldfusion.Validators;

public class EulaSecondPromptValidator implements InputValidator<String> {
    public Boolean isInputValid(String input){
        if (input.equalsIgnoreCase("y") || input.equalsIgnoreCase("yes")) {
            return true;

        } else{
            return false;
        }
    }
}
