/*
 * Process-wide wrapper around WifiManager for turning Wi-Fi on and off, scanning, building and
 * saving network configurations and connecting, plus a single receiver that turns four Wi-Fi
 * broadcasts into WifiObserver callbacks. Saved configurations are grouped by unquoted SSID, and
 * that grouping drives getWifiType, connectWifi and removeNetwork. mLastSSID is shared by the
 * supplicant and network-state handlers, so failure and disconnect callbacks still carry an SSID
 * after the system stops reporting it. Observers are called in registration order on the thread
 * the receiver runs on.
 */
package com.cyrevo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cyrevo.info.WifiStatus;
import com.cyrevo.inter.WifiObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 封装WifiManager：开关、扫描、连接、配置，并把系统的Wi-Fi广播分发给所有注册的WifiObserver
 */
public class WifiHandler {
    private static WifiHandler mWifiHandler;

    public WifiManager mWifiManager;
    /**
     * Iterated by the receiver and by startScan; copy-on-write lets observers be added or removed
     * during those loops.
     */
    private List<WifiObserver> mWifiObservers;
    /**
     * 最近一次连接过程中的SSID，断开时系统已读不到它
     */
    private String mLastSSID = "";

    public static synchronized WifiHandler getInstance(Context context) {
        if (mWifiHandler == null) {
            // Keeps the application context so the receiver registered in the constructor does not
            // hold an Activity.
            mWifiHandler = new WifiHandler(context.getApplicationContext());
        }
        return mWifiHandler;
    }

    private WifiHandler(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 广播在主线程分发，注册可能来自别的线程
        mWifiObservers = new CopyOnWriteArrayList<WifiObserver>();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Registered once for the singleton and not unregistered here.
        context.registerReceiver(new WifiReceiver(), filter);
    }

    public void registerWifiObserver(WifiObserver observer) {
        mWifiObservers.add(observer);
    }

    public void unregisterObserver(WifiObserver observer) {
        mWifiObservers.remove(observer);
    }

    public boolean isWifiOpen() {
        return mWifiManager.isWifiEnabled();
    }

    public void openWifi() {
        mWifiManager.setWifiEnabled(true);
    }

    public void closeWifi() {
        mWifiManager.setWifiEnabled(false);
    }

    /**
     * 开始扫描，扫描结束由SCAN_RESULTS广播通知onScanEnd
     */
    public void startScan() {
        // Observers hear onScanStart whether or not the scan request was accepted; the matching
        // onScanEnd comes from the scan-results broadcast.
        mWifiManager.startScan();
        for (WifiObserver observer : mWifiObservers) {
            observer.onScanStart();
        }
    }

    public List<ScanResult> getWifiList() {
        return mWifiManager.getScanResults();
    }

    /**
     * 当前连接的SSID，去掉引号；没有连接时为""
     */
    public String getCurrentSSID() {
        // The system reports a named SSID in double quotes, so a network called Home comes back
        // quoted and leaves here as Home; <unknown ssid> means no connection.
        String ssid = mWifiManager.getConnectionInfo().getSSID();
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        return removeQuotes(ssid);
    }

    public String getCurrentBSSID() {
        return mWifiManager.getConnectionInfo().getBSSID();
    }

