/*
 * Runs as a bound and started Android service that watches Wi-Fi events, sends scan results to the
 * SDK check and decides when to raise or cancel notifications. A scan end, or an 8-second timeout,
 * passes the scan list to checkPassport, whose callback stores the resulting Wifi set for
 * MainActivity and runs checkShortcutWifi, which compares shortcut APs against a timestamped
 * history kept in a temp file. Network-change intents are debounced on ServiceHandler and then
 * checked through submitTask; results come back as messages that show toasts or queue
 * LoginSuccessRunner to save a connection record. Screen on/off intents keep flags that open Wi-Fi
 * for screen-off scans and close it again afterwards, and every activity call is skipped while
 * MainActivity is detached.
 */
package com.cyrevo.wifiplus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cyrevo.common.CommonDefine;
import com.cyrevo.data.Wifi;
import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.info.PassDBInfo;
import com.cyrevo.info.UserInfo;
import com.cyrevo.inter.WifiObserver;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.Logger;
import com.cyrevo.util.SyncResponse;
import com.cyrevo.util.WifiHandler;
import com.cyrevo.wifiplussdk.PassportObserverAdpter;
import com.cyrevo.wifiplussdk.RecordActivity;
import com.cyrevo.wifiplussdk.WifiPlusSdk;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * WiFi信息搜索服务
 */
public class MainService extends Service implements WifiObserver {

    /** 登录成功消息ID */
    private static final int LOGIN_SUCCESS = 3;
    /** 登录成功并更新连接次数消息ID */
    private static final int LOGIN_SUCCESS_UPDATE_CONNECT_COUNT = 1;
    /** 手机号错误消息ID */
    private static final int NO_PHONE = -10;
    /** 飞行模式消息ID */
    private static final int FLIGHT_MODE = 6;
    /** 连接失败消息ID */
    private static final int CONNECT_FAIL = 7;
    /** 网络改变TAG */
    public static final String ACTION_NETWORK_CHANGE =
            "network_state_changed";
    public static final int FLAG_NETWORK_CLOSE = 1000; //网络未连接
    public static final int FLAG_NETWORK_WIFI_OPEN = 1001; //网络wifi已经连接
    public static final String COMMAND = "command";

    /**
     * Message sent when runPassport finishes with status 1001.
     */
    private static final int AUTO_LOGON_FAILURE = -1;

    /** 快捷ap文件备份 */
    public static final String FAST_WIFI_BACKUP = "FastWifiBackup";

    /**快捷ap通知动作*/
    public static final String NOTIFY_FAST_WIFI_ACTION =
            "open_from_notify";

    /**下载失败*/
    public static final int DOWNLOAD_ERR = 100;

    /**记录的通知id*/
    public static final int NOTIFY_ID_PASS_RECORD = 1234567;
    /**快捷ap通知id*/
    public static final int NOTIFY_ID_FAST_WIFI = 1234568;

    /**
     * Shared Wi-Fi controller; this service registers as its observer in onCreate and unregisters
     * in onDestroy, so the two calls must stay paired.
     */
    private WifiHandler mWifiHandler;
    /**
     * ServiceHandler built in onCreate on the main thread; it runs the debounced network check and
     * the scan timeout, and it receives every result message sent from submitted tasks.
     */
    private Handler mHandler;

    private DataBaseHelper mDataBaseHelper;
    /**
     * Set through the binder by MainActivity and cleared by releaseMainActivity; each use checks
     * it for null first.
     */
    private MainActivity mMainActivity;
    /**
     * Created on the first network-change intent and reused afterwards, so removeCallbacks can
     * cancel its pending run.
     */
    private NetworkChangeHandler mNetworkChangeHandler;
    private NotificationManager mNotificationManager;

    /**
     * Latest Wifi set from the SDK check; replaced on every 103 result, but only on the first 101
     * result of each check.
     */
    private Set<Wifi> mAllWifi;

