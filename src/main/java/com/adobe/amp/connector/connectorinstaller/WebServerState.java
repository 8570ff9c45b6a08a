/*
 * Holds a web server's run state as one of four int codes, written through the setters and read
 * through the is-methods and toString. A new instance starts unknown, and isStarted counts unknown
 * as started, so isStarted and isUnknown are both true until a setter runs.
 */
package com.adobe.amp.connector.connectorinstaller;

/*
 * state starts out as unknown
 */
public class WebServerState {
    // unknown state is treated as started
    static final int WS_STATE_UNKNOWN = 0; 
    static final int WS_STATE_STARTED = 1;
    static final int WS_STATE_STOPPED = 2;
    static final int WS_STATE_DISABLED = 3;

    /**
     * Always one of the four WS_STATE_* codes, since only the constructor and the setters write
     * it.
     */
    private int state;

    public WebServerState() {
        state = WS_STATE_UNKNOWN;
    }

    public void setStarted() {
        state = WS_STATE_STARTED;
    }

    public void setStopped() {
        state = WS_STATE_STOPPED;
    }

    public void setUnknown() {
        state = WS_STATE_UNKNOWN;
    }

    public void setDisabled() {
        state = WS_STATE_DISABLED;
    }
    /*
     * an unknown state also counts as started
     */
    public boolean isStarted() {
        return state == WS_STATE_STARTED || state == WS_STATE_UNKNOWN;
    }

    public boolean isStopped() {
        return state == WS_STATE_STOPPED;
    }

    public boolean isUnknown() {
        return state == WS_STATE_UNKNOWN;
    }

    public boolean isDisabled() {
        return state == WS_STATE_DISABLED;
    }

    @Override
    public String toString() {
        if (state == WS_STATE_STARTED)
            return "started";
        if (state == WS_STATE_STOPPED)
            return "stopped";
        if (state == WS_STATE_DISABLED)
            return "disabled";
        // Reached only for the unknown code, because no other value can be stored.
        return "unknown";
    }
}
