/*
 * Holds process-wide static settings and resolves the SDK's storage folders. initDirs first
 * applies optional debug overrides, then sets baseDir to the app's external files folder, or to
 * internal storage when that is unavailable. logDir is set only when both debug and log-to-file
 * are on. isDebug must be set before initDirs, because the override file is read only in debug
 * mode.
 */
package com.cyrevo.wifiplussdk;

import android.content.Context;

import com.cyrevo.wibo.WorkerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置类
 */
public class SdkConfig {

    public static String baseDir;
    public static String logDir;

    public static boolean isDebug = false;
    public static boolean isLogToFile = false;

    public static String phone = "";


    /**
     * 初始化各文件夹路径
     *
     * @param context 一般建议传递Application的Context
     */
    public static void initDirs(Context context) {
        loadDebugConfig();

        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead.
        File dataDir = context.getExternalFilesDir(null);
        if (dataDir != null) {
            baseDir = dataDir.getAbsolutePath();
        }
        else {
            baseDir = context.getFilesDir().getAbsolutePath();
        }

        // Otherwise logDir keeps its previous value, which is null unless it was set earlier.
        if (isDebug && isLogToFile) {
            logDir = baseDir + File.separator + "Log";
        }
    }

    /**
     * 调试模式下从外部读取是否调试的开关
     */
    private static void loadDebugConfig() {
        // The override file is read only when debug mode is already on and external storage is
        // mounted, so it has no effect in release mode.
        if (isDebug && android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            File dataFile = new File(android.os.Environment.getExternalStorageDirectory(), "WB_DEBUG");
            if (dataFile.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
                    String tempString = null;
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined without separators, then parsed as a single JSON object.
                    while ((tempString = br.readLine()) != null) {
                        sb.append(tempString);
                    }
                    JSONObject jsonObject = new JSONObject(sb.toString());
                    // optBoolean and optString keep the current value when a key is absent. A read
                    // or parse error is printed, and any value not yet assigned stays as it was.
                    isDebug = jsonObject.optBoolean("is_debug", isDebug);
                    isLogToFile = jsonObject.optBoolean("is_log_to_file", isLogToFile);

                    WorkerConfig.serverUrl = jsonObject.optString("sdk_server", WorkerConfig
                            .serverUrl);
                    WorkerConfig.useExternalStorage = jsonObject.optBoolean("is_debug_js",
                            WorkerConfig.useExternalStorage);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