    public String getMacAddress() {
        return mWifiManager.getConnectionInfo().getMacAddress();
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * 已保存的该SSID的配置，没有时返回null
     */
    public List<WifiConfiguration> getExitWifiConfiguration(String ssid) {
        // Rebuilds the whole map on each call; the key must be the unquoted SSID.
        return getAllWifiConfiguration().get(ssid);
    }

    /**
     * 所有已保存的配置，按去掉引号的SSID分组
     */
    public Map<String, List<WifiConfiguration>> getAllWifiConfiguration() {
        Map<String, List<WifiConfiguration>> all = new HashMap<String, List<WifiConfiguration>>();
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Saved SSIDs carry quotes, so stripping them makes the keys match getCurrentSSID;
                // several saved configs for one SSID share a list.
                String ssid = removeQuotes(config.SSID);
                List<WifiConfiguration> list = all.get(ssid);
                if (list == null) {
                    list = new ArrayList<WifiConfiguration>();
                    all.put(ssid, list);
                }
                list.add(config);
            }
        }
        return all;
    }

    /**
     * 生成一个网络配置
     * @param type 3 WPA，2 WEP，其它为无密码
     */
    public WifiConfiguration createWifiInfo(String ssid, String pwd, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        if (type == 3) {
            // A quoted preSharedKey is read as a passphrase rather than a hex key.
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        } else if (type == 2) {
            // Only key slot 0 is filled, and it is the transmit key.
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else {
            // Any other type builds an open network, and pwd is ignored.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * 连接方式：0 已保存，直接连；1 新的WPA网络，要密码；2 新的WEP网络，要密码；3 新的无密码网络，直接连
     */
    public int getWifiType(WifiStatus wifiStatus) {
        // A saved configuration takes precedence over what the scan advertises.
        if (wifiStatus.hasConfiguration()) {
            return 0;
        }
        // Substring test, so WPA2-only capabilities such as [WPA2-PSK-CCMP][ESS] also give 1.
        if (wifiStatus.getCapabilities().contains("WPA")) {
            return 1;
        }
        if (wifiStatus.getCapabilities().contains("WEP")) {
            return 2;
        }
        return 3;
    }

    /**
     * 添加配置并连接
     */
    public boolean connectWifi(WifiConfiguration config) {
        // addNetwork returns -1 when the configuration is rejected, and then nothing is enabled.
        int netId = mWifiManager.addNetwork(config);
        if (netId == -1) {
            return false;
        }
        // The true argument disables other saved networks so this one is chosen.
        return mWifiManager.enableNetwork(netId, true);
    }

    public boolean connectWifi(int netId) {
        return mWifiManager.enableNetwork(netId, true);
    }

    /**
     * 有配置的用已保存的配置连接，没有的按无密码网络连接
     */
    public boolean connectWifi(WifiStatus wifiStatus) {
        if (wifiStatus.hasConfiguration()) {
            // Reuses the saved network id instead of adding a new configuration.
            return connectWifi(wifiStatus.getConfig().networkId);
        }
        // In createWifiInfo type 1 is neither 3 nor 2, so this builds an open configuration and
        // the empty password is not used.
        return connectWifi(createWifiInfo(wifiStatus.getSsid(), "", 1));
    }

    /**
     * 删除该SSID的所有配置
     */
    public void removeNetwork(String ssid) {
        // Removes every saved configuration grouped under this SSID, duplicates included.
        List<WifiConfiguration> configs = getExitWifiConfiguration(ssid);
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                mWifiManager.removeNetwork(config.networkId);
            }
        }
    }

    public void disconnectWifi() {
        mWifiManager.disconnect();
    }

    public void addWifi(WifiConfiguration config) {
        // Saves without enabling; the returned id is dropped.
        mWifiManager.addNetwork(config);
    }

    /**
     * 安全性的显示文字
     */
    public static String getWifiMiMaType(String capabilities) {
        // Mixed mode needs both markers: [WPA-PSK-CCMP][WPA2-PSK-CCMP] gives WPA/WPA2 PSK, while
        // [WPA2-PSK-CCMP] lacks WPA- and gives WPA2 PSK. The order matters, since the later tests
        // would also match these strings.
        if (capabilities.contains("WPA2") && capabilities.contains("WPA-")) {
            return "WPA/WPA2 PSK";
        } else if (capabilities.contains("WPA2")) {
            return "WPA2 PSK";
        } else if (capabilities.contains("WPA")) {
            return "WPA PSK";
        } else if (capabilities.contains("WEP")) {
            return "WEP";
        }
        return "无";
    }

    private static String removeQuotes(String ssid) {
        // The length check keeps a lone quote character from reaching substring(1, 0), which would
        // throw.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 一个接收器处理Wi-Fi开关、扫描结果、网络状态和认证状态
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra becomes WIFI_STATE_UNKNOWN, which reaches no observer callback.
                onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                for (WifiObserver observer : mWifiObservers) {
                    observer.onScanEnd();
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    // Only the detailed state is passed on; the SSID is read fresh from the
                    // connection info.
                    onNetworkStateChanged(info.getDetailedState());
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // 认证出错（一般是密码错误）
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                    for (WifiObserver observer : mWifiObservers) {
                        observer.onFailed(mLastSSID);
                    }
                } else if (state != null) {
                    onSupplicantStateChanged(state);
                }
            }
        }
    }

    private void onWifiStateChanged(int state) {
        for (WifiObserver observer : mWifiObservers) {
            switch (state) {
                case WifiManager.WIFI_STATE_ENABLING:
                    observer.onWifiOpening();
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    observer.onWifiOpen();
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    observer.onWifiClosing();
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    observer.onWifiClose();
                    break;
                default:
                    break;
            }
        }
    }

    private void onSupplicantStateChanged(SupplicantState state) {
        // After a disconnect getCurrentSSID is empty, so only non-empty values replace mLastSSID
        // and later callbacks keep the last network's name.
        String ssid = getCurrentSSID();
        if (!"".equals(ssid)) {
            mLastSSID = ssid;
        }
        for (WifiObserver observer : mWifiObservers) {
            // Only association and the handshake states reach observers; others such as COMPLETED
            // are dropped here, and connection success comes from onNetworkStateChanged.
            switch (state) {
                case ASSOCIATING:
                    observer.onConnecting(mLastSSID);
                    break;
                case AUTHENTICATING:
                case FOUR_WAY_HANDSHAKE:
                case GROUP_HANDSHAKE:
                    observer.onAuthentication(mLastSSID);
                    break;
                default:
                    break;
            }
        }
    }

    private void onNetworkStateChanged(NetworkInfo.DetailedState state) {
        String ssid = getCurrentSSID();
        if (!"".equals(ssid)) {
            mLastSSID = ssid;
        }
        for (WifiObserver observer : mWifiObservers) {
            // Each observer gets at most one callback per broadcast; states other than the five
            // listed are ignored.
            switch (state) {
                case OBTAINING_IPADDR:
                    observer.onObtainingIp(mLastSSID);
                    break;
                case CAPTIVE_PORTAL_CHECK:
                    observer.onCaptivePortalCheck(mLastSSID);
                    break;
                case CONNECTED:
                    observer.onConnected(mLastSSID);
                    break;
                case FAILED:
                    observer.onFailed(mLastSSID);
                    break;
                case DISCONNECTED:
                    observer.onDisconnected(mLastSSID);
                    break;
                default:
                    break;
            }
        }
    }
}
