/*
 * A log handler that appends each event, formatted by getFormat(), as one line of a file. The file
 * is opened lazily on the first event and kept open. The heading is written only when the file was
 * missing or empty, and lines stay buffered until flush. The rotation settings and close delay are
 * only stored and returned.
 */
package com.adobe.amp.connector.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends formatted events to a file, opened on the first event. The rotation and close-delay
 * settings are only kept for the management interface; the installer's log needs neither.
 */
public class FileLogEventHandler extends LogEventHandler implements FileLogEventHandlerMBean {

	private String filename;

	private boolean deleteOnExit;

	private String rotationSize;

	private int rotationFiles = 1;

	private String heading;

	private long closeDelay;

	private BufferedWriter writer;

	public static String expandServerDate(String format) {
		// Every {server.date} becomes the current local time as month/day hours:minutes:seconds,
		// with no year.
		return format.replace("{server.date}", new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date()));
	}

	public synchronized boolean logEvent(LogEvent event) {
		try {
			if (writer == null) {
				File f = new File(filename);
				// This is checked before the FileWriter opens the file, because opening in append
				// mode creates a missing file and would hide that it was new.
				boolean isNew = !f.exists() || f.length() == 0;
				writer = new BufferedWriter(new FileWriter(f, true));
				// The file is registered only when the writer is first opened, so setting
				// deleteOnExit after the first event has no effect.
				if (deleteOnExit) {
					f.deleteOnExit();
				}
				if (isNew && heading != null) {
					writer.write(heading);
					writer.newLine();
				}
			}
			// Lines go into the BufferedWriter, so true means buffered, not yet on disk.
			writer.write(event.getFormattedMessage(getFormat()));
			writer.newLine();
			return true;
		} catch (IOException e) {
			// If opening failed, writer stays null and the next event tries to open the file
			// again.
			return false;
		}
	}

	public synchronized void flush() {
		try {
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
		}
	}

	public void setDeleteOnExit(boolean deleteOnExit) {
		this.deleteOnExit = deleteOnExit;
	}

	public boolean getDeleteOnExit() {
		return deleteOnExit;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public long getFileSize() {
		// Returns 0 when no filename is set; File.length also gives 0 for a file that does not
		// exist.
		return filename == null ? 0 : new File(filename).length();
	}

	public void setRotationSize(String rotationSize) {
		this.rotationSize = rotationSize;
	}

	public String getRotationSize() {
		return rotationSize;
	}

	public void setRotationFiles(int rotationFiles) {
		this.rotationFiles = rotationFiles;
	}

	public int getRotationFiles() {
		return rotationFiles;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getHeading() {
		return heading;
	}

	public void setCloseDelay(long delay) {
		closeDelay = delay;
	}

	public long getCloseDelay() {
		return closeDelay;
	}
}
