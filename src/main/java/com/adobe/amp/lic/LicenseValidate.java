package com.adobe.amp.lic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

/**
 * The evaluation check. The server runs for 30 days from its first start, whose date is recorded
 * under the server home at that start; there is no licence key.
 */
public class LicenseValidate {

	private static final int EVALUATION_DAYS = 30;
	private static final String FIRST_START_FILE = "lib" + File.separator + "evaluation.properties";
	private static final String FIRST_START = "firststart";

	/**
	 * Days left in the evaluation, as the last VerifyLicense() found them (0 once it has ended).
	 * -100 would mean that no expiry applies, which only a licence could give.
	 */
	public static int daysRemaining;

	/**
	 * Returns true inside the evaluation period. Past it, or when the recorded date is unreadable
	 * or lies in the future, it prints why and returns false.
	 */
	public static boolean VerifyLicense() {
		daysRemaining = 0;
		String home = System.getProperty("apim.home");
		if (home == null || home.isEmpty()) {
			System.out.println("Evaluation check failed: the server home (apim.home) is not set.");
			return false;
		}
		File record = new File(home, FIRST_START_FILE);
		LocalDate today = LocalDate.now();
		LocalDate firstStart;
		Properties properties = new Properties();
		try {
			if (record.exists()) {
				try (InputStream in = new FileInputStream(record)) {
					properties.load(in);
				}
				firstStart = LocalDate.parse(String.valueOf(properties.getProperty(FIRST_START)));
			} else {
				firstStart = today;
				properties.setProperty(FIRST_START, today.toString());
				record.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(record)) {
					properties.store(out, "First start of the evaluation");
				}
			}
		} catch (IOException | DateTimeParseException e) {
			System.out.println("Evaluation check failed: the first-start record " + record + " cannot be used (" + e.getMessage() + ").");
			return false;
		}
		long daysUsed = ChronoUnit.DAYS.between(firstStart, today);
		if (daysUsed < 0) {
			System.out.println("Evaluation check failed: the recorded first start " + firstStart + " lies in the future.");
			return false;
		}
		if (daysUsed >= EVALUATION_DAYS) {
			System.out.println("The " + EVALUATION_DAYS + "-day evaluation period, which began on " + firstStart
					+ ", ended on " + firstStart.plusDays(EVALUATION_DAYS) + ". The server will not start.");
			return false;
		}
		daysRemaining = (int) (EVALUATION_DAYS - daysUsed);
		return true;
	}
}
