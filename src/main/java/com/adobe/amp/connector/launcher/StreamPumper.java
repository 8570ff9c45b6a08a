package com.adobe.amp.connector.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another until end of stream or the first read error.
 */
class StreamPumper implements Runnable {

    private InputStream is;
    private OutputStream os;

    public StreamPumper(InputStream is, OutputStream os) {
        this.is = is;
        this.os = os;
    }

    public void run() {
        byte[] buf = new byte[1024];
        int n;
        try {
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
                os.flush();
            }
        } catch (IOException e) {
        }
    }
}
