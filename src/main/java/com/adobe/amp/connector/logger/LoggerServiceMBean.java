/*
 * Management interface for a logger: an enable flag per level, the matching log methods, metrics,
 * log and access formats, and flushing.
 */
package com.adobe.amp.connector.logger;

public interface LoggerServiceMBean {

    public boolean isErrorEnabled();

    public void setErrorEnabled(boolean b);

    public boolean isWarningEnabled();

    public void setWarningEnabled(boolean b);

    public boolean isInfoEnabled();

    public void setInfoEnabled(boolean b);

    public boolean isDebugEnabled();

    public void setDebugEnabled(boolean b);

    public boolean isMetricsEnabled();

    public void setMetricsEnabled(boolean b);

    public boolean isUserEnabled();

    public void setUserEnabled(boolean b);

    public void setAccessEnabled(boolean b);

    public boolean isAccessEnabled();

    /**
     * In LoggerService each log method here drops the message unless the matching is...Enabled
     * flag is true.
     */
    public void logError(String msg);

    public void logError(Throwable t);

    public void logError(String msg, Throwable t);

    public void logWarning(String msg);

    public void logWarning(Throwable t);

    public void logWarning(String msg, Throwable t);

    public void logInfo(String msg);

    public void logInfo(String msg, Throwable t);

    public void logDebug(String msg);

    public void logDebug(String msg, Throwable t);

    public void logUser(String msg);

    public void logUser(String msg, Throwable t);

    /**
     * These two take no Throwable, unlike the other levels.
     */
    public void logMetrics(String msg);

    public void logAccess(String msg);

    public void setMetricsLogFrequency(int sec);

    public int getMetricsLogFrequency();

    public void setMetricsFormat(String format);

    public String getMetricsFormat();

    /**
     * LoggerService forwards this to each handler in registration order.
     */
    public void flush();

    public void setFormat(String format);

    public String getAccessFormat();

    public void setAccessFormat(String accessFormat);

    public String getFormat();

    /**
     * LoggerService returns itself here.
     */
    public Logger getLoggerService();

}
