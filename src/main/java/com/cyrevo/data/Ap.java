/*
 * Immutable pair of an AP's MAC and signal level, collected into Wifi.allAp and scanned by
 * WifiStatus.getMaxLevel.
 */
package com.cyrevo.data;

/**
 * 一个 AP（BSSID）及其信号强度
 */
public class Ap {
    private String mac;
    private int level;

    public Ap(String mac, int level) {
        this.mac = mac;
        this.level = level;
    }

    public String getMac() {
        return mac;
    }

    public int getLevel() {
        return level;
    }
}
