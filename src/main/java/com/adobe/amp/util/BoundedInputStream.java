package com.adobe.amp.util;

import java.io.InputStream;

/**
 * Reads at most the given number of bytes of a stream, so an upload can't be read without end.
 */
public class BoundedInputStream extends org.apache.commons.io.input.BoundedInputStream {

	public BoundedInputStream(InputStream in, long size) {
		super(in, size);
	}
}
