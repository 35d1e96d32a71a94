/*
 * Runs a script-driven web session through a ScriptExecutor built from the intent's script path,
 * and closes itself once the network is usable. Base-class page callbacks drive it: load start
 * schedules an ExecutorTimeoutTask on the app executor, JS injection end starts an
 * ExecutorStartTask, and load end forwards the URL to the executor.
 */
package com.cyrevo.passes;

import android.os.Handler;

import com.cyrevo.data.DataHelper;
import com.cyrevo.util.Logger;
import com.cyrevo.util.NetworkHandler;
import com.cyrevo.wifiplus.ApplicationPlus;

public class ExecutorActivity extends BaseWebActivity {

    ScriptExecutor scriptExecutor;

    NetworkTimeoutTask timeoutTask;

    boolean networkUseful;

    @Override
    protected void onPageLoadError(String url, String errorCode) {

    }

    @Override
    protected void onPageLoadEnd(String url) {
        Logger.log("ExecutorActivity onPageLoadEnd:" + url);

        if (scriptExecutor != null) {
            scriptExecutor.onPageLoaded(url);
        }
    }

    /**
     * Synchronized, and guarded by a flag that stays true once set, so concurrent or later callers
     * skip the probe and the pass is saved and finish() is called only once while the flag holds.
     */
    final synchronized void checkNetwork() {
        if (!networkUseful) {
            networkUseful = NetworkHandler.isNetworkUseful();
            Logger.log("ExecutorActivity onPageLoadStart isNetworkUseful:" + networkUseful);
            if (networkUseful) {
                DataHelper.getInstance(this).savePass(
                        scriptExecutor.getPass());
                finish();
            }
        }
    }

    @Override
    protected void onPageLoadStart(String url) {
        // Drops any pending timeout before a new page load, so only the newest load's timer can
        // remain queued.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        ExecutorTimeoutTask task = new ExecutorTimeoutTask(this);
        ApplicationPlus.getInstance().execute(task);
    }

    @Override
    protected void createScriptExecutor() {
        String scriptPath = getIntent().getStringExtra("script_path");
        scriptExecutor = new ScriptExecutor(this, new Handler(), webView, nodeIds, scriptPath);
    }

    @Override
    protected void onJsInitEnd() {
        Logger.log("ExecutorActivity onJsInitEnd js注入以及节点初始化完成");
        ExecutorStartTask task = new ExecutorStartTask(this);
        task.start();
    }

    @Override
    protected PageFactory createPageFactory() {
        return new ExecutorPageFactory(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scriptExecutor != null) {
            scriptExecutor.destroy();
        }

        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }
}
