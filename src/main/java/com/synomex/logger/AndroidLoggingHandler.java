/*
 * Bridges java.util.logging to android.util.Log. reset makes one handler the root logger's only
 * handler, and publish turns each record that passes isLoggable into a single Log.println call.
 */
package com.synomex.logger;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends java.util.logging records (used by the socket.io client) to the Android log.
 */
public class AndroidLoggingHandler extends Handler {

    /**
     * Replaces every handler of the root logger with the given one.
     */
    public static void reset(Handler rootHandler) {
        // The empty name gives the root logger, which receives records from named loggers that
        // pass them to their parents; after the loop, those records reach only rootHandler.
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(rootHandler);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
        // Android log tags are capped at 23 characters. The tail is kept because it is the most
        // specific part of a dotted logger name: a 30-character name keeps characters 8 to 30.
        if (tag.length() > 23) {
            tag = tag.substring(tag.length() - 23);
        }
        String message = record.getMessage() == null ? "" : record.getMessage();
        if (record.getThrown() != null) {
            message += '\n' + Log.getStackTraceString(record.getThrown());
        }
        Log.println(getAndroidLevel(record.getLevel()), tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * SEVERE and above map to ERROR, WARNING to WARN and INFO to INFO. CONFIG and every finer
     * level fall through to DEBUG.
     */
    private static int getAndroidLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }
}
