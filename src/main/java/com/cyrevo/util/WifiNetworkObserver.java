package com.cyrevo.util;

/**
 * 连上的Wi-Fi能否上网，可能在工作线程中回调
 */
public interface WifiNetworkObserver {

    void onNetworkUseful();

    void onNetworkUseless();
}
