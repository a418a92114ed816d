/*
 * Defines a levelled logging interface whose default three-argument log adds a throwable's stack
 * trace to the message, after a line separator, and then passes it to the two-argument log.
 */
package com.jcraft.jsch;

import java.io.PrintWriter;
import java.io.StringWriter;

public interface Logger {
    int DEBUG = 0;
    int INFO = 1;
    int WARN = 2;
    int ERROR = 3;
    int FATAL = 4;

    boolean isEnabled(int level);
    void log(int level, String message);

    default void log(int level, String message, Throwable throwable) {
        // Checking the level first skips building the stack trace when that level is disabled.
        if (!isEnabled(level)) {
            return;
        }
        if (null != throwable) {
            final StringWriter stringWriter = new StringWriter();
            try (final PrintWriter printWriter = new PrintWriter(stringWriter, true)) {
                throwable.printStackTrace(printWriter);
            }
            message += System.lineSeparator() + stringWriter.toString();
        }
        log(level, message);
    }
}
