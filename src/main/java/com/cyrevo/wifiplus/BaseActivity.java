/*
 * Gives every screen a shared base: creation optionally installs a strict-mode thread policy,
 * builds a main-thread Handler and registers the activity as a ThemeManager observer, and
 * destruction dismisses any progress dialog and unregisters. A flag set in onResume and cleared in
 * onPause decides whether showProgressDialog may actually show its dialog, so dialogs appear only
 * while the activity is in the foreground. MobclickAgent resume and pause calls, like other
 * background work, go through submitTask to the application-wide executor. showToast may be called
 * from any thread and posts through the Handler when not on the main thread.
 */
package com.cyrevo.wifiplus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.cyrevo.common.CommonDefine;
import com.cyrevo.ui.ThemeManager;
import com.cyrevo.util.CommonProgressDialog;
import com.cyrevo.util.CommonUtil;

import java.util.concurrent.Future;

public class BaseActivity extends AppCompatActivity implements
        ThemeManager.ThemeObserver {
    private Context mContext;
    protected Handler mHandler;
    private CommonProgressDialog mProgressDialog;
    /**
     * True between onResume and onPause; showProgressDialog only calls show() while it is set.
     */
    private boolean isDialog;
    protected ThemeManager mThemeManager ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the global flag is on, disk reads, disk writes and network use on this thread are
        // logged as violations.
        if (CommonDefine.mIsStrictMode)
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
        mContext = this;
        // Created here on the main thread, so anything showToast posts to it runs on the UI
        // thread.
        mHandler = new Handler();
        mThemeManager = ThemeManager.getIntence(this);
        // Paired with unRegeditObserver in onDestroy; this is how subclasses receive
        // onThemeChanged.
        mThemeManager.regeditObserver(this);
        super.onCreate(savedInstanceState);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling the field makes the next showProgressDialog build a fresh dialog.
            mProgressDialog = null;
        }
    }

    /**
     * One dialog instance is reused, and its colour is taken from the current theme on every call.
     * Only the first argument is used as the message; no arguments fall back to the loading
     * string. For example, showProgressDialog() shows the loading text and showProgressDialog("a",
     * "b") shows "a". If the activity is paused, the dialog is configured but stays hidden until a
     * later call while resumed.
     */
    public void showProgressDialog(String... hint) {
        if (mProgressDialog == null)
            mProgressDialog = new CommonProgressDialog(this);

        mProgressDialog.setBackgroundColor(ThemeManager.getIntence(this).getMainColor());
        mProgressDialog
                .setMessage(hint == null || hint.length <= 0 ? getString(R.string.loadding)
                        : hint[0]);
        mProgressDialog.setCanceledOnTouchOutside(false);

        if (isDialog && !mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        isDialog = true;
        submitTask(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onResume(mContext);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        isDialog = false;
        submitTask(new Runnable() {
            @Override
            public void run() {
                MobclickAgent.onPause(mContext);
            }
        });
    }

    @Override
    public void onThemeChanged() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        mThemeManager.unRegeditObserver(this);
    }

    /**
     * Returns the executor's Future; the callers here ignore it.
     */
    protected Future submitTask(Runnable task) {
        return ApplicationPlus.getInstance().submitTask(task);
    }

    public void showToast(final String s) {
        if (CommonUtil.isInMainThread())
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        else
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseActivity.this, s, Toast.LENGTH_SHORT).show();
                }
            });
    }

    public void showToast(int s) {
        showToast(getString(s));
    }
}
