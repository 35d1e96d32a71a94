/*
 * Records a user's actions on a captive-portal page shown in a WebView and saves them as a
 * replayable script once the WiFi becomes usable. onCreate creates a PortalSpider and submits it
 * as a task; every later page event (load start, resource, request, HTML) reaches it as a typed
 * SpiderCommand through sendCommand. init reads the current SSID, BSSID and location and creates a
 * ScriptRecorder only when an SSID or BSSID is known. After each page load the HTML is fetched.
 * After the JS layer is ready, listeners are injected into every element, and the page reports
 * clicks, input and touches back through RecordJsInterface, which feeds the recorder. The first
 * onNetworkUseful ends the session: it finishes the activity, tells the spider, saves the script,
 * stores it in the database and PassStore, and broadcasts RECORD_END.
 */
package com.cyrevo.wifiplussdk;

import android.annotation.TargetApi;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.location.LocationHandler;
import com.cyrevo.pass.PassStore;
import com.cyrevo.pass.ScriptRecorder;
import com.cyrevo.spider.PortalSpider;
import com.cyrevo.spider.SpiderCommand;
import com.cyrevo.util.DebugLog;

import java.io.File;

public class RecordActivity extends JsActivity {

    /**
     * Local broadcast action sent from onNetworkUseful after a script is saved, with "SSID" and
     * "MAC" string extras.
     */
    public static final String RECORD_END = "com.cyrevo.wifi_plus_sdk.record_end";

    private PortalSpider mPortalSpider;
    /**
     * Stays null when neither SSID nor BSSID could be read in init; onNetworkUseful checks for
     * this before saving.
     */
    private ScriptRecorder mScriptRecorder;

    private String mSSID;
    private String mMAC;

