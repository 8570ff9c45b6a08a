package com.adobe.coldfusion.utils;

import com.adobe.coldfusion.constants.InstallerProperties;
import com.adobe.coldfusion.constants.UserInputKeys;
import com.adobe.coldfusion.userio.ConsoleMessages;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers shared by every platform: commands, files, properties and checks.
 */
public class XPlatUtils {
	static Logger logger = LogManager.getLogger(XPlatUtils.class);

	public static void clearScreen() {
		ConsoleMessages.eraseScreen();
	}

	/**
	 * Splits the command line on white space and returns the trimmed output, or
	 * InstallerProperties.COLDFUSION_NZEC_STRING when the command fails.
	 */
	public static String exec(String cmd) {
		return exec(cmd.trim().split("\\s+"));
	}

	public static String exec(String[] cmd) {
		ArrayList<String> result = exec(cmd, true);
		return "0".equals(result.get(0)) ? result.get(1) : InstallerProperties.COLDFUSION_NZEC_STRING;
	}

	/**
	 * Runs the command and waits for it. Index 0 holds the exit value, or
	 * InstallerProperties.COLDFUSION_NZEC_STRING when the command cannot run; index 1 holds the
	 * trimmed output, with the error output merged in when mergeErrorStream is true.
	 */
	public static ArrayList<String> exec(String[] cmd, boolean mergeErrorStream) {
		ArrayList<String> result = new ArrayList<>();
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(mergeErrorStream).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			result.add(Integer.toString(process.waitFor()));
			result.add(output.trim());
		} catch (IOException | InterruptedException e) {
			logger.error("Unable to run " + String.join(" ", cmd), e);
			result.add(InstallerProperties.COLDFUSION_NZEC_STRING);
			result.add(String.valueOf(e.getMessage()));
		}
		return result;
	}

	public static Boolean isFilePresent(String fileName) {
		return new File(fileName).isFile();
	}

	/**
	 * At least 8 characters, with an upper case letter, a lower case letter, a digit and a
	 * character that is none of these.
	 */
	public static boolean isPasswordComplex(String password) {
		return password.length() >= 8 && password.chars().anyMatch(Character::isUpperCase)
				&& password.chars().anyMatch(Character::isLowerCase) && password.chars().anyMatch(Character::isDigit)
				&& password.chars().anyMatch(c -> !Character.isLetterOrDigit(c));
	}

	/**
	 * A port is active when something on this machine accepts a connection on it.
	 */
	public static boolean isPortActive(Integer port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns an empty map when no file is named (a silent uninstall needs none) or the file cannot
	 * be read.
	 */
	public static HashMap<String, String> readPropertiesFileIntoHashMap(String fileName) {
		HashMap<String, String> map = new HashMap<>();
		Properties properties = new Properties();
		if (fileName == null)
			return map;
		try (Reader reader = new FileReader(fileName, StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			logger.warn("Unable to read " + fileName + ": " + e.getMessage());
		}
		for (String key : properties.stringPropertyNames()) {
			map.put(key, properties.getProperty(key));
		}
		return map;
	}

	/**
	 * Writes the entries with a value, leaving out the sensitive inputs (passwords and serial
	 * numbers) named by UserInputKeys.getSensitiveUserInputs.
	 */
	public static void writeHashMapToPropertiesFile(HashMap<String, String> map, String fileName) {
		Properties properties = new Properties();
		map.forEach((key, value) -> {
			if (value != null && !UserInputKeys.getSensitiveUserInputs().contains(key))
				properties.setProperty(key, value);
		});
		File file = new File(fileName);
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			properties.store(writer, null);
		} catch (IOException e) {
			logger.error("Unable to write " + fileName, e);
		}
	}

	/**
	 * Replaces every match of the regular expression; a missing file is only logged.
	 */
	public static void replaceInFile(String fileName, String regex, String replacement) {
		Path path = Paths.get(fileName);
		try {
			String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			Files.write(path, content.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.warn("Unable to update " + fileName + ": " + e.getMessage());
		}
	}

	public static void changeUnixPermission(String path, String octalMode, boolean recursive) {
		String[] cmd = recursive ? new String[] { "chmod", "-R", octalMode, path } : new String[] { "chmod", octalMode, path };
		exec(cmd, true);
	}
}
