/*
 * Prompts for an integer through Text-IO, repeating up to retries times until every validator
 * accepts the value, then ends the installer with errorMessage.
 */
package com.adobe.coldfusion.userio;

import com.adobe.coldfusion.Validators.InputValidator;

import org.beryx.textio.TextIO;
import org.beryx.textio.TextIoFactory;

public class IntegerInputReaderColdfusion extends InputReaderColdfusion<Integer> {
	@Override
	public Integer read(String prompt) {
		if(sectionHeading!=null)
			ConsoleMessages.startSectionWithHeading(sectionHeading);

		if(helpMessage!=null)
			ConsoleMessages.printHelpMessage(helpMessage);

		TextIO textIO = TextIoFactory.getTextIO();
		Boolean validInput = true;
		for (int retry = 0; retry < retries; retry++) {
			validInput = true;
			Integer userInputInteger = textIO.newIntInputReader().withDefaultValue(defaultValue)
					.withInputMasking(withInputMasking).read(prompt);
			for (InputValidator validator : validatorList) {
				// The first rejecting validator ends this attempt, and the remaining validators
				// are not asked.
				if (validator.isInputValid(userInputInteger) == false) {
					validInput = false;
					break;
				}
			}
			if (validInput == true) {
				return userInputInteger;
			}
		}
		ConsoleMessages.errorAndExit(errorMessage);
		// errorAndExit ends the process, so this return only satisfies the compiler.
		return null;
	}
}
