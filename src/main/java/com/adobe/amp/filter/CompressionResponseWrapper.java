/*
 * Callers get a single cached ServletOutputStream whose writes all go to one gzip stream, created
 * lazily over the wrapped response's own stream. A response that is never written to therefore
 * gets neither the gzip stream nor the Content-Encoding header. The gzip trailer only reaches the
 * client through flushBuffer, so that call must come after the last write.
 */
package com.adobe.amp.filter;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Sends the body gzip-compressed. The compressed stream is opened, and Content-Encoding set, on
 * the first write; flushBuffer ends it once the body is written.
 */
public class CompressionResponseWrapper extends HttpServletResponseWrapper {

	private GZIPOutputStream gzip;
	private ServletOutputStream outputStream;

	public CompressionResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			// Built once and returned on every later call, so every write from any caller feeds
			// the same gzip stream.
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					gzip().write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					gzip().write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return outputStream;
	}

	private GZIPOutputStream gzip() throws IOException {
		if (gzip == null) {
			// Set before the first compressed byte reaches the wrapped stream, because a header
			// set after the response is committed has no effect.
			setHeader("Content-Encoding", "gzip");
			gzip = new GZIPOutputStream(getResponse().getOutputStream());
		}
		return gzip;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (gzip != null) {
			// finish writes the pending compressed data and the trailer but leaves the wrapped
			// stream open, so super.flushBuffer can still push it out.
			gzip.finish();
		}
		super.flushBuffer();
	}
}