    /**
     * Makes the end-of-recording work run once even if onNetworkUseful is called repeatedly.
     */
    private boolean mIsRecordEnd = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPortalSpider = new PortalSpider(this);
        // The spider runs as a submitted task and is then driven only through sendCommand calls
        // from the page callbacks below.
        submitTask(mPortalSpider);
    }

    /**
     * 初始化WIFI和位置信息，SSID或MAC存在时创建脚本录制器
     */
    @Override
    protected void init() {
        mSSID = mWifiHandler.getCurrentSSID();
        mMAC = mWifiHandler.getCurrentBSSID();
        Location location = LocationHandler.getInstance(this).getLocation();
        // Either identifier is enough. With both null the spider gets no info and no recorder
        // exists, so nothing is saved when the network becomes usable.
        if (mSSID != null || mMAC != null) {
            mPortalSpider.setInfo(mSSID, mMAC, location);
            mScriptRecorder = new ScriptRecorder(this, mHandler, mSSID, mMAC);
        }
    }

    @Override
    protected void onPageLoadEnd(String currentUrl) {
        DebugLog.info("RecordActivity page load end and url:" + currentUrl);
        // The recorder gets the URL first; the HTML requested next arrives later in onHtmlShow and
        // goes to the spider as a TYPE_HTML command.
        mScriptRecorder.onPageLoaded(currentUrl);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getHtml();  //获取页面HTML
            }
        });
    }

    @Override
    protected void onPageLoadStart(String currentUrl) {
        // Start, resource and request events each become a SpiderCommand carrying the URL; the
        // request variant also carries the WebResourceRequest.
        SpiderCommand spiderCommand = new SpiderCommand(SpiderCommand.TYPE_PAGE_START);
        spiderCommand.url = currentUrl;
        mPortalSpider.sendCommand(spiderCommand);
    }

    @Override
    protected void onPageLoadResource(String currentUrl) {
        SpiderCommand spiderCommand = new SpiderCommand(SpiderCommand.TYPE_RESOURCE);
        spiderCommand.url = currentUrl;
        mPortalSpider.sendCommand(spiderCommand);
    }

    @Override
    protected void onPageShouldInterceptRequest(String url, WebResourceRequest request) {
        SpiderCommand spiderCommand = new SpiderCommand(SpiderCommand.TYPE_REQUEST);
        spiderCommand.url = url;
        spiderCommand.request = request;
        mPortalSpider.sendCommand(spiderCommand);
    }

    @Override
    protected void onPageDomChanged(String dom) {

    }

    @Override
    protected void onPageDomAdd(String addNodeXPath) {

    }

    @Override
    public void onPageDomAppend(String htmlPath) {

    }

    @Override
    public void onPageDomRemove(String removeXPath) {

    }

    @Override
    protected void onPageDomAddCheckEnd() {

    }

    @Override
    protected void onJsInitEnd() {
        DebugLog.info("RecordActivity onJsInitEnd");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because it drives the WebView, and only after onJsInitEnd,
                // so that the page's JS layer has reported ready.
                insertListeners();  //监听控件操作
            }
        });
    }

    @Override
    protected JsBridge initJsInterface() {
        // The page calls the @JavascriptInterface methods of this bridge object to report user
        // actions.
        return new RecordJsInterface();
    }

    @Override
    public void onConnected(String info) {

    }

    @Override
    public void onNetworkUseful() {
        DebugLog.info("RecordActivity onNetworkUseful");
        //当前WIFI可用
        if (!mIsRecordEnd) {
            mIsRecordEnd = true;
            // finish is only posted to the UI thread, so the spider notice, save, database write
            // and broadcast below still run on this thread first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

            SpiderCommand spiderCommand = new SpiderCommand(SpiderCommand.TYPE_RECORD_END);
            mPortalSpider.sendCommand(spiderCommand);

            //保存WIFI信息到数据库
            if (mScriptRecorder != null) {
                // A null path means the script could not be saved; the error is logged and no
                // database entry, broadcast or store update happens.
                String filePath = mScriptRecorder.save();
                if (filePath != null) {
                    DataHelper dataHelper = DataHelper.getInstance(this);
                    PassInfo passInfo = new PassInfo();
                    File file = new File(filePath);
                    String fileName = file.getName();
                    // The file name serves as both pass id and PassStore key, e.g. path /d/p1
                    // gives id p1.
                    passInfo.setPassId(fileName);
                    passInfo.setPath(filePath);
                    dataHelper.save(passInfo, mSSID, mMAC);
                    DebugLog.info("Save passport in DB");

                    // Clears the stored refresh time for this SSID in the server-side worker.
                    com.cyrevo.wibo.WifiWorker.getInstance().clearRefreshTime(mSSID);

                    //发送录制结束广播
                    Intent intent = new Intent(RECORD_END);
                    intent.putExtra("SSID", mSSID);
                    intent.putExtra("MAC", mMAC);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    DebugLog.info("Send record end broadcast");

                    final PassStore passportStore = PassStore.getInstance(this);
                    passportStore.select(fileName);
                    // The recorded size is the file length plus 100, e.g. a 2,048-byte script is
                    // stored as 2,148.
                    passportStore.put(fileName, new File(filePath).length() + 100);
                    // The store flush is handed to submitTask instead of running inline here.
                    submitTask(new Runnable() {
                        @Override
                        public void run() {
                            passportStore.flush();
                        }
                    });
                } else {
                    DebugLog.error("Passport save err");
                }
            }
        }
    }

    @Override
    public void onNetworkUseless() {

    }

    @Override
    public void onDisconnected(String info) {
        // A disconnection ends recording without saving anything.
        showToast(R.string.wifi_close);
        finish();
    }

    @Override
    protected void onHtmlShow(String url, String html) {
        // Only the HTML is forwarded; the url argument is not put into the command.
        SpiderCommand spiderCommand = new SpiderCommand(SpiderCommand.TYPE_HTML);
        spiderCommand.html = html;
        mPortalSpider.sendCommand(spiderCommand);
    }

    /**
     * 根据所有控件Tag统一添加监听器
     */
    private void insertListeners() {
        // Each entry is passed as the XPath argument to the JS helpers.
        if (mAllElement != null) {
            DebugLog.info("RecordActivity start add listener to dom");
            //循环每个节点，判断它的Tag添加不同监听
            for (String element : mAllElement) {
                getElementTag(element);
            }
            DebugLog.info("RecordActivity add listener end");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getElementTag(String element) {
        if (mWebView != null) {
            // Asynchronous: mb_getTag returns the element's tag to the callback, which then adds
            // the listeners. evaluateJavascript needs KITKAT, hence the TargetApi annotation.
            mWebView.evaluateJavascript("javascript:mb_getTag('" + element + "')", new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    String tag = (String) o;
                    addListenersForTag(tag);
                }

                public void addListenersForTag(String tag) {
                    // evaluateJavascript delivers the result JSON-encoded, so the quotes are
                    // stripped, e.g. "\"INPUT\"" becomes INPUT.
                    tag = tag.replace("\"", "");

                    // Every element gets click, touch-start and touch-end listeners; INPUT and
                    // TEXTAREA elements also get an input listener.
                    addClickListener(element);
                    addTouchStartListener(element);
                    addTouchEndListener(element);

                    if (tag.equals("INPUT") || tag.equals("TEXTAREA")) {
                        addInputListener(element);
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addClickListener(String xPath) {
        if (mWebView != null) {
            // The XPath is placed inside single quotes in the JS call, and the result is ignored
            // because the callback is null.
            mWebView.evaluateJavascript("javascript:mb_addClickListener('" + xPath + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addTouchStartListener(String xPath) {
        if (mWebView != null) {
            mWebView.evaluateJavascript("javascript:mb_addTouchStartListener('" + xPath + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addTouchMoveListener(String xPath) {
        if (mWebView != null) {
            mWebView.evaluateJavascript("javascript:mb_addTouchMoveListener('" + xPath + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addTouchEndListener(String xPath) {
        if (mWebView != null) {
            mWebView.evaluateJavascript("javascript:mb_addTouchEndListener('" + xPath + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addInputListener(String xPath) {
        if (mWebView != null) {
            mWebView.evaluateJavascript("javascript:mb_addInputListener('" + xPath + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addBlurListener(String xPath) {
        if (mWebView != null) {
            mWebView.evaluateJavascript("javascript:mb_addBlurListener('" + xPath + "')", null);
        }
    }

    public PortalSpider getPortalSpider() {
        return mPortalSpider;
    }

    /**
     * Click, input, touch-start and touch-end reports are forwarded to the ScriptRecorder;
     * touch-move is only logged and blur does nothing.
     */
    class RecordJsInterface extends JsBridge {
        RecordJsInterface() {
            super();
        }

        @JavascriptInterface
        public void onClick(String cXPath) {
            mScriptRecorder.onClick(cXPath);
        }

        @JavascriptInterface
        public void onInput(String cXPath, String value) {
            mScriptRecorder.onInput(cXPath, value);
        }

        @JavascriptInterface
        public void onBlur(String cXPath, String select) {
        }

        @JavascriptInterface
        public void onTouchStart(String cXPath) {
            mScriptRecorder.onTouchStart(cXPath);
        }

        @JavascriptInterface
        public void onTouchMove(String cXPath) {
            DebugLog.info("onTouchMove：" + cXPath);
        }

        @JavascriptInterface
        public void onTouchEnd(String cXPath) {
            mScriptRecorder.onTouchEnd(cXPath);
        }
    }
}
