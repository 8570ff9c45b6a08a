/*
 * Checks that Encryptor round-trips text under one seed, refuses ciphertext made under another
 * seed or plain input with CryptoException, and supports moving stored values from an old seed to
 * a new one.
 */
package com.adobe.amp.spi.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EncryptorTest {

	@Test
	void decryptsWhatItEncryptedAndRefusesOtherSeeds() {
		Encryptor encryptor = new Encryptor("3f7b0d4c900dab42");
		String encrypted = encryptor.encrypt("client-secret");

		assertNotEquals("client-secret", encrypted);
		assertEquals("client-secret", encryptor.decrypt(encrypted));
		// A second instance built from the same seed decrypts it too, so the result does not
		// depend on per-instance state.
		assertEquals("client-secret", new Encryptor("3f7b0d4c900dab42").decrypt(encrypted));
		assertThrows(Encryptor.CryptoException.class, () -> new Encryptor("0000000000000000").decrypt(encrypted));
		assertThrows(Encryptor.CryptoException.class, () -> encryptor.decrypt("client-secret"));
	}

	@Test
	void reEncryptsFromTheOldSeedToTheNewOne() {
		String stored = new Encryptor("old-seed").encrypt("api-key");

		Encryptor migrating = new Encryptor("new-seed", "old-seed");
		// With two seeds but fail-safe mode off, the value encrypted under the old seed is
		// refused.
		assertThrows(Encryptor.CryptoException.class, () -> migrating.decrypt(stored));
		// In fail-safe mode decrypt falls back to the old seed, while encrypt writes under the new
		// one; decrypting and encrypting again re-saves the value.
		migrating.setFailSafeMode(true);
		String resaved = migrating.encrypt(migrating.decrypt(stored));

		Encryptor migrated = new Encryptor("new-seed");
		assertEquals("api-key", migrated.decrypt(resaved));
		assertThrows(Encryptor.CryptoException.class, () -> migrated.decrypt(stored));
	}
}
