/*
 * Runs ProductInfo.main with System.out swapped for a buffer, restoring the stream in finally, and
 * checks the printed line against the messages bundle.
 */
package com.adobe.amp.productinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class ProductInfoTest {

	@Test
	void printsTheBaseBuildFromTheBundle() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.adobe.amp.productinfo.messages");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			ProductInfo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The test expects update level "0", the base build with no update.
		assertEquals("0", bundle.getString("apimanager.updatelevel"));
		// parseInt normalizes the bundle's build number; for example "0042" would print as 42.
		assertEquals("Base Build number : " + Integer.parseInt(bundle.getString("apimanager.build")),
				buffer.toString().trim());
	}
}
