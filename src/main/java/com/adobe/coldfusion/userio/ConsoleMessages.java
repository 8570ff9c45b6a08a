/*
 * Prints colour-coded installer messages to the terminal through Jansi and copies warnings, errors
 * and successes to the log. Those three share one layout: a dash rule sized to the message, the
 * coloured text, a second rule and a blank line. In silent mode they only log, and errorAndExit
 * still ends the process with status 3. Headings, help text and screen clearing print without
 * logging.
 */
package com.adobe.coldfusion.userio;

import com.adobe.coldfusion.InstallUninstallAction;
import com.adobe.coldfusion.constants.StaticVars;
import com.adobe.coldfusion.enums.InstallerMode;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fusesource.jansi.Ansi;

public class ConsoleMessages {
	static Logger logger = LogManager.getLogger(InstallUninstallAction.class);

	public static void showWarning(String warningMessage) {
		logger.warn(warningMessage);
		// Silent mode logs only, so nothing reaches the console.
		if (StaticVars.installerMode == InstallerMode.SILENT)
			return;

		printLineWithMaxScreenLength(warningMessage.length(), Ansi.Color.YELLOW);
		System.out.println(Ansi.ansi().newline().fg(Ansi.Color.YELLOW).a(warningMessage).reset());
		printLineWithMaxScreenLength(warningMessage.length(), Ansi.Color.YELLOW);
		System.out.println(Ansi.ansi().newline().reset());
	}

	public static void errorAndExit(String errorMessage) {
		logger.error(errorMessage);
		// Silent runs skip the coloured output but end with the same exit status 3 as interactive
		// runs.
		if (StaticVars.installerMode == InstallerMode.SILENT)
			System.exit(3);

		printLineWithMaxScreenLength(errorMessage.length(), Ansi.Color.RED);
		System.out.println(Ansi.ansi().newline().fg(Ansi.Color.RED).a(errorMessage).reset());
		printLineWithMaxScreenLength(errorMessage.length(), Ansi.Color.RED);
		System.out.println(Ansi.ansi().newline().reset());
		System.exit(3);
	}

	public static void printSuccessMessage(String successMessage) {
		logger.info(successMessage);
		if (StaticVars.installerMode == InstallerMode.SILENT)
			return;

		printLineWithMaxScreenLength(successMessage.length(), Ansi.Color.GREEN);
		System.out.println(Ansi.ansi().newline().fg(Ansi.Color.GREEN).a(successMessage).reset());
		printLineWithMaxScreenLength(successMessage.length(), Ansi.Color.GREEN);
		System.out.println(Ansi.ansi().newline().reset());
	}

	private static void printLineWithMaxScreenLength(int length, Ansi.Color color) {
		// Caps the rule at the terminal width so it does not wrap: a 120-character message on an
		// 80-column terminal gets 80 dashes.
		length = length > StaticVars.terminalColumns ? StaticVars.terminalColumns : length;
		System.out.print(Ansi.ansi().fg(color).a(StringUtils.repeat("-", length)).reset());
	}

	private static void printHr() {
		System.out.print(
				Ansi.ansi().newline().a(StringUtils.repeat("=", StaticVars.terminalColumns)).newline().reset());
	}

	public static void startSectionWithHeading(String heading) {
		printHr();
		System.out.println(heading);
		// Underlines the heading with one dash per character, without the terminal-width cap used
		// by the message rules.
		System.out.println(Ansi.ansi().a(StringUtils.repeat("-", heading.length())).newline().reset());
	}

	public static void printHelpMessage(String helpMessage) {
		System.out.println("");
		System.out.println(helpMessage + "\n");
	}

	public static void printToAnsiConsole(String message) {
		try {
			System.out.println(Ansi.ansi().a(message).reset());
		} catch (Error | Exception ignore) {
			System.out.println(message);
		}
	}

	public static void eraseScreen(){
		try {
			System.out.println(Ansi.ansi().eraseScreen().cursor(1,1).reset());
		} catch (Error | Exception ignore) {
			try {
				printToAnsiConsole("\033[H\033[2J");
			} catch (Error | Exception ignore2) {
				System.out.println("");
			}
		}
	}
}
