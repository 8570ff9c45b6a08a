/*
 * Base for the installer's chained console prompts. The with* methods store settings that a
 * subclass reads inside read(prompt), and each returns this so calls can be chained.
 */
package com.adobe.coldfusion.userio;

import com.adobe.coldfusion.Validators.InputValidator;
import com.adobe.coldfusion.loc.Constants;

import java.util.ArrayList;

public abstract class InputReaderColdfusion<T> {
	T defaultValue = null;
	/**
	 * Number of attempts read allows; it stays 1 unless a validator is added or withRetries sets
	 * it.
	 */
	int retries = 1;
	Boolean withInputMasking = false;
	ArrayList<InputValidator> validatorList = new ArrayList<>();
	Boolean retryOverride = false;
	/**
	 * Shown by errorAndExit once every attempt has failed.
	 */
	String errorMessage = Constants.COLDFUSION_ERR_EXCEEDS_MAX_ATTEMPT;
	String helpMessage = null;
	String sectionHeading = null;

	public InputReaderColdfusion<T> withValidator(InputValidator validator) {
		this.validatorList.add(validator);
		// Adding a validator raises attempts to 5 unless withRetries came first. A later
		// withRetries overwrites the 5, so an explicit count wins in either order.
		this.retries = retryOverride==true? retries:5; 
		return this;
	}

	public InputReaderColdfusion<T> withDefaultValue(T defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public InputReaderColdfusion<T> withInputMasking(Boolean withInputMasking) {
		this.withInputMasking = withInputMasking;
		return this;
	}

	public InputReaderColdfusion<T> withRetries(Integer numOfRetries) {
		this.retries = numOfRetries;
		this.retryOverride = true;
		return this;
	}
	public InputReaderColdfusion<T> withCustomErrorMessage(String message){
		this.errorMessage = message;
		return this;
	}
	public InputReaderColdfusion<T> withHelpMessage(String helpMessage){this.helpMessage = helpMessage; return this;}

	public InputReaderColdfusion<T> withSectionHeading(String sectionHeading){
		this.sectionHeading = sectionHeading;
		return this;
	}

	public abstract T read(String prompt);
}
