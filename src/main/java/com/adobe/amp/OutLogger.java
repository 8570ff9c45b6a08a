package com.adobe.amp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replaces System.out: everything printed still reaches the console, and each line is also
 * logged, so that it lands in the server's log files.
 */
public class OutLogger extends PrintStream {

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final Logger logger;
    private final Level level;
    /** Set while a line is being logged, so that output of the logging itself is not logged again. */
    private final ThreadLocal<Boolean> logging = ThreadLocal.withInitial(() -> false);

    public OutLogger(PrintStream console) {
        this(console, LogManager.getLogger(OutLogger.class.getName()), Level.INFO);
    }

    OutLogger(PrintStream console, Logger logger, Level level) {
        super(console, true);
        this.logger = logger;
        this.level = level;
    }

    @Override
    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        if (logging.get()) {
            return;
        }
        for (int i = off; i < off + len; i++) {
            if (buf[i] == '\n') {
                String text = line.toString().replaceAll("\r$", "");
                line.reset();
                logging.set(true);
                try {
                    logger.log(level, text);
                } finally {
                    logging.set(false);
                }
            } else {
                line.write(buf[i]);
            }
        }
    }
}
