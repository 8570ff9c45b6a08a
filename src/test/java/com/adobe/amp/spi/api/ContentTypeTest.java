/*
 * Checks how ContentType picks a response format from an Accept header among the offered types,
 * and how it parses a header value into media type and charset.
 */
package com.adobe.amp.spi.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContentTypeTest {

	/**
	 * Order matters: when nothing in the header decides, the first entry, JSON, is the one
	 * returned.
	 */
	private final List<ContentType> offered = Arrays.asList(ContentType.JSON, ContentType.APPLICATION_XML,
			ContentType.TEXT_HTML, ContentType.TEXT_XML, ContentType.TEXT_PLAIN);

	@Test
	void theAcceptHeaderPicksTheErrorFormat() {
		assertEquals(ContentType.TEXT_HTML,
				ContentType.getBestContentType("text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8", offered));
		assertEquals(ContentType.TEXT_XML, ContentType.getBestContentType("text/*;q=0.5, text/xml", offered));
		assertEquals(ContentType.TEXT_PLAIN, ContentType.getBestContentType("text/plain, */*;q=0.1", offered));
		// nothing acceptable, or anything: the first offered type
		assertEquals(ContentType.JSON, ContentType.getBestContentType("image/png", offered));
		assertEquals(ContentType.JSON, ContentType.getBestContentType("*/*", offered));
	}

	@Test
	void mediaTypeAndCharsetComeFromTheHeaderValue() {
		ContentType type = new ContentType("text/html; charset=\"UTF-8\"");
		assertEquals("text/html", type.getMediaType());
		assertEquals("UTF-8", type.getCharset());
		// Equality ignores the case of media type and charset and the quotes around the charset
		// value.
		assertEquals(new ContentType("TEXT/HTML;charset=utf-8"), type);
	}
}
