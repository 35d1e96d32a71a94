/*
 * Records user interaction on a web page through a PageRecorder built from the device's app id and
 * key. createScriptExecutor must run before any page finishes loading, since onPageLoadEnd uses
 * the recorder without a null check. Load start runs a RecordStartTask on the app executor, and JS
 * injection end runs a JsInitRecordTask on the UI thread. The helpers here send JavaScript calls
 * for each DOM node id through the WebView, and a recording failure shows a toast and closes the
 * activity.
 */
package com.cyrevo.passes;

import android.widget.Toast;

import com.cyrevo.util.DeviceInfo;
import com.cyrevo.util.DeviceInfoListener;
import com.cyrevo.util.Logger;
import com.cyrevo.wifiplus.ApplicationPlus;
import com.cyrevo.wifiplus.R;

import java.util.Set;

public class RecordActivity extends BaseWebActivity implements DeviceInfoListener {

    PageRecorder pageRecorder;

    boolean listenerAttached = false;

    String appId;

    String appKey;

    @Override
    protected void onPageLoadError(String url, String errorCode) {

    }

    @Override
    protected void onPageLoadEnd(String url) {
        Logger.log("RecordActivity 页面加载完成,url:" + url);
        pageRecorder.onPageLoaded(url);
    }

    final void addListenersToAllDomNodes() {
        if (nodeIds != null) {
            Logger.log("RecordActivity 开始给所有dom节点添加监听");
            // This loop only asks the page for each node's tag name through the injected
            // getTagName function; no listener is attached in the loop itself.
            for (String nodeId : (Set<String>) nodeIds) {
                requestTagName(nodeId);
            }
            Logger.log("RecordActivity 给所有dom节点添加监听完成");
        }
    }

    private void requestTagName(String id) {
        // The id goes inside single quotes in a javascript: URL, so loadUrl runs it as script in
        // the current page instead of navigating.
        final String code = "javascript:getTagName('" + id + "')";
        webView.loadUrl(code);
    }

    final void addClickListener2(String id) {
        final String code = "javascript:addClickListener('" + id + "')";
        webView.loadUrl(code);
    }
    final void addBlurListener2(String id) {
        final String code = "javascript:addBlurListener('" + id + "')";
        webView.loadUrl(code);
    }

    @Override
    public void onRecordFailed() {
        Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT)
                .show();
        finish();
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onLoadError(String s) {

    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onInfoReceived(String s) {

    }

    @Override
    public void onInfoChanged(String s) {

    }

    @Override
    public void onIdChanged(String s) {

    }

    @Override
    public void onKeyChanged(String s) {

    }

    @Override
    protected void onPageLoadStart(String url) {
        RecordStartTask task = new RecordStartTask(this);
        ApplicationPlus.getInstance().execute(task);
    }

    @Override
    protected void createScriptExecutor() {
        DeviceInfo info = DeviceInfo.getInstance(this);
        info.setListener(this);
        appId = info.getAppId();
        appKey = info.getAppKey();
        // The device-info change callbacks above are empty, so appId and appKey are read once here
        // and not refreshed for this recorder.
        pageRecorder = new PageRecorder(this, handler, appId, appKey);
    }

    @Override
    protected void onJsInitEnd() {
        Logger.log("RecordActivity onJsInitEnd js注入以及节点初始化完成");
        Runnable task = new JsInitRecordTask(this);
        // Runs the task on the UI thread, where Android requires WebView calls to be made.
        runOnUiThread(task);
    }

    @Override
    protected PageFactory createPageFactory() {
        return new RecordPageFactory(this);
    }
}
