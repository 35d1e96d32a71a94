package com.cyrevo.wifiplussdk;

import android.content.Context;

import com.cyrevo.data.Wifi;

import java.util.Set;

/**
 * 各个厂家管理 WIFI 密码的接口，SDK 通过此接口进行 WIFI 的管理和操作
 */

public interface WifiWorker {

    /**
     * 初始化当前 WifiWorker
     *
     * @param context  上下文
     * @param initArgs 初始化参数
     * @return 初始化结果
     */
    int init(Context context, String... initArgs);

    /**
     * 恢复当前 WifiWorker 中联网所需的 WIFI 数据
     *
     * @see WifiWorker#saveWifis(java.util.Set)
     * @param wifis 所有需要恢复的WIFI信息
     * @return 恢复所有WIFI是否成功
     */
    boolean loadWifis(Set<Wifi> wifis);

    /**
     * 存储当前 WifiWorker 管理的所有 WIFI 信息
     *
     * @see WifiWorker#loadWifis(java.util.Set)
     * @param wifis 当前 WifiWorker 的所有 WIFI 信息
     * @return 存储所有WIFI是否成功
     */
    boolean saveWifis(Set<Wifi> wifis);

    /**
     * @return WIFI 信息更新的相关状态
     */
    int getUpdateResult();

    /**
     * 判断扫描到的 WIFI 信息是否为当前管理范围内
     *
     * @param wifiSsid 当前扫描到的 WIFI 的 SSID
     * @param wifiMac  当前扫描到的 WIFI 的 MAC 地址
     * @return 是否为当前关注的 WIFI 信息
     */
    boolean matchesWifi(String wifiSsid, String wifiMac);

    /**
     * 检测当前指定 SSID 和 MAC 的 WIFI 信息是否能用
     *
     * @param ssid WIFI 的 SSID
     * @param mac  WIFI 的 MAC 地址
     * @return 是否可用
     */
    boolean checkAvailable(String ssid, String mac);

    /**
     * 获取当前指定 SSID 和 MAC 的 WIFI 密码
     *
     * @param ssid WIFI 的 SSID
     * @param mac  WIFI 的 MAC 地址
     * @return 获取 WIFI 密码的相关状态
     */
    int fetchPassport(String ssid, String mac);

    void runPassport(PassportObserver runObserver, String... runArgs);

}
