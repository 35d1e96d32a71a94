/*
 * Tracks connectivity in a static state code and starts MainService with a command when it
 * changes. The receiver classifies the connection as wifi, mobile or none, reusing one intent
 * whose COMMAND extra is overwritten before each startService call. The static helpers instead
 * fetch a probe page over HTTP: probeNetwork maps the outcome to a state code, and isNetworkUseful
 * checks the body.
 */
package com.cyrevo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.cyrevo.wifiplus.MainService;

public class NetworkHandler extends BroadcastReceiver {

    // 200: wifi, 201: mobile data, 202: no connection
    public static int networkState = 202;

    public static HttpResult probeNetwork() {
        HttpResult result = HttpClient.getStatus("http://captive.apple.com/", null);
        // Response code 0 gives state 102; any other code gives 100 when the result is successful
        // and 101 otherwise.
        if (result.getResponseCode() != 0) {
            if (result.isSuccessful()) {
                result.setState(100);
            } else {
                result.setState(101);
            }
        } else {
            result.setState(102);
        }

        return result;
    }

    public static boolean isNetworkUseful() {
        HttpResult result = HttpClient.get("http://captive.apple.com/", null);
        // Usable only when the body is non-empty and contains the word Success; an empty or null
        // body counts as not usable.
        return !TextUtils.isEmpty(result.getBody()) && result.getBody().contains("Success");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();// 获取wifi连接状态

        Intent i = new Intent(context, MainService.class);
        i.setAction(MainService.ACTION_NETWORK_CHANGE);

        int currentNetwork = 202;
        if (NetworkInfo.State.CONNECTED == wifi) {
            currentNetwork = 200;
            if (currentNetwork != networkState) {
                networkState = currentNetwork;
                i.putExtra(MainService.COMMAND, MainService.FLAG_NETWORK_WIFI_OPEN);
                context.startService(i);
            }
        } else {
            NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;// 获取数据网络连接状态

            if (NetworkInfo.State.CONNECTED == mobile) {
                currentNetwork = 201;
                if (currentNetwork != networkState) {
                    networkState = currentNetwork;
                    i.putExtra(MainService.COMMAND, 3);
                    context.startService(i);
                }
            }

            // Sent on every non-wifi broadcast, even right after command 3; e.g. wifi dropping to
            // mobile sends 3 then 2, while a repeated mobile broadcast sends only 2.
            i.putExtra(MainService.COMMAND, 2);
            context.startService(i);
        }

        // Reached with 202 only when neither wifi nor mobile is connected; e.g. going from 201 to
        // nothing sends 2, then 0, and stores 202.
        if (currentNetwork == 202 && networkState != currentNetwork) {
            networkState = currentNetwork;
            i.putExtra(MainService.COMMAND, 0);
            context.startService(i);
        }
    }
}
