/*
 * Sends each entry to logcat, appends it as one timestamped line to a file and passes the same
 * line to the current observer. All file and observer access goes through static synchronized
 * methods, so lines from different threads are written whole and one after another.
 */
package com.cyrevo.util;

import android.util.Log;

import com.cyrevo.common.CommonDefine;
import com.cyrevo.inter.LogObserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log: logcat, plus one line per entry appended to PATH_LOG/log.txt and handed to the one
 * registered observer (the log screen).
 */
public class Logger {

    private static final String TAG = "WifiPlus";
    private static final String LOG_FILE = "log.txt";

    private static LogObserver mLogObserver;

    public static void i(String msg) {
        i(TAG, msg);
    }

    /**
     * Both i and e end in write, so the file and the observer see the same entries as logcat.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static synchronized void clearLogFile() {
        new File(CommonDefine.PATH_LOG, LOG_FILE).delete();
    }

    public static synchronized void registerLogObserver(LogObserver observer) {
        mLogObserver = observer;
    }

    public static synchronized void unregisterLogObserver() {
        mLogObserver = null;
    }

    private static synchronized void write(String level, String tag, String msg) {
        String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + " " + level + "/" + tag + ": " + msg + "\n";
        File dir = new File(CommonDefine.PATH_LOG);
        // Recreates the folder if it was removed, and the append-mode writer creates the file
        // again after clearLogFile.
        dir.mkdirs();
        try {
            FileWriter writer = new FileWriter(new File(dir, LOG_FILE), true);
            writer.write(line);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "log file: " + e);
        }
        if (mLogObserver != null) {
            // Called on the logging thread while the lock is held.
            mLogObserver.onLogChange(line);
        }
    }
}
