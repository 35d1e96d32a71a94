/*
 * Implements WifiWorker for passwords recorded on this device. Load and save are no-ops; every
 * lookup reads DataHelper's non-server rows for the SSID. init must run first because the other
 * methods use the Context it stores. Running a WIFI collects its recorded rows and passes the
 * paths whose files still exist to ExecutorActivity; when none is left, the observer gets 1001
 * instead.
 */
package com.cyrevo.cyrevo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.data.Wifi;
import com.cyrevo.wifiplussdk.ExecutorActivity;
import com.cyrevo.wifiplussdk.PassportObserver;
import com.cyrevo.wifiplussdk.WifiWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 本机的WifiWorker：管理在本机录制的密码（数据库记录 + SdkConfig.baseDir下的密码文件）
 */
public class CyrevoWifiWorker implements WifiWorker {

    private Context mContext;

    @Override
    public int init(Context context, String... initArgs) {
        // The application context keeps the worker from holding on to an Activity.
        mContext = context.getApplicationContext();
        return 0;
    }

    /**
     * 本机密码都在数据库中，没有需要恢复的数据
     */
    @Override
    public boolean loadWifis(Set<Wifi> wifis) {
        return true;
    }

    /**
     * 本机密码在录制结束时已存入数据库，没有需要另外存储的数据
     */
    @Override
    public boolean saveWifis(Set<Wifi> wifis) {
        return true;
    }

    @Override
    public int getUpdateResult() {
        return 1000;
    }

    /**
     * 本机录制过此SSID的密码即为关注的WIFI
     */
    @Override
    public boolean matchesWifi(String wifiSsid, String wifiMac) {
        // The MAC is not consulted; any recorded row for the SSID counts as a match.
        return !DataHelper.getInstance(mContext).getPassInfos(wifiSsid, false).isEmpty();
    }

    /**
     * 至少有一个密码文件还在，且最近一次检测没有失败
     */
    @Override
    public boolean checkAvailable(String ssid, String mac) {
        for (PassInfo info : DataHelper.getInstance(mContext).getPassInfos(ssid, false)) {
            // Rows come in insertion order, so the first usable row decides. A row whose last
            // check failed is skipped even when its file exists.
            if (info.isCheckOk() && new File(info.getPath()).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 本机录制的密码无需下载
     *
     * @return 201 密码已存在
     */
    @Override
    public int fetchPassport(String ssid, String mac) {
        return 201;
    }

    /**
     * 打开ExecutorActivity运行此WIFI的所有本机密码，结果由WifiPlusSdk的运行监听器接收
     *
     * @param runArgs ssid, mac, password, phone, forceRun
     */
    @Override
    public void runPassport(PassportObserver runObserver, String... runArgs) {
        // Only runArgs[0], the SSID, is read here.
        startExecutor(mContext, DataHelper.getInstance(mContext).getPassInfos(runArgs[0], false), runObserver);
    }

    /**
     * 打开ExecutorActivity运行文件还在的那些密码，一个也没有时返回1001
     */
    public static void startExecutor(Context context, List<PassInfo> infos, PassportObserver runObserver) {
        List<String> paths = new ArrayList<>();
        for (PassInfo info : infos) {
            if (new File(info.getPath()).exists()) {
                paths.add(info.getPath());
            }
        }
        if (paths.isEmpty()) {
            if (runObserver != null) {
                runObserver.onRunEnd(1001);
            }
            return;
        }
        Intent intent = new Intent(context, ExecutorActivity.class);
        // Starting an activity needs this flag because the context may be the application context
        // rather than an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ExecutorActivity.SCRIPT_PATH, TextUtils.join("*", paths));
        context.startActivity(intent);
    }
}
