package com.adobe.amp.connector.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One log message. The type is one of LoggerService's level bits: 1 error, 2 warning, 4 info,
 * 8 debug, 16 metrics, 32 user, 64 access.
 */
public class LogEvent {

	private int type;

	private String msg;

	private Throwable throwable;

	private String format;

	private String accessMsgFormat;

	public LogEvent(int type, String msg, Throwable throwable) {
		this.type = type;
		this.msg = msg;
		this.throwable = throwable;
	}

	public LogEvent(int type, String msg) {
		this(type, msg, null);
	}

	public int getType() {
		return type;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setAccessMsgFormat(String accessMsgFormat) {
		this.accessMsgFormat = accessMsgFormat;
	}

	/**
	 * Fills {server.date}, {log.level}, {log.message} and {log.exception} of the given format, or
	 * of the event's own format when the handler has none.
	 */
	public String getFormattedMessage(String format) {
		String text = format != null ? format : this.format;
		String exception = "";
		if (throwable != null) {
			StringWriter sw = new StringWriter();
			throwable.printStackTrace(new PrintWriter(sw));
			exception = System.lineSeparator() + sw.toString().trim();
		}
		String message = type == 64 && accessMsgFormat != null ? accessMsgFormat + " " + msg : msg;
		return FileLogEventHandler.expandServerDate(text).replace("{log.level}", getLevelName())
				.replace("{log.message}", String.valueOf(message)).replace("{log.exception}", exception);
	}

	private String getLevelName() {
		switch (type) {
		case 1:
			return "Error";
		case 2:
			return "Warning";
		case 4:
			return "Information";
		case 8:
			return "Debug";
		case 16:
			return "Metrics";
		case 32:
			return "User";
		default:
			return "Access";
		}
	}
}
