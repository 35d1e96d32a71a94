/*
 * update and forceUpdate both start the same check on a new thread: it fetches JSON from
 * UPDATE_URL, compares versionCode with the installed one, and posts status 0 with an
 * UpdateResponse, 1, or 3 on any failure to the single static listener on the main looper.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cyrevo.util.HttpClient;

import org.json.JSONObject;

/**
 * Stand-in for the Umeng update SDK's UmengUpdateAgent: asks an update server of its own for the
 * newest version ({"versionCode", "versionName", "url"}), compares it with the installed version
 * code and reports the result to the listener on the main thread.
 */
public class UmengUpdateAgent {

    private static final String UPDATE_URL = "http://update.service.example/check_update";

    private static UmengUpdateListener mListener;

    public static void setUpdateListener(UmengUpdateListener listener) {
        mListener = listener;
    }

    public static void update(Context context) {
        check(context);
    }

    public static void forceUpdate(Context context) {
        check(context);
    }

    /** Shows the newer version; "update" opens its download URL */
    public static void showUpdateDialog(final Context context, final UpdateResponse response) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage("最新版本：" + response.version)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.path)));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    private static void check(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 3;
                UpdateResponse response = null;
                try {
                    JSONObject latest = new JSONObject(HttpClient.get(UPDATE_URL, null).getBody());
                    int installed = appContext.getPackageManager()
                            .getPackageInfo(appContext.getPackageName(), 0).versionCode;
                    if (latest.getInt("versionCode") > installed) {
                        status = 0;
                        response = new UpdateResponse(latest.getString("versionName"), latest.getString("url"));
                    } else {
                        status = 1;
                    }
                } catch (Exception e) {
                    // no answer or an unreadable one: status 3
                }
                final int updateStatus = status;
                final UpdateResponse updateInfo = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onUpdateReturned(updateStatus, updateInfo);
                        }
                    }
                });
            }
        }).start();
    }
}
