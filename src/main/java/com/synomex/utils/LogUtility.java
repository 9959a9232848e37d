package com.synomex.utils;

import android.util.Log;

import com.synomex.BuildConfig;
import com.synomex.service.ChatManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log: debug and info lines only in log-enabled builds, errors always. Also keeps the
 * click log (one JSON object a line) that SaveClickAnalysisClientEvent uploads.
 */
public final class LogUtility {

    // A literal: AppConstant's tag is built through Utility, which logs.
    private static final String TAG = "Synomex";

    public static boolean isLogEnable = BuildConfig.DEBUG;

    private LogUtility() {
    }

    public static void printDebugMessage(String message) {
        if (isLogEnable) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void printInfoMessage(String message) {
        if (isLogEnable) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void printErrorMessage(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void printErrorMessage(String tag, Throwable throwable) {
        Log.e(TAG, tag + ": " + throwable, throwable);
    }

    /**
     * Appends one click ("Screen, method(), detail") to the click log, off the calling thread.
     */
    public static void saveEventClickInfo(String clickInfo) {
        final JSONObject click = new JSONObject();
        try {
            click.put("event", clickInfo);
            click.put("ts", System.currentTimeMillis());
        } catch (Exception e) {
            printErrorMessage(TAG, e);
            return;
        }
        ChatManager.kinsisLogQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                File file = Utility.getClickEventLogFilePath();
                FileWriter writer = null;
                try {
                    writer = new FileWriter(file, true);
                    writer.write(click.toString());
                    writer.write('\n');
                } catch (IOException e) {
                    printErrorMessage(TAG, e);
                } finally {
                    FileUtility.closeQuietly(writer);
                }
            }
        });
    }
}
