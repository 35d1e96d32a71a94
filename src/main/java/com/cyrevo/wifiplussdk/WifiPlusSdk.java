/*
 * A singleton facade that routes WiFi passport operations to a list of WifiWorker implementations.
 * init must come first, because every public method except getSignaturesInfo, updatePhone and
 * getInstance calls checkInit, which throws SdkNotInitException. init fills SdkConfig and builds
 * the worker list: the Cyrevo worker always comes first, and the server worker is added when
 * requested on KITKAT or later. Update, fetch, check and run tasks execute on TaskExecutor and
 * report through PassportObserver callbacks on that executor's thread. ShortcutWifiHandler works
 * on the same worker list.
 */
package com.cyrevo.wifiplussdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.text.TextUtils;

import com.cyrevo.exception.SdkNotInitException;
import com.cyrevo.util.AuthUtil;
import com.cyrevo.util.DebugLog;
import com.cyrevo.util.LocalPassportConfig;
import com.cyrevo.util.SyncResponse;
import com.cyrevo.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * WifiPlusSdk是WIFI SDK的核心类
 * <p>使用WifiPlusSdk时应该先调用getInstance(Context)获取实例，并调用init初始化</p>
 */
public class WifiPlusSdk {

    private Context mContext;
    private List<WifiWorker> mAllWifiWorker;
    private ShortcutWifiHandler mShortcutWifiHandler;

    private boolean mIsInit = false;

    /**
     * WifiPlusSdk的构造函数
     *
     * @param context 一般建议传递Application的Context
     */
    private WifiPlusSdk(Context context) {
        mContext = context;
        mAllWifiWorker = new ArrayList<>();
    }

    private static WifiPlusSdk mInstance;

    /**
     * 获取WifiPlusSdk实例
     *
     * @param context 一般建议传递Application的Context
     * @return WifiPlusSdk的实例
     */
    public synchronized static WifiPlusSdk getInstance(Context context) {
        // Synchronized lazy creation; the context of the first call is kept and later contexts are
        // ignored.
        if (mInstance == null) {
            mInstance = new WifiPlusSdk(context);
        }
        return mInstance;
    }

    /**
     * WifiPlusSdk的初始化函数
     * 使用其他方法前，先调用此函数
     *
     * @param appId         传递给服务器WifiWorker的第一个初始化参数
     * @param appKey        传递给服务器WifiWorker的第二个初始化参数
     * @param phone         用户ID或手机号
     * @param useServer     true表示启用服务器WifiWorker（仅KITKAT及以上版本）
     * @param isServerDebug 传递给服务器WifiWorker的调试开关
     * @param isDebug       true表示调试模式，false表示发布模式
     */
    public void init(String appId, String appKey, String phone, boolean useServer, boolean isServerDebug,
                     boolean isDebug) {

        SdkConfig.phone = phone;

        SdkConfig.isDebug = isDebug;

        // isDebug is assigned just before this call because SdkConfig reads it while loading debug
        // overrides.
        SdkConfig.initDirs(mContext);

        // Added first, so the fetch and run loops consult it before the server worker.
        WifiWorker cyrevoWorker = new com.cyrevo.cyrevo.CyrevoWifiWorker();
        cyrevoWorker.init(mContext);
        mAllWifiWorker.add(cyrevoWorker);

        if (useServer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            com.cyrevo.wibo.WifiWorker wiboWorker = new com.cyrevo.wibo.WifiWorker();
            // The debug flag is passed as the string "true" or "false".
            wiboWorker.init(mContext, appId, appKey, Boolean.toString(isServerDebug));
            mAllWifiWorker.add(wiboWorker);
        }

        mShortcutWifiHandler = new ShortcutWifiHandler(mContext, mAllWifiWorker);

        mIsInit = true;
    }

    public void updatePhone(String phone) {
        SdkConfig.phone = phone;
    }

    /**
     * Set by runPassport and cleared by release.
     */
    PassportObserver mRunObserver;

    /**
     * 获取各WifiWorker的更新结果并通过监听器返回
     *
     * @param updateObserver 更新的监听器
     */
    public void updateData(PassportObserver updateObserver) {
        checkInit();
        TaskExecutor.getInstance().execute(new UpdateTask(updateObserver));
    }