    private SharedPreferences mSharedPreferences;
    /**
     * Latest scan list read from WifiHandler; checkPassport passes it to the SDK.
     */
    private List<ScanResult> mAllScanResult;
    private WifiPlusSdk mWifiPlusSdk;
    private ScreenOnOffReceiver mScreenOnOffReceiver;
    private RecordEndReceiver mRecordEndReceiver;
    private boolean mIsScreenBlacked;//true为屏幕关 false为屏幕开
    private boolean mFirstClose;//第一次关屏幕没打开该wifi
    private boolean mNeedOnOff;//第一次关屏幕没打开该wifi，亮屏打开wifi
    /**
     * Reset to true by each checkPassport call, so only the first 101 callback of that check
     * replaces mAllWifi and notifies the activity.
     */
    private boolean mIsFirst101Result;
    /**快捷ap上次显示的时间*/
    private Long mLastShowFastApTime;
    /**
     * One reused timeout runnable, so removeCallbacks in onScanStart and onScanEnd cancels
     * whichever timeout is pending.
     */
    private ScanTimeOut mScanTimeOut;
    /**最后一次扫描到的快捷ap名*/
    private Map<String, Long> mLastFastWifi;

    /**
     * 设置处于UI状态的主activity
     * @param mainActivity 主activity
     */
    public void setMainActivity(final MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * 释放当前持有的activity
     */
    public void releaseMainActivity() {
        mMainActivity = null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder, and all of them hand back this same service
        // instance.
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only with the debug flag on; disk and network access on this thread is logged, not
        // blocked.
        if (CommonDefine.mIsStrictMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
        }
        // Created before the observer registration below, since onScanStart and onScanEnd post to
        // it.
        mHandler = new ServiceHandler(this);
        //获取WifiHandler实例,用来控制WiFi功能
        mWifiHandler = WifiHandler.getInstance(this);
        //注册WiFi广播
        mWifiHandler.registerWifiObserver(this);
        mDataBaseHelper = DataBaseHelper.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The private "config" preferences hold the fast AP notify switch, the last notify time
        // and the screen-off Wi-Fi flag.
        mSharedPreferences = getBaseContext().getSharedPreferences("config", MODE_PRIVATE);

        mWifiPlusSdk = ApplicationPlus.getInstance().getWifiPlusSdk();
        mScreenOnOffReceiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenOnOffReceiver, filter);
        // The service starts out assuming the screen is on; later screen intents update the flag.
        setIsScreenBlacked(false);

        //first_close为true时,亮屏不打开wifi，需再点强提醒打开wifi
        mFirstClose = mSharedPreferences.getBoolean("fast_ap_wifi_first_close", false);
        // Defaults to 0 when no notification was ever shown, so the first one passes the 3-minute
        // gap in showNewFastApNotify.
        mLastShowFastApTime = mSharedPreferences.getLong("fast_ap_notify_time", 0);
        mRecordEndReceiver = new RecordEndReceiver();
        IntentFilter intentFilter = new IntentFilter(
                RecordActivity.RECORD_END);
        // Record end arrives as a local broadcast; RecordEndReceiver turns it into a startService
        // call so the work happens in onStartCommand.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRecordEndReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            switch (action) {
                case RecordActivity.RECORD_END:
                    //保存数据，更新次数
                    if (mAllScanResult != null) {
                        // checkPassport needs a scan list, so it is skipped until a scan has ended
                        // at least once; the record below is saved either way.
                        checkPassport();
                    }
                    String ssid = intent.getStringExtra("SSID");
                    String mac = intent.getStringExtra("MAC");
                    // The save is handed to submitTask as a separate task instead of running
                    // inside onStartCommand.
                    submitTask(new LoginSuccessRunner(this, ssid, mac));
                    break;
                case ACTION_NETWORK_CHANGE:
                    if (mNetworkChangeHandler == null) {
                        mNetworkChangeHandler = new NetworkChangeHandler();
                    } else {
                        //还未来得及执行任务时，取消上次的任务
                        mHandler.removeCallbacks(mNetworkChangeHandler);
                    }
                    // A missing extra defaults to FLAG_NETWORK_CLOSE, which NetworkChangeHandler
                    // does nothing for.
                    final int command = intent.getIntExtra(COMMAND, FLAG_NETWORK_CLOSE);
                    mNetworkChangeHandler.setCommand(command);
                    // Debounce: each new intent cancels the pending run and reposts, so only the
                    // last command within 1000 ms runs. Example: intents at 0 ms and 600 ms give
                    // one run at 1600 ms with the second command.
                    mHandler.postDelayed(mNetworkChangeHandler, 1000);
                    break;
                case "fast_ap_action_screen_on_off":
                    // A missing extra counts as screen on.
                    setIsScreenBlacked(intent.getBooleanExtra("screen_blacked", false));
                    if (isIsScreenBlacked()) {
                        // mNeedOnOff takes the Wi-Fi state at this screen-off, as mFirstClose
                        // does. mFirstClose is persisted so the state survives a service restart.
                        mNeedOnOff = !mWifiHandler.isWifiOpen();
                        //记录关屏时wifi是否关闭并持久化
                        mFirstClose = !mWifiHandler.isWifiOpen();
                        mSharedPreferences.edit().putBoolean("fast_ap_wifi_first_close", mFirstClose).apply();
                    } else {
                        //恢复关屏前的wifi状态
                        mNeedOnOff = false;
                        // On screen on, Wi-Fi is closed if it was closed at the last screen-off
                        // and opened otherwise, whatever happened to it in between.
                        if (mFirstClose) {
                            mWifiHandler.closeWifi();
                        } else {
                            mWifiHandler.openWifi();
                        }
                    }
                    Logger.i(isIsScreenBlacked() ? "---此时屏幕关" : "---此时屏幕开");
                    break;
                case "notify_fast_login":
                    // Acts only while the screen is off and airplane mode is off.
                    if (isIsScreenBlacked() && !CommonUtil.isAirModeOn(this)) {
                        //需要打开
                        if (mNeedOnOff) {
                            mWifiHandler.openWifi();
                        } else {
                            if (!mWifiHandler.isWifiOpen()) {
                                // Wi-Fi was open at screen-off but is closed now; setting the flag
                                // makes the next onScanEnd close it again after this forced open.
                                mNeedOnOff = true;
                                mWifiHandler.openWifi();
                            }
                        }
                    }
                    break;
                default:
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnecting(final String ssid) {
    }

    @Override
    public void onObtainingIp(final String ssid) {
    }

    @Override
    public void onCaptivePortalCheck(final String ssid) {
    }

    @Override
    public void onConnected(final String ssid) {
    }

    @Override
    public void onDisconnected(final String ssid) {
        // Losing the connection removes the record notification; the fast AP notification is left
        // as it is.
        cancelNotificationRecorder(this);
    }

    @Override
    public void onFailed(final String ssid) {

    }

    @Override
    public void onAuthentication(final String ssid) {

    }

    @Override
    public void onWifiOpen() {
        Logger.i("wifi开了");
    }

    @Override
    public void onWifiOpening() {
    }

    @Override
    public void onWifiClosing() {
        //wifi正在关闭
    }

    @Override
    public void onWifiClose() {
        cancelNotificationRecorder(this);
        Logger.i("wifi关了");
    }

    @Override
    public void onScanStart() {

        //开始启动计时
        if (mScanTimeOut != null) {
            //取消旧的扫描超时任务
            mHandler.removeCallbacks(mScanTimeOut);
        } else {
            mScanTimeOut = new ScanTimeOut();
        }
        // If no scan end arrives within 8000 ms, ScanTimeOut calls onScanEnd with whatever list
        // WifiHandler holds then.
        mHandler.postDelayed(mScanTimeOut, 8000);
    }

    public Set<Wifi> getAllWifi() {
        return mAllWifi;
    }

    @Override
    public void onScanEnd() {
        // mNeedOnOff is set when Wi-Fi was closed at screen-off, so Wi-Fi opened for a screen-off
        // scan is closed again here. The flag stays set until screen-on, so every scan end in
        // between closes Wi-Fi.
        if (mNeedOnOff) {
            //执行关WiFi操作
            mWifiHandler.closeWifi();
        }

        // Cancels the timeout so a real scan end is not followed by a second, timed one.
        if (mScanTimeOut != null) {
            mHandler.removeCallbacks(mScanTimeOut);
        }

        //获取扫描结果
        mAllScanResult = mWifiHandler.getWifiList();
        //检查记录
        checkPassport();
    }

    /**
     * 尝试扫描
     * @return 扫描到了数据
     */
    public boolean tryScanEnd() {
        boolean hasScanResult = false;
        //获取扫描结果
        mAllScanResult = mWifiHandler.getWifiList();
        // Unlike onScanEnd, this neither closes Wi-Fi nor cancels the scan timeout; a null or
        // empty list skips the check and returns false.
        if (mAllScanResult != null && mAllScanResult.size() > 0) {
            //检查记录
            checkPassport();
            hasScanResult = true;
        }

        return hasScanResult;
    }

    /**
     * 检查所有WiFi
     */
    private void checkPassport() {
        mIsFirst101Result = true; // 101状态码的结果只处理一次
        // The observer can be called more than once per check: 101 updates mAllWifi only the first
        // time but runs the shortcut check every time, 103 updates on every call, and other codes
        // are ignored.
        mWifiPlusSdk.checkPassport(mAllScanResult, new PassportObserverAdpter() {
            @Override
            public void onCheckEnd(int statusCode, Set<Wifi> allWifi) {
                switch (statusCode) {
                    case 101:
                        if (mIsFirst101Result) {
                            mAllWifi = allWifi;
                            if (mMainActivity != null) {
                                mMainActivity.onScanHandleEnd();
                            }
                            mIsFirst101Result = false;
                        }
                        checkShortcutWifi();
                        break;
                    case 103:
                        mAllWifi = allWifi;
                        if (mMainActivity != null) {
                            mMainActivity.onScanHandleEnd();
                        }
                        checkShortcutWifi();
                        break;
                    default:

                }
            }
        });
    }

    /**
     * 检查快捷ap，有新快捷ap就通知
     */
    private void checkShortcutWifi() {
        //获取快捷ap数据
        if (mSharedPreferences.getBoolean("flag_fast_wifi_notify", true) &&
                mAllWifi != null) {
            //开关打开,遍历快捷ap，与上次记录作对比
            Logger.i("快捷ap通知开关打开，检查是否需要通知");
            Map<String, Wifi> currentFastWifi = new HashMap<>();
            for (Wifi wifi : mAllWifi) {
                // A non-zero type marks a shortcut AP; SSIDs are the map keys, so APs sharing an
                // SSID collapse into one entry.
                if (wifi.getWifiType() != 0) {
                    //快捷ap
                    currentFastWifi.put(wifi.getSsid(), wifi);
                }
            }
            if (currentFastWifi.size() == 0) {
                //快捷ap集体判定
                Logger.i("快捷ap集体消失");
                // With no shortcut AP in view, the notification is cancelled only while Wi-Fi is
                // open; with Wi-Fi closed it stays.
                if (mWifiHandler.isWifiOpen()) {
                    Logger.i("wifi是开的，取消");
                    //取消通知
                    mNotificationManager.cancel(NOTIFY_ID_FAST_WIFI);
                } else {
                    Logger.i("wifi是关的，不取消");
                }
            } else {
                if (hasNewFastWifi(currentFastWifi)) {
                    //有新快捷ap，进行判断
                    Logger.i("有新的快捷ap");
                    // A new AP cancels the notification only when the app is in front and the
                    // screen is on; otherwise showNewFastApNotify decides, subject to its 3-minute
                    // gap.
                    if (CommonUtil.isAppFront(getBaseContext()) && !isIsScreenBlacked()) {
                        //应用在前台且屏幕亮
                        Logger.i("前台且亮屏，取消通知");
                        mNotificationManager.cancel(NOTIFY_ID_FAST_WIFI);
                    } else {
                        Logger.i("弹通知");
                        showNewFastApNotify(this);
                    }
                } else {
                    Logger.i("没有新的快捷ap，不做处理");
                }
            }

            //清理超时（5分钟）快捷ap数据
            cleanTimeOutFastWifi();
            // The history is pruned before it is written to the temp backup file, which
            // hasNewFastWifi reads back whenever the in-memory map is null, such as after the
            // service is recreated.
            CommonUtil.writeObject2File(CommonDefine.PATH_TEMP + File.separator + FAST_WIFI_BACKUP, mLastFastWifi);
        } else {
            Logger.i("快捷ap通知开关关闭，不做处理");
        }
    }

    /**
     * 判断有没有新的快捷ap
     * @param currentFastWifi 当前的快捷ap
     * @return boolean true为有 false为没有
     */
    private boolean hasNewFastWifi(Map<String, Wifi> currentFastWifi) {
        boolean flag = false;
        final long time = System.currentTimeMillis();
        Set<String> newFastWifiSsidSet = currentFastWifi.keySet();
        // The file backup is read only while the field is still null.
        if (mLastFastWifi == null) {
            mLastFastWifi = (Map<String, Long>) CommonUtil.readObjectFromFile(CommonDefine.PATH_TEMP +
                    File.separator + FAST_WIFI_BACKUP);
        }
        // With no history at all, every current SSID is recorded and false is returned, so the
        // first batch never counts as new.
        if (mLastFastWifi == null) {
            //没有历史数据
            mLastFastWifi = new HashMap<>();
            for (String ssid : newFastWifiSsidSet) {
                mLastFastWifi.put(ssid, time);
            }
        } else {
            // Each current SSID gets the current time, which keeps it from expiring in
            // cleanTimeOutFastWifi; the result is true if at least one SSID was absent. Example:
            // history {A} and current {A, B} give true and history {A, B}.
            for (String ssid : newFastWifiSsidSet) {
                if (!flag && !mLastFastWifi.containsKey(ssid)) {
                    //发现新快捷ap，标记为true
                    flag = true;
                }
                mLastFastWifi.put(ssid, time);
            }
        }

        return flag;
    }

    /**
     * 清理过期快捷ap
     */
    public void cleanTimeOutFastWifi() {
        final long time = System.currentTimeMillis();
        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its keySet would throw ConcurrentModificationException.
        List<String> temp = new ArrayList<>();
        if (mLastFastWifi != null) {
            //超过5分钟的数据，删除
            Set<String> ssidSet = mLastFastWifi.keySet();
            for (String ssid : ssidSet) {
                // Entries last seen more than 300000 ms ago are dropped. Example: seen at t and
                // checked at t + 301000 gives 301000 > 300000, so it is removed and counts as new
                // if it is seen again.
                if ((time - mLastFastWifi.get(ssid)) > 5L * 60 * 1000) {
                    temp.add(ssid);
                }
            }

            for (String temSsid : temp) {
                mLastFastWifi.remove(temSsid);
            }
        }
    }


    public boolean isIsScreenBlacked() {
        return mIsScreenBlacked;
    }

    public void setIsScreenBlacked(boolean isScreenBlacked) {
        mIsScreenBlacked = isScreenBlacked;
    }

    /**
     * Returned by onBind; a client casts the binder and calls getService to reach this instance
     * directly, which works only within the same process.
     */
    public class ServiceBinder extends Binder {

        /**
         * 获取服务对象
         * @return MainService
         */
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Posted with a 1000 ms delay; it reads the current SSID and BSSID on the handler thread, then
     * runs the network check through submitTask.
     */
    private class NetworkChangeHandler implements Runnable {
        private int mCommand = FLAG_NETWORK_CLOSE;

        /**
         * 设置命令
         * @param command see
         *                {@link #FLAG_NETWORK_CLOSE} or
         *                {@link #FLAG_NETWORK_WIFI_OPEN}
         */
        public void setCommand(final int command) {
            mCommand = command;
        }

        @Override
        public void run() {
            switch (mCommand) {
                case FLAG_NETWORK_WIFI_OPEN:
                    // Captured before the task is submitted, so the task works with the network
                    // that was connected when the delayed check ran.
                    final String ssid = mWifiHandler.getCurrentSSID();
                    final String mac = mWifiHandler.getCurrentBSSID();
                    Logger.i("网络状态变化，wifi已连接");
                    submitTask(new Runnable() {
                        @Override
                        public void run() {
                            SyncResponse sr = WifiPlusSdk.getInstance(MainService.this)
                                    .checkNeedAuthentication(getApplicationContext());
                            // 10002 runs runPassport with the saved phone number and maps its
                            // result to a handler message; 10003 decides whether the connection is
                            // recorded; 10004 only logs.
                            switch (sr.getStatusCode()) {
                                case 10002:
                                    Logger.i("发现中间页" + ":" + sr.getRedirectsLocation());
                                    //中间页问题,模拟登陆
                                    final String phone = UserInfo.getInstance(MainService.this).getPhone();
                                    String localMac = mWifiHandler.getMacAddress();
                                    WifiPlusSdk wifiPlusSdk = ApplicationPlus.getInstance()
                                            .getWifiPlusSdk();
                                    // Its callback only sends messages, so toasts and dialogs are
                                    // left to ServiceHandler.
                                    wifiPlusSdk.runPassport(ssid, mac, localMac, phone, true, new PassportObserverAdpter() {
                                        @Override
                                        public void onRunEnd(int statusCode) {
                                            switch (statusCode) {
                                                case 300:
                                                    //登陆成功，记录
                                                    sendLoginSuccessUpdateCountMsg(ssid, mac);
                                                    break;
                                                case 304:
                                                    mHandler.sendEmptyMessage(FLIGHT_MODE);
                                                    break;
                                                case 305:
                                                    mHandler.sendEmptyMessage(NO_PHONE);
                                                    break;
                                                case 1001:
                                                    mHandler.sendEmptyMessage(AUTO_LOGON_FAILURE);
                                                    break;
                                                default:
                                                    //模拟登陆失败
                                                    mHandler.sendEmptyMessage(CONNECT_FAIL);
                                                    break;
                                            }
                                        }
                                    });
                                    break;
                                case 10003:
                                    Logger.i("没有中间页，开始检查本地是否有爬虫记录");
                                    // get(0) takes the first saved configuration the handler
                                    // returns for this SSID.
                                    WifiConfiguration config = mWifiHandler.getExitWifiConfiguration(ssid).get(0);
                                    String keyManagement = config.allowedKeyManagement.toString();
                                    // allowedKeyManagement is a BitSet whose toString lists the
                                    // set indexes, such as "{1}" for KeyMgmt.WPA_PSK or "{0}" for
                                    // KeyMgmt.NONE; the test matches any listing that contains the
                                    // digit 1.
                                    if (keyManagement.contains("1")) {
                                        //有保存记录了，而且有密码，需要更新连接次数
                                        sendLoginSuccessUpdateCountMsg(ssid, mac);
                                        Logger.i("连接网络有密码有配置更新连接次数");
                                        // This break leaves the whole 10003 case, so the shortcut
                                        // AP check below is skipped.
                                        break;
                                    }
                                    boolean isNeedUpdateCount = false;
                                    // Otherwise the connection is recorded only if the SSID is a
                                    // shortcut AP in the last check result; with mAllWifi still
                                    // null, only the success toast is shown.
                                    if (mAllWifi != null) {
                                        for (Wifi wifi : mAllWifi) {
                                            if (wifi.getSsid().equals(ssid) &&
                                                    wifi.getWifiType() != 0) {
                                                //是快捷ap，需要更新连接次数
                                                sendLoginSuccessUpdateCountMsg(ssid, mac);
                                                isNeedUpdateCount = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!isNeedUpdateCount) {
                                        //登陆成功
                                        mHandler.sendEmptyMessage(LOGIN_SUCCESS);
                                    }
                                    break;
                                case 10004:
                                    Logger.i("当前网络可能不可用");

                                    break;
                                default:

                            }
                        }
                    });
                    break;
                case FLAG_NETWORK_CLOSE:
                default:

            }
        }
    }

    /**
     * Message.getData creates the Bundle if none is attached, so the extras travel with the
     * message; ServiceHandler then queues LoginSuccessRunner.
     */
    private void sendLoginSuccessUpdateCountMsg(final String ssid, final String mac) {
        Message message = mHandler.obtainMessage(LOGIN_SUCCESS_UPDATE_CONNECT_COUNT);
        Bundle data = message.getData();
        data.putString("ssid", ssid);
        data.putString("mac", mac);
        message.sendToTarget();
    }

    /**
     * 取消记录通知
     * @param context 上下文
     */
    public static void cancelNotificationRecorder(final Context context) {
        // Static so it can be called with any Context; only the record notification id is
        // cancelled.
        Logger.i("取消通知");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID_PASS_RECORD);
    }

    /**
     * Limited to one notification per 180000 ms (3 minutes), and the gap holds across restarts
     * because the show time is saved. Example: shown at t, a new AP at t + 120000 is skipped,
     * while one at t + 200000 notifies.
     */
    private void showNewFastApNotify(Context context) {
        if ((System.currentTimeMillis() - mLastShowFastApTime) > 3L * 60 * 1000) {
            Logger.i("通知有快捷wifi");
            //准备通知
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.has_fast_wifi))
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true);
            //下拉启动的事件是点击Notification执行
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setAction(NOTIFY_FAST_WIFI_ACTION);
            // NEW_TASK is required to start an activity from a service context.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 2232312, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(NOTIFY_ID_FAST_WIFI, mBuilder.build());
            //更新时间
            mLastShowFastApTime = System.currentTimeMillis();
            mSharedPreferences.edit().putLong("fast_ap_notify_time",
                    mLastShowFastApTime)
                    .apply();
        } else {
            Logger.i("快捷wifi通知间隔时间太短，不处理");
        }
    }

