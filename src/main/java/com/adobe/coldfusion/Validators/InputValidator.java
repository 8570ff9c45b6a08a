/*
 * Common contract for the validators: report whether one input of type T is acceptable.
 */
package com.adobe.coldfusion.Validators;

@FunctionalInterface
public interface InputValidator<T> {
    Boolean isInputValid(T input);
}
