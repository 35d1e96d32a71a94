/*
 * Hosts a WebView that opens a probe page, injects a script each time a page finishes, and passes
 * the script's reports on page controls and DOM changes to abstract hooks implemented by
 * subclasses. Setup happens in a fixed order: onCreate builds the WebView and its two script
 * interfaces, onPostCreate runs the subclass's init and only then loads the page, and onDestroy
 * stops the polling and releases the WebView. A self-rescheduling task checks the network on a
 * worker thread every few seconds and reports the result through onNetworkUseful or
 * onNetworkUseless. The activity also registers as a Wi-Fi observer, with every callback left
 * empty by default.
 */
package com.cyrevo.wifiplussdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrevo.inter.WifiObserver;
import com.cyrevo.util.DebugLog;
import com.cyrevo.util.NetworkHandler;
import com.cyrevo.util.WifiHandler;
import com.cyrevo.wibo.WorkerConfig;
import com.cyrevo.wifiplus.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 在WebView中打开认证页面并注入脚本，页面、控件和网络的变化交给子类处理
 */
public abstract class JsActivity extends BaseActivity implements WifiObserver {

    // 认证页面会把探测地址重定向到登录页
    private static final String PORTAL_CHECK_URL = "http://captive.apple.com/";
    /**
     * The same file name is used for the bundled asset and, in debug mode, for the file at the
     * root of external storage.
     */
    private static final String SCRIPT_ASSET = "wifiplussdk.js";
    /**
     * The injected script reports back through the JsInterface object registered under this name.
     */
    private static final String JS_NAME = "mb_java";
    // 网络检测的间隔
    private static final long CHECK_INTERVAL = 3000;

    protected WebView mWebView;
    // 当前页面所有控件的XPath，随页面变化增删
    protected Set<String> mAllElement = new CopyOnWriteArraySet<>();
    protected PassportObserver mRunObserver;
    protected boolean mIsSupportObserver;
    protected WifiHandler mWifiHandler;

