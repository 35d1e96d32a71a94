/*
 * Watches Wi-Fi network state broadcasts and, on each change from not connected to connected, runs
 * NetworkHandler.isNetworkUseful on the app's task pool and reports the result to every observer.
 * mIsConnected is the edge detector kept between receiver callbacks, and observers are called on
 * the worker thread, not the main thread.
 */
package com.cyrevo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.cyrevo.wifiplus.ApplicationPlus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wi-Fi连上后在工作线程中检测网络是否可用，结果通知所有观察者
 */
public class NetworkChecker {
    private static NetworkChecker mNetworkChecker;
    private List<WifiNetworkObserver> mObservers;
    /**
     * Written only by the receiver; false until the first connected broadcast arrives.
     */
    private boolean mIsConnected;

    public static synchronized NetworkChecker getInstance(Context context) {
        if (mNetworkChecker == null) {
            mNetworkChecker = new NetworkChecker(context.getApplicationContext());
        }
        return mNetworkChecker;
    }

    private NetworkChecker(Context context) {
        mObservers = new CopyOnWriteArrayList<WifiNetworkObserver>();
        // Registered once on the application context and not unregistered here, so it lives as
        // long as the singleton.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // 只在变为已连接时检测一次
                if (info != null && info.isConnected()) {
                    if (!mIsConnected) {
                        mIsConnected = true;
                        check();
                    }
                } else {
                    // Any non-connected state, including a missing extra, re-arms the check for
                    // the next connection.
                    mIsConnected = false;
                }
            }
        }, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public void registerObserver(WifiNetworkObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(WifiNetworkObserver observer) {
        mObservers.remove(observer);
    }

    private void check() {
        ApplicationPlus.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                boolean isUseful = NetworkHandler.isNetworkUseful();
                Logger.i("网络是否可用:" + isUseful);
                // The copy-on-write list lets observers register or leave while this loop runs.
                for (WifiNetworkObserver observer : mObservers) {
                    if (isUseful) {
                        observer.onNetworkUseful();
                    } else {
                        observer.onNetworkUseless();
                    }
                }
            }
        });
    }
}
