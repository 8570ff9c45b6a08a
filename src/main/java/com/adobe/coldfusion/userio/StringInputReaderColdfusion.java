/*
 * Prompts for a string through Text-IO, repeating up to retries times until every validator
 * accepts it, and ends the installer with errorMessage when the attempts run out.
 */
package com.adobe.coldfusion.userio;

import com.adobe.coldfusion.Validators.InputValidator;

import org.beryx.textio.TextIO;
import org.beryx.textio.TextIoFactory;

public class StringInputReaderColdfusion extends InputReaderColdfusion<String> {
	@Override
	public String read(String prompt) {
		if(sectionHeading!=null)
			ConsoleMessages.startSectionWithHeading(sectionHeading);

		if(helpMessage!=null)
			ConsoleMessages.printHelpMessage(helpMessage);

		TextIO textIO = TextIoFactory.getTextIO();
		Boolean validInput = true;
		for (int retry = 0; retry < retries; retry++) {
			validInput = true;
			String userInputString = textIO.newStringInputReader().withDefaultValue(defaultValue)
					.withInputMasking(withInputMasking).withMinLength(0).read(prompt);
			for (InputValidator validator : validatorList) {
				if (validator.isInputValid(userInputString) == false) {
					validInput = false;
					break;
				}
			}
			if (validInput == true) {
				return userInputString;
			}
		}
		// With withRetries(0) the loop never runs, and this exit happens without any prompt.
		ConsoleMessages.errorAndExit(errorMessage);
		return null;
	}
}
