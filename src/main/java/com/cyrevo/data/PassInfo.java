/*
 * One password-file row as read from DataHelper: its name, path, origin and last check result.
 * checkOk starts true and is set from within the data package.
 */
package com.cyrevo.data;

/**
 * 一条本地密码记录：密码文件名（PassStore的键）及文件路径
 */
public class PassInfo {

    private String passId;
    private String path;
    /** true表示从密码服务器下载，false表示本机录制 */
    private boolean fromServer;
    /** 最近一次检测结果，检测失败后为false */
    private boolean checkOk = true;

    public String getPassId() {
        return passId;
    }

    public void setPassId(String passId) {
        this.passId = passId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    public boolean isCheckOk() {
        return checkOk;
    }

    /**
     * Package-private; DataHelper.query fills it from the check_ok column.
     */
    void setCheckOk(boolean checkOk) {
        this.checkOk = checkOk;
    }
}
