/*
 * Combines a scanned Wifi, its saved configuration (which may be null) and a connection count read
 * once from DataBaseHelper at construction. Capabilities can be overridden per item. The strongest
 * level, the shortcut flag and the password check are recomputed from the wrapped Wifi on each
 * call.
 */
package com.cyrevo.info;

import android.net.wifi.WifiConfiguration;

import com.cyrevo.data.Ap;
import com.cyrevo.data.Wifi;
import com.cyrevo.wifiplus.ApplicationPlus;

import java.util.List;

/**
 * 列表中的一个网络：SDK检测到的Wifi加上它已保存的配置（可为null）
 */
public class WifiStatus {
    private Wifi mWifi;
    private WifiConfiguration mConfig;
    private String mCapabilities;
    private int mConnectCount;

    /**
     * 在工作线程中创建：连接次数从数据库读取
     */
    public WifiStatus(Wifi wifi, WifiConfiguration config) {
        mWifi = wifi;
        mConfig = config;
        // The count is a snapshot; later logins do not change it until a new WifiStatus is built.
        mConnectCount = DataBaseHelper.getInstance(ApplicationPlus.getInstance()).getConnectCount(wifi.getSsid());
    }

    public String getSsid() {
        return mWifi.getSsid();
    }

    /**
     * 没有设置时用扫描时Wifi的加密方式，不为null
     */
    public String getCapabilities() {
        return mCapabilities != null ? mCapabilities : mWifi.getCapabilities();
    }

    public void setCapabilities(String capabilities) {
        mCapabilities = capabilities;
    }

    /**
     * 所有AP中最强的信号
     */
    public int getMaxLevel() {
        // RSSI下限
        int max = -127;
        for (Ap ap : mWifi.getAllAp()) {
            if (ap.getLevel() > max) {
                max = ap.getLevel();
            }
        }
        // For example, levels -70 and -55 give -55; with no APs the floor of -127 is returned.
        return max;
    }

    public List<Ap> getAllAp() {
        return mWifi.getAllAp();
    }

    public int getConnectCount() {
        return mConnectCount;
    }

    /**
     * SDK给出的类型，0为普通网络
     */
    public int getWifiType() {
        return mWifi.getWifiType();
    }

    public boolean isShortcutWifi() {
        return mWifi.getWifiType() != 0;
    }

    public boolean isNeedPassword() {
        // Matches scan capability strings such as "[WPA2-PSK-CCMP][ESS]"; any other string counts
        // as not needing a password.
        return getCapabilities().contains("WPA") || getCapabilities().contains("WEP");
    }

    public boolean hasConfiguration() {
        return mConfig != null;
    }

    public WifiConfiguration getConfig() {
        return mConfig;
    }

    public void setConfig(WifiConfiguration config) {
        mConfig = config;
    }
}
