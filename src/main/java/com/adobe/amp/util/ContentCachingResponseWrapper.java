package com.adobe.amp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps the body a servlet writes instead of sending it, so that it can be read and then sent with
 * copyBodyToResponse, which also flushes the wrapped response. Status and headers go to the
 * wrapped response as they are set.
 */
public class ContentCachingResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public ContentCachingResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					content.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					content.write(b, off, len);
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

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	@Override
	public void flushBuffer() {
		if (writer != null) {
			writer.flush();
		}
	}

	/**
	 * Reads the body written so far when it is first read, so it can be taken before the servlet
	 * writes.
	 */
	public InputStream getContentInputStream() {
		return new InputStream() {
			private InputStream in;

			private InputStream in() {
				if (in == null) {
					flushBuffer();
					in = new ByteArrayInputStream(content.toByteArray());
				}
				return in;
			}

			@Override
			public int read() throws IOException {
				return in().read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return in().read(b, off, len);
			}
		};
	}

	public int getContentSize() {
		flushBuffer();
		return content.size();
	}

	public void copyBodyToResponse() throws IOException {
		flushBuffer();
		if (content.size() > 0) {
			content.writeTo(getResponse().getOutputStream());
		}
		getResponse().flushBuffer();
	}
}
