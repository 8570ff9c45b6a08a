/*
 * Checks the evaluation period against a record file, lib/evaluation.properties under the
 * apim.home directory, holding a firststart date. Each test writes the date it needs, calls
 * VerifyLicense and reads the static daysRemaining; the record is deleted after each test.
 */
package com.adobe.amp.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseValidateTest {

	/**
	 * Needs the apim.home system property and an existing lib directory beneath it.
	 */
	private final Path record = Paths.get(System.getProperty("apim.home"), "lib", "evaluation.properties");

	@AfterEach
	void startAfresh() throws IOException {
		Files.deleteIfExists(record);
	}

	private void firstStart(LocalDate date) throws IOException {
		// LocalDate.toString writes the ISO form yyyy-MM-dd.
		Files.write(record, ("firststart=" + date + "\n").getBytes());
	}

	@Test
	void theFirstStartRecordsTheDateAndOpensThirtyDays() throws IOException {
		// With no record, the call is a first start: it writes today's date and opens the full
		// period.
		Files.deleteIfExists(record);
		assertTrue(LicenseValidate.VerifyLicense());
		assertEquals(30, LicenseValidate.daysRemaining);
		assertTrue(new String(Files.readAllBytes(record)).contains("firststart=" + LocalDate.now()));
	}

	@Test
	void passesOnTheLastDayAndFailsPastTheThirtieth() throws IOException {
		// A start 29 days ago leaves 1 day and passes; 30 days ago leaves 0 and fails.
		firstStart(LocalDate.now().minusDays(29));
		assertTrue(LicenseValidate.VerifyLicense());
		assertEquals(1, LicenseValidate.daysRemaining);

		firstStart(LocalDate.now().minusDays(30));
		assertFalse(LicenseValidate.VerifyLicense());
		assertEquals(0, LicenseValidate.daysRemaining);
	}

	@Test
	void aFirstStartInTheFutureOrAnUnreadableRecordFails() throws IOException {
		firstStart(LocalDate.now().plusDays(5));
		assertFalse(LicenseValidate.VerifyLicense());

		// A value that is not a date must fail, not pass.
		Files.write(record, "firststart=someday\n".getBytes());
		assertFalse(LicenseValidate.VerifyLicense());
	}
}
