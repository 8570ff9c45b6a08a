package com.adobe.amp;

import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Replaces System.err: everything printed still reaches the console, and each line is also
 * logged as an error.
 */
public class ErrorLogger extends OutLogger {

    public ErrorLogger(PrintStream console) {
        super(console, LogManager.getLogger(ErrorLogger.class.getName()), Level.ERROR);
    }
}
