package com.cyrevo.util;

import android.util.Log;

import com.cyrevo.wifiplussdk.SdkConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log: logcat, and in debug mode with isLogToFile also a file per day under SdkConfig.logDir.
 */
public class DebugLog {

    private static final String TAG = "WifiPlusSdk";

    public static void debug(String msg) {
        Log.d(TAG, msg);
        toFile("D", msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
        toFile("I", msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
        toFile("W", msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
        toFile("E", msg);
    }

    private static synchronized void toFile(String level, String msg) {
        if (!SdkConfig.isDebug || !SdkConfig.isLogToFile) {
            return;
        }
        Date now = new Date();
        File dir = new File(SdkConfig.logDir);
        dir.mkdirs();
        try {
            FileWriter writer = new FileWriter(new File(dir,
                    new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now) + ".log"), true);
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(now)
                    + " " + level + ": " + msg + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "log file: " + e);
        }
    }
}