    /**
     * Cached script text: it is read once from assets, or re-read on every page when external
     * storage is in use.
     */
    private String mScript;
    /**
     * Most recent URL from onPageStarted or onPageFinished; onHtml tags the returned HTML with it.
     */
    private String mUrl;
    /**
     * Volatile because onDestroy writes it on the main thread while the network check reads it on
     * a pool thread.
     */
    private volatile boolean mIsClosed;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new PageClient());
        // Both objects are added before any load, because WebView exposes injected objects only to
        // pages loaded after the call.
        mWebView.addJavascriptInterface(new JsInterface(), JS_NAME);
        JsBridge bridge = initJsInterface();
        if (bridge != null) {
            mWebView.addJavascriptInterface(bridge, JsBridge.NAME);
        }

        // Only the reference is copied at creation, so a later reassignment of the SDK's field is
        // not seen here.
        mRunObserver = WifiPlusSdk.getInstance(this).mRunObserver;
        mWifiHandler = WifiHandler.getInstance(this);
        // This registration is undone in onDestroy; without that the handler would keep calling
        // back into a destroyed activity.
        mWifiHandler.registerWifiObserver(this);
    }

    /**
     * 子类的onCreate结束后再初始化并打开页面
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        init();
        // The load starts only after init(), so the subclass's state exists before the first
        // onPageLoadStart arrives.
        mWebView.loadUrl(PORTAL_CHECK_URL);
        // The first check runs CHECK_INTERVAL (3000 ms) after the page starts loading.
        mHandler.postDelayed(mNetworkCheck, CHECK_INTERVAL);
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so a check already running on the pool sees it and does not post
        // another round after removeCallbacks.
        mIsClosed = true;
        mHandler.removeCallbacks(mNetworkCheck);
        mWifiHandler.unregisterObserver(this);
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * 获取页面HTML，结果通过onHtmlShow返回
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void getHtml() {
        // The return value is discarded (null callback): the script is expected to send the HTML
        // back through JsInterface.onHtml, which passes it to onHtmlShow.
        mWebView.evaluateJavascript("javascript:mb_getHtml()", null);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void injectScript() {
        // 调试JS时每次从外部存储读取
        if (mScript == null || WorkerConfig.useExternalStorage) {
            try {
                InputStream in = WorkerConfig.useExternalStorage
                        ? new FileInputStream(new File(Environment.getExternalStorageDirectory(), SCRIPT_ASSET))
                        : getAssets().open(SCRIPT_ASSET);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Bytes are copied until read() stops returning positive counts, which happens at
                // the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                // The whole script is decoded as UTF-8 only after it has been fully read.
                mScript = out.toString("UTF-8");
            } catch (IOException e) {
                DebugLog.error("Load script err:" + e.getMessage());
                // When loading fails, this page gets no script; mScript stays null, so the next
                // finished page tries to read it again.
                return;
            }
        }
        // The script is evaluated again on every finished page, because a new page starts without
        // the previous page's script state.
        mWebView.evaluateJavascript(mScript, null);
    }

    protected abstract void init();

    protected abstract void onPageLoadStart(String url);

    protected abstract void onPageLoadEnd(String url);

    protected abstract void onPageLoadResource(String url);

    /**
     * 在WebView的后台线程调用
     */
    protected void onPageShouldInterceptRequest(String url, WebResourceRequest request) {
    }

    protected abstract void onHtmlShow(String url, String html);

    protected abstract void onPageDomAdd(String dom);

    public abstract void onPageDomAppend(String dom);

    public abstract void onPageDomRemove(String dom);

    protected abstract void onPageDomChanged(String dom);

    protected abstract void onPageDomAddCheckEnd();

    /**
     * 脚本已注入并上报了所有控件，在脚本线程调用
     */
    protected abstract void onJsInitEnd();

    /**
     * @return 页面脚本调用的对象，null表示不需要
     */
    protected abstract JsBridge initJsInterface();

    /**
     * 网络可用，在后台线程调用，页面打开期间每次检测都会调用
     */
    public abstract void onNetworkUseful();

    /**
     * 网络不可用，在后台线程调用，页面打开期间每次检测都会调用
     */
    public abstract void onNetworkUseless();

    /**
     * The Wi-Fi callbacks from here down are no-ops, so a subclass overrides only the events it
     * cares about.
     */
    @Override
    public void onWifiOpening() {
    }

    @Override
    public void onWifiOpen() {
    }

    @Override
    public void onWifiClosing() {
    }

    @Override
    public void onWifiClose() {
    }

    @Override
    public void onScanStart() {
    }

    @Override
    public void onScanEnd() {
    }

    @Override
    public void onConnecting(String ssid) {
    }

    @Override
    public void onFailed(String ssid) {
    }

    @Override
    public void onAuthentication(String ssid) {
    }

    @Override
    public void onObtainingIp(String ssid) {
    }

    @Override
    public void onCaptivePortalCheck(String ssid) {
    }

    /**
     * 后台检测网络是否可用，结束后隔CHECK_INTERVAL再检测，直到页面关闭
     */
    private final Runnable mNetworkCheck = new Runnable() {
        @Override
        public void run() {
            // The Handler only does the scheduling; the check itself runs through submitTask, off
            // the main thread. The next round is posted only after a check finishes, so checks
            // never overlap and run 3 s apart from end to start.
            submitTask(new Runnable() {
                @Override
                public void run() {
                    boolean useful = NetworkHandler.isNetworkUseful();
                    // This test comes after the check, which may take a while, so a page closed in
                    // the meantime gets no callback and the chain of checks ends here.
                    if (mIsClosed || isFinishing()) {
                        return;
                    }
                    if (useful) {
                        onNetworkUseful();
                    } else {
                        onNetworkUseless();
                    }
                    mHandler.postDelayed(mNetworkCheck, CHECK_INTERVAL);
                }
            });
        }
    };

    class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mUrl = url;
            // 新页面的控件重新上报
            mAllElement.clear();
            onPageLoadStart(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mUrl = url;
            // 先注入，页面结束的处理可以调用脚本的函数
            injectScript();
            onPageLoadEnd(url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            onPageLoadResource(url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The hook only sees the URL and the request: the default response from super is
            // returned, so the WebView loads every resource normally.
            onPageShouldInterceptRequest(request.getUrl().toString(), request);
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * 注入的脚本通过"mb_java"调用，运行在脚本线程
     */
    class JsInterface {
        @JavascriptInterface
        public void onElement(String xPath) {
            // The set ignores duplicate XPaths and no subclass hook is called here;
            // CopyOnWriteArraySet lets this script thread add entries while other threads read the
            // set.
            mAllElement.add(xPath);
        }

        @JavascriptInterface
        public void onInitEnd(boolean supportObserver) {
            // The flag is stored before onJsInitEnd runs, so the subclass can already read it
            // there.
            mIsSupportObserver = supportObserver;
            onJsInitEnd();
        }

        @JavascriptInterface
        public void onDomAdd(String xPath) {
            // Unlike onDomAppend and onDomRemove, this method and onDomChanged leave mAllElement
            // unchanged.
            onPageDomAdd(xPath);
        }

        @JavascriptInterface
        public void onDomAppend(String xPath) {
            mAllElement.add(xPath);
            onPageDomAppend(xPath);
        }

        @JavascriptInterface
        public void onDomRemove(String xPath) {
            mAllElement.remove(xPath);
            onPageDomRemove(xPath);
        }

        @JavascriptInterface
        public void onDomChanged(String xPath) {
            onPageDomChanged(xPath);
        }

        @JavascriptInterface
        public void onDomAddCheckEnd() {
            onPageDomAddCheckEnd();
        }

        @JavascriptInterface
        public void onHtml(String html) {
            onHtmlShow(mUrl, html);
        }
    }
}
