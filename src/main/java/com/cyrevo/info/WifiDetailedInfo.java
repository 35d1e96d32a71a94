/*
 * Mutable holder for the current-network dialog: a name, a signal level and a security description
 * string, each set separately and read back unchanged.
 */
package com.cyrevo.info;

/**
 * 当前网络信息对话框的数据：名称、信号、安全性
 */
public class WifiDetailedInfo {
    private String name;
    private int level;
    private String anquan;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getAnquan() {
        return anquan;
    }

    public void setAnquan(String anquan) {
        this.anquan = anquan;
    }
}
