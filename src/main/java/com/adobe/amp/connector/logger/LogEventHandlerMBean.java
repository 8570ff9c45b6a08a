/*
 * Management view of a handler: its format, logging one event, and flushing.
 */
package com.adobe.amp.connector.logger;

public interface LogEventHandlerMBean {

	public void setFormat(String format);

	public String getFormat();
	
	public boolean log(LogEvent event);

	public void flush();

}