    /**
     * Dropped without effect when no activity is attached.
     */
    private void showToasts(final int msg) {
        if (mMainActivity != null) {
            mMainActivity.showToast(msg);
        }
    }

    /**
     * Static so the static nested classes can queue work too; returns the Future from
     * ApplicationPlus.
     */
    public static Future submitTask(final Runnable task) {
        return ApplicationPlus.getInstance().submitTask(task);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes each registration made in onCreate.
        unregisterReceiver(mScreenOnOffReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mRecordEndReceiver);
        mWifiHandler.unregisterObserver(this);
        // A null token clears every pending runnable and message, including the debounced network
        // check and the scan timeout.
        mHandler.removeCallbacksAndMessages(null);
    }

    static class ServiceHandler extends Handler {
        /**
         * The soft reference does not hold the service strongly; once it is cleared, handleMessage
         * drops every message.
         */
        private SoftReference<MainService> mServiceTemp;

        public ServiceHandler(MainService service) {
            mServiceTemp = new SoftReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainService service = mServiceTemp.get();
            if (service != null) {
                switch (msg.what) {
                    // msg.obj must be a String here, since it is cast before being shown in the
                    // dialog.
                    case DOWNLOAD_ERR:
                        if (msg.obj != null && service.mMainActivity != null) {
                            service.mMainActivity.showDisplayDialog((String) msg.obj);
                        }
                        break;
                    case LOGIN_SUCCESS:
                        service.showToasts(R.string.connect_ok);
                        break;
                    case NO_PHONE:
                        service.showToasts(R.string.phone_err);
                        if (service.mMainActivity != null) {
                            service.mMainActivity.inputPhoneDialog();
                        }
                        break;
                    case LOGIN_SUCCESS_UPDATE_CONNECT_COUNT:
                        service.showToasts(R.string.connect_ok);
                        final String ssid = msg.getData().getString("ssid");
                        // Only a non-empty SSID is saved, while the toast above is shown in either
                        // case.
                        if (!TextUtils.isEmpty(ssid)) {
                            final String mac = msg.getData().getString("mac");
                            submitTask(new LoginSuccessRunner(service, ssid, mac));
                        }
                        break;
                    case FLIGHT_MODE:
                        service.showToasts(R.string.flight);
                        break;
                    case CONNECT_FAIL:
                        service.showToasts(R.string.connect_file);
                        break;
                    default:
                }
            }

        }
    }

