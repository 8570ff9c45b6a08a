/*
 * Reads a stream as lines of text in the platform default charset and logs each line at info
 * level. It ends when readLine returns null at end of stream or a read throws.
 */
package com.adobe.amp.connector.launcher;

import com.adobe.amp.connector.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class LoggerPumper implements Runnable {

    private static final int   SLEEP       = 5;

    private BufferedReader     reader;
    private Logger             logger;

    public LoggerPumper(InputStream is, Logger logger) {
        this.reader = new BufferedReader(new InputStreamReader(is));
        this.logger = logger;
    }

    public void run() {
        try {
            String str = null;
            while ((str = reader.readLine()) != null) {
                logger.logInfo(str);

                try {
                    // Pauses 5 ms after each line, so 1,000 lines take at least 5 seconds to pump;
                    // an interrupt only cuts one pause short.
                    Thread.sleep(SLEEP);
                } catch (InterruptedException e) {
                }
            }
        } catch (IOException e) {
        }
    }

}