    /**
     * 利用快捷模式检测扫描到的WIFI列表，判断本地密码数据中是否存在可用的密码
     *
     * @param scanResults   从WIFI系统获取的扫描WIFI列表
     * @param runObserver   运行密码的监听器
     */
    public void checkPassport(final List<ScanResult> scanResults, final PassportObserver runObserver) {
        checkInit();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The scan check runs on the executor thread, and runObserver is called from
                // there.
                mShortcutWifiHandler.checkScanResults(scanResults, runObserver);
            }
        });
    }

    /**
     * 获取WIFI密码
     * <p>如果需要运行此WIFI，需要调用runPassport()</p>
     *
     * @param wifiSsid      WIFI的SSID
     * @param wifiMac       WIFI的MAC地址
     * @param updateObserver 获取密码的监听器
     */
    public void fetchPassport(final String wifiSsid, final String wifiMac, final PassportObserver updateObserver){
        checkInit();
        TaskExecutor.getInstance().execute(new FetchTask(wifiSsid, wifiMac, updateObserver));
    }

    /**
     * 运行此WIFI密码
     *
     * @param wifiSsid      WIFI的SSID
     * @param wifiMac        WIFI的MAC地址
     * @param wifiPassword WIFI密码
     * @param userId        用户ID或手机号
     * @param isActive      传递给WifiWorker的运行参数
     * @param runObserver   运行密码的监听器
     */
    public void runPassport(final String wifiSsid, final String wifiMac, final String wifiPassword, final
    String userId, final boolean isActive, final PassportObserver runObserver) {

        checkInit();
        // The user id also replaces the global phone in SdkConfig.
        SdkConfig.phone = userId;
        mRunObserver = runObserver;

        TaskExecutor.getInstance().execute(new RunTask(wifiSsid, wifiMac, wifiPassword, userId, isActive, runObserver));

    }

    /**
     * 检查当前App是否需要授权
     *
     * @param activityContext 一般建议传递Activity的Context
     * @return 授权检查的结果
     */
    public SyncResponse checkNeedAuthentication(Context activityContext) {
        checkInit();
        return AuthUtil.checkAuthentication(activityContext);
    }

    /**
     * 设置本地缓存的密码数量
     *
     * @param passportMaxSize 密码数量
     */
    public void setLocalPassportSize(int passportMaxSize) {
        checkInit();
        LocalPassportConfig.getInstance(mContext).setPassportSize(passportMaxSize);
    }

    /**
     * @param context 一般建议传递Activity的Context
     * @return 当前App的签名、包名等信息
     */
    public String getSignaturesInfo(Context context) {
        // No checkInit here, so this works before init.
        return AuthUtil.getSignatures(context);
    }

    /**
     * 释放运行密码的监听器
     *
     * @param context 一般建议传递Activity的Context
     */
    public void release(Context context) {
        checkInit();
        mRunObserver = null;
    }


    private void checkInit() {
        if (!mIsInit) {
            throw new SdkNotInitException();
        }
    }

    class UpdateTask implements Runnable {
        private PassportObserver observer;
        public UpdateTask(PassportObserver observer) {
            this.observer = observer;
        }

        @Override
        public void run() {
            // Starts at 1000, and any worker result other than 1000 replaces it, so the last
            // differing worker wins: results 300 then 500 give 500, and 1000 then 500 give 500.
            int result = 1000;
            for (WifiWorker worker : mAllWifiWorker) {
                int tempResult = worker.getUpdateResult();
                if (tempResult != 1000) {
                    result = tempResult;
                }
            }
            if (observer != null) {
                observer.onUpdateEnd(result);
            }
        }
    }

    class FetchTask implements Runnable {
        private String ssid;
        private String mac;
        private PassportObserver observer;
        public FetchTask(String ssid, String mac, PassportObserver observer) {
            this.ssid = ssid;
            this.mac = mac;
            this.observer = observer;
        }

        @Override
        public void run() {

            // Stays 201 unless a worker both matches and reports itself available; the first such
            // worker fetches, and onFetchStart fires only in that case.
            int result = 201;
            for (WifiWorker worker : mAllWifiWorker) {
                if (worker.matchesWifi(ssid, mac) && worker.checkAvailable(ssid, mac)) {
                    if (observer != null) {
                        observer.onFetchStart();
                    }
                    result = worker.fetchPassport(ssid, mac);
                    break;
                }
            }
            if (observer != null) {
                observer.onFetchEnd(result);
            }
        }
    }

    class RunTask implements Runnable {
        private String ssid;
        private String mac;
        private String password;
        private String phone;
        private boolean forceRun;
        private PassportObserver observer;
        public RunTask(String ssid, String mac, String password, String phone, boolean forceRun,
                       PassportObserver observer) {
            this.ssid = ssid;
            this.mac = mac;
            this.password = password;
            this.phone = phone;
            this.forceRun = forceRun;
            this.observer = observer;
        }

        @Override
        public void run() {
            // An empty or null phone ends the task with 305 before any worker is consulted.
            if (TextUtils.isEmpty(phone)) {
                if (observer != null) {
                    observer.onRunEnd(305);
                }
                return;
            }
            boolean havePassword = false;
            for (WifiWorker worker : mAllWifiWorker) {
                // The first matching worker runs the passport and reports through the observer
                // itself; forceRun is passed as "true" or "false". If no worker matches, the task
                // reports 1001.
                if (worker.matchesWifi(ssid, mac)) {
                    worker.runPassport(observer, ssid, mac, password, phone, forceRun +
                            "");
                    havePassword = true;
                    break;
                }
            }
            if (!havePassword) {
                DebugLog.warn("No passport for this wifi");
                if (observer != null) {
                    observer.onRunEnd(1001);
                }
            }
        }
    }

}
