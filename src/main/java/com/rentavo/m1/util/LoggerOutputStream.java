/*
 * Sends text written to it to log4j at INFO level. Each chunk is tagged with type and with the
 * class and line of the first caller frame that lies outside this class and outside the java. and
 * sun. packages. Only the three-argument write logs anything; single-byte writes, whole-array
 * writes, flush and close do nothing.
 */
package com.rentavo.m1.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class LoggerOutputStream extends OutputStream {
    private static final Logger logger = Logger.getLogger(LoggerOutputStream.class);
    private final String type;

    public LoggerOutputStream(String type) {
        this.type = type;
    }

    @Override
    public void write(int b) throws IOException {
    }

    @Override
    public void write(byte[] b) throws IOException {
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // Falls back to the bottom frame when every frame is filtered out.
        StackTraceElement stackTraceElement = stacks[stacks.length - 1];
        for (int i = 1; i < stacks.length; i++) {
            String cls = stacks[i].getClassName();
            if (!cls.equals(LoggerOutputStream.class.getName()) && !cls.startsWith("java.") && !cls.startsWith("sun.")) {
                stackTraceElement = stacks[i];
                break;
            }
        }

        String msg = new String(b, off, len);
        // Chunks that hold only a line break are dropped.
        if(!(msg.equals("\r\n") || msg.equals("\n")))
    	logger.info("[" + type + "] [" + stackTraceElement.getClassName() + ":" + stackTraceElement.getLineNumber() + "] " + msg);
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }
}
