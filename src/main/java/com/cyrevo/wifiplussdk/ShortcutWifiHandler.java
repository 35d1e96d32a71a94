/*
 * Builds one Wifi per SSID from a scan and marks each one with the type of the first worker in the
 * list that recognises it. checkScanResults reports once from the workers' current data. Then, for
 * each server worker whose loadWifis returns true, it rebuilds the set from the same scan and
 * reports again. Everything runs on the caller's thread.
 */
package com.cyrevo.wifiplussdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.cyrevo.data.Ap;
import com.cyrevo.data.Wifi;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 快捷模式检测：把扫描列表整理为每个SSID一个Wifi，并由各WifiWorker标记类型：
 * 1 本机有密码，2 密码服务器知道，0 普通WIFI。
 * 先用各WifiWorker已有的数据检测并回调101，服务器WifiWorker应答后再回调103。
 */
public class ShortcutWifiHandler {

    private List<WifiWorker> mAllWifiWorker;

    public ShortcutWifiHandler(Context context, List<WifiWorker> allWifiWorker) {
        mAllWifiWorker = allWifiWorker;
    }

    /**
     * 检测扫描列表，在调用线程中执行
     *
     * @param scanResults 扫描结果，可以为null
     * @param observer    接收onCheckEnd(101/103, Set&lt;Wifi&gt;)
     */
    public void checkScanResults(List<ScanResult> scanResults, PassportObserver observer) {
        Set<Wifi> localWifi = checkWifi(scanResults);
        observer.onCheckEnd(101, localWifi);
        for (WifiWorker worker : mAllWifiWorker) {
            // The fully qualified name picks out the server's WifiWorker, not the one in this
            // package. Code 103 can therefore fire zero, one or several times, each time with
            // newly built Wifi objects that are separate from the 101 set.
            if (worker instanceof com.cyrevo.wibo.WifiWorker && worker.loadWifis(localWifi)) {
                observer.onCheckEnd(103, checkWifi(scanResults));
            }
        }
    }

    /**
     * @return 每个SSID一个Wifi，含其所有AP
     */
    private Set<Wifi> checkWifi(List<ScanResult> scanResults) {
        Map<String, Wifi> allWifi = new LinkedHashMap<>();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // Results with an empty or null SSID are skipped and never become a Wifi.
                if (TextUtils.isEmpty(scanResult.SSID)) {
                    continue;
                }
                Wifi wifi = allWifi.get(scanResult.SSID);
                if (wifi == null) {
                    wifi = new Wifi(scanResult.SSID);
                    // Capabilities are taken from the first scan result seen for each SSID;
                    // results found later for that SSID only add APs.
                    wifi.setCapabilities(scanResult.capabilities);
                    allWifi.put(scanResult.SSID, wifi);
                }
                wifi.addAp(new Ap(scanResult.BSSID, scanResult.level));
            }
        }
        for (Wifi wifi : allWifi.values()) {
            // Each Wifi has at least one AP, since it is created just before its first addAp, but
            // only the first AP's MAC is used for matching.
            String mac = wifi.getAllAp().get(0).getMac();
            for (WifiWorker worker : mAllWifiWorker) {
                if (worker.matchesWifi(wifi.getSsid(), mac)) {
                    // The first matching worker decides the type: if a local worker comes first in
                    // the list and matches, the Wifi gets type 1 even when a server worker would
                    // also match.
                    wifi.setWifiType(worker instanceof com.cyrevo.wibo.WifiWorker ? 2 : 1);
                    break;
                }
            }
        }
        return new LinkedHashSet<>(allWifi.values());
    }
}
