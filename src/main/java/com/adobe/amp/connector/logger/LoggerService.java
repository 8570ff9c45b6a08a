/*
 * Filters messages by per-level enable flags, wraps each accepted one in a LogEvent with a numeric
 * type, and passes it to the registered handlers in the order they were added. createDefaultLogger
 * builds one shared instance whose first handler buffers events until another handler drains them.
 * The static serverLogFormat keeps the last non-null format set on any instance and seeds the
 * default logger.
 */
package com.adobe.amp.connector.logger;

import java.util.ArrayList;
import java.util.Iterator;

public class LoggerService implements Logger {

	/**
	 * Error, warning, info and user messages are logged by default; debug, metrics and access
	 * messages are dropped until enabled.
	 */
	private boolean errorEnabled = true;

	private boolean warningEnabled = true;

	private boolean infoEnabled = true;

	private boolean debugEnabled = false;

	private boolean metricsEnabled = false;

	private boolean userEnabled = true;

	private boolean accessEnabled = false;

	/**
	 * Stored and returned only; nothing here schedules metrics output.
	 */
	private int metricsLogFrequency = 0;

	private String metricsFormat;

	private String format;

	private String accessFormat;

	private static Logger defaultLogger;

	private static String serverLogFormat;

	private ArrayList handlers = new ArrayList();

	/**
	 * Builds the shared logger on the first call only; later calls return it unchanged, so formats
	 * later set on other instances do not reach it. If serverLogFormat is still null, the format
	 * stays null and getFormat falls back to its built-in pattern.
	 */
	public synchronized static Logger createDefaultLogger() {
		if (defaultLogger == null) {
			defaultLogger = new LoggerService();
			// The next statement will ensure that the default format is set to
			// what was in the serverLogFormat variable.
			defaultLogger.setFormat(serverLogFormat);
			defaultLogger.setAccessFormat("%a %c %m %U %H %s %l");
			// With the buffer registered first, each event is stored before any later handler
			// drains the store.
			defaultLogger.addLogEventHandler(new BufferLogEventHandler());
		}
		return defaultLogger;
	}

	public void addLogEventHandler(LogEventHandler handler) {
		handlers.add(handler);
	}

	public boolean isErrorEnabled() {
		return errorEnabled;
	}

	public void setErrorEnabled(boolean enable) {
		errorEnabled = enable;
	}

	public boolean isWarningEnabled() {
		return warningEnabled;
	}

	public void setWarningEnabled(boolean enable) {
		warningEnabled = enable;
	}

	public boolean isInfoEnabled() {
		return infoEnabled;
	}

	public void setInfoEnabled(boolean enable) {
		infoEnabled = enable;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean enable) {
		debugEnabled = enable;
	}

	public boolean isMetricsEnabled() {
		return metricsEnabled;
	}

	public void setMetricsEnabled(boolean enable) {
		metricsEnabled = enable;
	}

	public boolean isUserEnabled() {
		return userEnabled;
	}

	public boolean isAccessEnabled() {
		return accessEnabled;
	}

	public void setUserEnabled(boolean enable) {
		userEnabled = enable;
	}

	public void setAccessEnabled(boolean enable) {
		accessEnabled = enable;
	}

	public void logError(String msg) {
		logError(msg, null);
	}

	public void logError(Throwable throwable) {
		if (throwable != null) {
			// getMessage may return null, which is passed on as the message.
			logError(throwable.getMessage(), throwable);
		} else {
			// A null throwable still produces an error event, with an empty message.
			logError("");
		}
	}

	public void logError(String msg, Throwable throwable) {
		if (isErrorEnabled()) {
			// ConsoleLogEventHandler routes type 1 events to stderr.
			log(new LogEvent(1, msg, throwable));
		}
	}

	public void logWarning(String msg) {
		logWarning(msg, null);
	}

	public void logWarning(Throwable throwable) {
		if (throwable != null) {
			logWarning(throwable.getMessage(), throwable);
		} else {
			logWarning("");
		}
	}

	public void logWarning(String msg, Throwable throwable) {
		if (isWarningEnabled()) {
			log(new LogEvent(2, msg, throwable));
		}
	}

	public void logInfo(String msg) {
		logInfo(msg, null);
	}

	public void logInfo(String msg, Throwable throwable) {
		if (isInfoEnabled()) {
			log(new LogEvent(4, msg, throwable));
		}
	}

	public void logDebug(String msg) {
		logDebug(msg, null);
	}

	public void logDebug(String msg, Throwable throwable) {
		if (isDebugEnabled()) {
			log(new LogEvent(8, msg, throwable));
		}
	}

	public void logUser(String msg) {
		logUser(msg, null);
	}

	public void logUser(String msg, Throwable throwable) {
		if (isUserEnabled()) {
			log(new LogEvent(32, msg, throwable));
		}
	}

	public void logMetrics(String msg) {
		if (isMetricsEnabled()) {
			// Metrics and access events carry no throwable.
			log(new LogEvent(16, msg));
		}
	}

	public void logAccess(String msg) {
		if (isAccessEnabled()) {
			log(new LogEvent(64, msg));
		}
	}

	public void setMetricsLogFrequency(int sec) {
		metricsLogFrequency = sec;
	}

	public int getMetricsLogFrequency() {
		return metricsLogFrequency;
	}

	public void setMetricsFormat(String format) {
		metricsFormat = format;
	}

	public String getMetricsFormat() {
		return metricsFormat;
	}

	public Logger getLoggerService() {
		return this;
	}

	/**
	 * A null argument clears this instance's format, so getFormat returns its default, but leaves
	 * serverLogFormat unchanged.
	 */
	public void setFormat(String format) {
		this.format = format;
		if (format != null) {
			serverLogFormat = format;
		}
	}

	public void setAccessFormat(String format) {
		accessFormat = format;
	}

	public String getFormat() {
		return format != null ? format
				: "{server.date} {log.level} {log.message}{log.exception}";
	}

	public String getAccessFormat() {
		return accessFormat != null ? accessFormat
				: "%a %c %m %U %H %s %l";
	}

	public void flush() {
		Iterator i = handlers.iterator();
		while (i.hasNext()) {
			LogEventHandlerMBean eh = (LogEventHandlerMBean) i.next();
			eh.flush();
		}
	}

	/**
	 * Lifecycle hooks with nothing to do.
	 */
	public void start() throws Exception {
	}

	public void stop() throws Exception {
	}

	public static String getServerLogFormat() {
		return serverLogFormat;
	}

	/**
	 * Stamps the event with this logger's format after FileLogEventHandler.expandServerDate
	 * processes it, and type 64 access events also get the access format. Handlers then run in
	 * order; the first to return false stops delivery to the rest, while BufferLogEventHandler and
	 * ConsoleLogEventHandler always return true.
	 */
	protected void log(LogEvent event) {
		event.setFormat(FileLogEventHandler.expandServerDate(getFormat()));
		// access events carry their own message format
		if (event.getType() == 64) {
			event.setAccessMsgFormat(getAccessFormat());
		}
		Iterator i = handlers.iterator();
		while (i.hasNext()) {
			LogEventHandlerMBean eh = (LogEventHandlerMBean) i.next();
			boolean b = eh.log(event);
			if (!b) {
				break;
			}
		}
	}
}
