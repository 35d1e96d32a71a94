package com.cyrevo.wifiplus;

import android.app.Application;

import com.cyrevo.common.CommonDefine;
import com.cyrevo.info.UserInfo;
import com.cyrevo.wifiplussdk.WifiPlusSdk;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The application: one background executor for the whole app, and the WifiPlusSdk, initialised
 * once here with the server worker on.
 */
public class ApplicationPlus extends Application {

    private static final String APP_ID = "wifiplus";
    private static final String APP_KEY = "wifiplus_key";

    private static ApplicationPlus mInstance;

    private ExecutorService mExecutor;

    public static ApplicationPlus getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mExecutor = Executors.newCachedThreadPool();
        initDirs();
        WifiPlusSdk.getInstance(this).init(APP_ID, APP_KEY, UserInfo.getInstance(this).getPhone(),
                true, false, BuildConfig.DEBUG);
    }

    /**
     * Log and temp folders under the app's own external folder (the internal one when there is
     * no external storage).
     */
    private void initDirs() {
        File dataDir = getExternalFilesDir(null);
        if (dataDir == null) {
            dataDir = getFilesDir();
        }
        CommonDefine.PATH_LOG = new File(dataDir, "log").getAbsolutePath();
        CommonDefine.PATH_TEMP = new File(dataDir, "temp").getAbsolutePath();
        new File(CommonDefine.PATH_LOG).mkdirs();
        new File(CommonDefine.PATH_TEMP).mkdirs();
    }

    /**
     * Runs the task on the app-wide executor; the Future lets the caller cancel it.
     */
    public Future submitTask(Runnable task) {
        return mExecutor.submit(task);
    }

    public WifiPlusSdk getWifiPlusSdk() {
        return WifiPlusSdk.getInstance(this);
    }
}
