/*
 * Immutable result row of DataBaseHelper.getAllConnectInfo: an SSID, its number of connection
 * records and the earliest record time.
 */
package com.cyrevo.info;

/**
 * 《已连接过》列表的一行：一个SSID的连接次数和第一次使用的时间
 */
public class ConnectInfo {
    private String ssid;
    private int connectCount;
    private long startTime;

    public ConnectInfo(String ssid, int connectCount, long startTime) {
        this.ssid = ssid;
        this.connectCount = connectCount;
        this.startTime = startTime;
    }

    public String getSsid() {
        return ssid;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public long getStartTime() {
        return startTime;
    }
}
