package com.adobe.amp.connector.logger;

/**
 * Management view of a file log handler. It adds file, rotation, heading and idle-close settings
 * to the common format and flush ones.
 */
public interface FileLogEventHandlerMBean extends LogEventHandlerMBean {

	/**
	 * Sets the delete on exit flag
	 * @param deleteOnExit whether the log file is deleted on exit
	 */
	public void setDeleteOnExit(boolean deleteOnExit);
	
	public boolean getDeleteOnExit();
	
	/**
	 * Sets the name of the log file.
	 * @param filename the name of the log file
	 */
	public void setFilename(String filename);

	/**
	 * Gets the name of the log file.
	 * @return the filename
	 */
	public String getFilename();
	
	/**
	 * Read-only; there is no matching setter.
	 */
	public long getFileSize();

	/**
	 * Sets the rotation size.
	 */
	public void setRotationSize(String rotationSize);

	/**
	 * Rotation size is exchanged as text, not as a number.
	 */
	public String getRotationSize();

	public void setRotationFiles(int rotationFiles);

	public int getRotationFiles();

	public void setHeading(String heading);

	public String getHeading();
	
	/** 
	 * Sets the delay after which the file handle should be 
	 * closed if no writes occur to it.
	 * @param delay the delay
	 */
	public void setCloseDelay(long delay);
	
	public long getCloseDelay();
}
