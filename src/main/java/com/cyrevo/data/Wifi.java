/*
 * A scanned SSID with the APs seen for it, its type and its capability string. Identity is the
 * SSID alone, so a set of Wifi, such as the one WifiWorker.loadWifis receives, holds one entry per
 * SSID.
 */
package com.cyrevo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 检测结果：一个 SSID 及其所有 AP，wifiType 不为 0 表示快捷 AP
 */
public class Wifi {
    private String ssid;
    private int wifiType;
    private String capabilities = "";
    private List<Ap> allAp = new ArrayList<>();

    public Wifi(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public int getWifiType() {
        return wifiType;
    }

    public void setWifiType(int wifiType) {
        this.wifiType = wifiType;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        // Null is stored as "", so WifiStatus.isNeedPassword can call contains without a check.
        this.capabilities = capabilities == null ? "" : capabilities;
    }

    public List<Ap> getAllAp() {
        return allAp;
    }

    public void addAp(Ap ap) {
        allAp.add(ap);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Wifi && ssid.equals(((Wifi) o).ssid);
    }

    @Override
    public int hashCode() {
        return ssid.hashCode();
    }
}
