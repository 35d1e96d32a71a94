/*
 * A plain SSID and time pair written by DataBaseHelper.savePassInfo; getAllLike reuses it with
 * only the SSID set.
 */
package com.cyrevo.info;

/**
 * 一条连接记录（每次登录成功保存一条），也是收藏列表的元素
 */
public class PassDBInfo {
    private String ssid;
    private long time;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
