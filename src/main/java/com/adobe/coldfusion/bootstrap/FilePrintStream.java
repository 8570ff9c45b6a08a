/*
 * Autoflushing PrintStream whose underlying stream can be swapped after log rotation reopens a
 * file.
 */
package com.adobe.coldfusion.bootstrap;

import java.io.OutputStream;
import java.io.PrintStream;

class FilePrintStream extends PrintStream {
	public FilePrintStream(OutputStream out) {
		super(out, true);
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}
}
