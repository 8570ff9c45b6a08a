/*
 * Pumps two input streams, given as a process's output and error streams, on two daemon threads:
 * each goes line by line to a Logger when one was supplied, otherwise to a StreamPumper with
 * System.out or System.err. Both set...Stream methods must be called before start, which starts
 * both threads unchecked. stop then blocks, without interrupting, until both pump threads finish.
 */
package com.adobe.amp.connector.launcher;

import com.adobe.amp.connector.logger.Logger;

import java.io.InputStream;
import java.io.OutputStream;

public class JRunPumpStreamHandler {

    private Thread    inputThread;
    private Thread    errorThread;
    private Logger    outLogger;
    private Logger    errLogger;

    /**
     * Leaves both loggers null, so both pumps use the console streams.
     */
    public JRunPumpStreamHandler() {
    }

    public JRunPumpStreamHandler(final Logger outLogger, final Logger errLogger) {
        this.outLogger   = outLogger;
        this.errLogger   = errLogger;
    }

    public JRunPumpStreamHandler(final Logger outAndErr) {
        this(outAndErr, outAndErr);
    }

    public void setProcessOutputStream(final InputStream is) {
        inputThread = createPump(is, outLogger, System.out);
    }

    public void setProcessErrorStream(final InputStream is) {
        errorThread = createPump(is, errLogger, System.err);
    }

    public void start() {
        inputThread.start();
        errorThread.start();
    }

    /**
     * An interrupt during join is remembered, the join is retried until the thread dies, and the
     * interrupt flag is restored at the end.
     */
    public void stop() {
        boolean interrupted = false;
        for (Thread pump : new Thread[] { inputThread, errorThread }) {
            while (pump.isAlive()) {
                try {
                    pump.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private Thread createPump(InputStream is, Logger logger, OutputStream out) {
        Thread result = null;
        if (logger != null) {
            result = new Thread(new LoggerPumper(is, logger));
        } else {
            result = new Thread(new StreamPumper(is, out));
        }

        // As daemons, the pumps do not keep the JVM running if a stream never closes.
        result.setDaemon(true);
        return result;
    }
}
