/*
 * Rejects every input unconditionally and never prints a warning.
 */
package com.adobe.coldfusion.Validators;

public class TemplateForValidator implements InputValidator<String> {
    public Boolean isInputValid(String inputs){
        return false;
    }
}
