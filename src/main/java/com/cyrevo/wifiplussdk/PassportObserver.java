package com.cyrevo.wifiplussdk;

import com.cyrevo.data.Wifi;

import java.util.Set;

/**
 * SDK各操作结果的监听器，回调在SDK的后台线程中执行
 */
public interface PassportObserver {

    /**
     * 更新结束
     *
     * @param code 1000表示没有需要报告的更新
     */
    void onUpdateEnd(int code);

    /**
     * 开始下载密码
     */
    void onFetchStart();

    /**
     * 获取密码结束
     *
     * @param code 200新增密码，201密码已存在，其他为下载失败
     */
    void onFetchEnd(int code);

    /**
     * 运行密码结束
     *
     * @param code 300成功，302等待短信超时，303密码检测失败，304飞行模式，305没有手机号，1001自动登录失败
     */
    void onRunEnd(int code);

    /**
     * 检测扫描列表结束
     *
     * @param code    101本地检测结束，103服务器检测结束
     * @param allWifi 每个SSID一个Wifi，wifiType不为0表示快捷AP
     */
    void onCheckEnd(int code, Set<Wifi> allWifi);
}