    /**
     * Handed to submitTask: saves a PassDBInfo with the SSID and the current time, then asks the
     * activity to refresh its counts.
     */
    static class LoginSuccessRunner implements Runnable {
        private MainService mService;
        private String mSsid;
        private String mMac;
        public LoginSuccessRunner(MainService service, final String ssid, final String mac) {
            mService = service;
            mSsid = ssid;
            mMac = mac;
        }

        @Override
        public void run() {
            //根据mSsid保存连接记录
            PassDBInfo info = new PassDBInfo();
            info.setSsid( mSsid);
            info.setTime(System.currentTimeMillis());
            mService.mDataBaseHelper.savePassInfo(info);
            //让主界面更新静态数据
            MainActivity mainActivity = mService.mMainActivity;
            if (mainActivity != null) {
                mainActivity.onPassUsedCountChanged();
            }
        }
    }

    /**
     * Posted by onScanStart; firing means the 8-second wait ran out, and it ends the scan the same
     * way a real scan end does, including closing Wi-Fi when mNeedOnOff is set.
     */
    class ScanTimeOut implements Runnable {
        @Override
        public void run() {
            Logger.i("扫描超时处理");
            onScanEnd();
        }
    }

    /**
     * Copies the SSID and MAC extras into an explicit service intent with the RECORD_END action,
     * which onStartCommand handles.
     */
    class RecordEndReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent notifyRecordEnd = new Intent(context, MainService.class);
            notifyRecordEnd.setAction(RecordActivity.RECORD_END);
            notifyRecordEnd.putExtra("SSID",
                    intent.getStringExtra(
                            "SSID"));
            notifyRecordEnd.putExtra("MAC",
                    intent.getStringExtra(
                            "MAC"));
            context.startService(notifyRecordEnd);
        }
    }

}
