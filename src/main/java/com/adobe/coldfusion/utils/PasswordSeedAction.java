package com.adobe.coldfusion.utils;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;

/**
 * Gives the install its own seed in cfusion/lib/seed.properties, from which the server derives
 * the keys that protect its stored passwords.
 */
public class PasswordSeedAction {

	/**
	 * Writes a new random seed; returns false when no install location is given.
	 */
	public boolean updateColdfusionSeed(String installLocation) {
		if (installLocation == null)
			return false;
		byte[] seed = new byte[16];
		new SecureRandom().nextBytes(seed);
		HashMap<String, String> seedProperties = new HashMap<>();
		seedProperties.put("seed", HexFormat.of().formatHex(seed));
		XPlatUtils.writeHashMapToPropertiesFile(seedProperties,
				installLocation + File.separator + "cfusion" + File.separator + "lib" + File.separator + "seed.properties");
		return true;
	}
}
