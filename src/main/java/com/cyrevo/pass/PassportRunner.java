package com.cyrevo.pass;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cyrevo.util.DebugLog;
import com.cyrevo.util.SmsObserver;
import com.cyrevo.util.SmsReceiveListener;
import com.cyrevo.util.ThreadPool;
import com.cyrevo.wifiplussdk.ExecutorActivity;
import com.cyrevo.wifiplussdk.PassportObserver;
import com.cyrevo.wifiplussdk.R;
import com.cyrevo.wifiplussdk.RunObserver;
import com.cyrevo.wifiplussdk.SdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Replays a passport's events (click, touch, input, wait for SMS) on the WebView page one handler
 * post at a time, holding each event until its DOM element is known and enabled.
 */
public class PassportRunner implements SmsReceiveListener {

    private String waitingDom;
    private PassportMatchCheck matchCheckTask;
    private ExecutorActivity activity;
    private EventRunner eventRunner;
    private PassportSelector passportSelector;
    private Handler handler;
    private Set<String> knownDoms;
    private List<PassportEvent> events;
    private String lastDom;
    private int eventIndex;
    private WebView webView;
    private RunObserver callback;
    private String passportId;
    public Map<String, Boolean> disableStatus;
    private SmsObserver smsObserver;
    private String smsCode;
    private WaitTimeoutTask waitTimeoutTask;
    private DomStatusCheck domCheckTask;
    public MatchInfo passportInfo;
    private boolean running = true;
    private boolean noMatch;
    private Future smsFuture;
    protected PassportObserver passportObserver;

    public PassportRunner(ExecutorActivity activity, Handler handler, WebView webView, Set<String> knownDoms, String passportSpec, PassportObserver passportObserver) {
        this.activity = activity;
        this.handler = handler;
        this.webView = webView;
        this.knownDoms = knownDoms;
        // Passports are separated by '*'; any passport with no doms is dropped.
        String[] passports = passportSpec.split("\\*");

        List<Passport> pl = new ArrayList<>();
        for (String str : passports) {
            Passport p = new Passport(str);
            if (p.getDoms().size() > 0) {
                pl.add(p);
            }
        }

        this.passportSelector = new PassportSelector(pl, this.knownDoms, this);
        this.passportObserver = passportObserver;
    }

    public void setRunObserver(RunObserver callback) {
        this.callback = callback;
    }

    @Override
    public void onSmsReceived(SmsObserver.SmsMessage message) {

        DebugLog.debug("Receive sms：" + message.address);

        if (smsFuture != null) {
            smsFuture.cancel(true);
        }

        activity.dismissProgressDialog();
        smsCode = extractCode(message.body);
        advance();
    }

    public void clearCallback() {
        this.callback = null;
    }

    public boolean initBestPassport() {
        boolean ret = passportSelector.findBest();
        if (ret) {
            DebugLog.debug("Get best passport, start init！");
            PassportSelector.Result best = passportSelector.getBest();
            passportId = best.passport.id;
            disableStatus = best.passport.getDisableStatus();
            events = best.passport.getEvents();
            passportInfo = best.info;
            // advance() pre-increments, so the first event run is startIndex + 1; for example,
            // startIndex 2 runs event 3 first.
            eventIndex = best.info.startIndex;
            noMatch = false;
            running = true;
        } else {
            noMatch = true;
            running = false;
        }

        return ret;
    }

    public boolean isNoMatch() {
        return noMatch;
    }

    public void setNoMatch(boolean noMatch) {
        this.noMatch = noMatch;
    }

    public void setDomDisable(String dom, boolean disable) {
        if (running) {
            DebugLog.debug("Dom " + dom + "　isDisable:" + (!disable));
            // The map stores the inverse: true means the element is enabled and usable, which is
            // what advance() tests.
            disableStatus.put(dom, !disable);

            // Only an element becoming enabled can release the event that is waiting for it.
            if (waitingDom != null && !disable) {
                resumeIfNeeded(dom);
            }
        } else {
            // While no event sequence is running, status goes to the selector to help choose a
            // passport.
            passportSelector.setDomDisable(dom, disable);
        }
    }

    public void onDomLoaded(String dom) {
        knownDoms.add(dom);
        resumeIfNeeded(dom);
    }

    /**
     * On a match the waiting event runs now and its timeout is dropped. Otherwise the 1 s timeout
     * restarts, so it counts from the latest DOM activity.
     */
    private void resumeIfNeeded(String dom) {
        if (dom.equals(waitingDom)) {
            DebugLog.debug("Dom " + dom + " is needed，resume");
            handler.post(eventRunner);
            if (waitTimeoutTask != null) {
                handler.removeCallbacks(waitTimeoutTask);
                waitTimeoutTask = null;
            }
            waitingDom = null;
        } else {
            DebugLog.debug("Dom " + dom + " is not needed，waiting");
            if (waitTimeoutTask != null) {
                handler.removeCallbacks(waitTimeoutTask);
                handler.postDelayed(waitTimeoutTask, 1000);
            }
        }
    }

    /**
     * Debounced: calls less than 500 ms apart collapse into one status check.
     */
    public void scheduleStatusCheck(String dom) {
        if (domCheckTask == null) {
            domCheckTask = new DomStatusCheck();
        } else {
            handler.removeCallbacks(domCheckTask);
        }
        handler.postDelayed(domCheckTask, 500L);
    }

    public String getPassportId() {
        return passportId;
    }

    public boolean advance() {

        if (eventRunner == null) {
            eventRunner = new EventRunner();
            DebugLog.debug("Start use passport");
            if (callback != null) {
                callback.onRunStart();
            }
        }

        // Pre-increment moves to the next event. Once past the end, each further call reports
        // onEnd again.
        if (++eventIndex < events.size()) {
            PassportEvent event = events.get(eventIndex);

            boolean known = knownDoms.contains(event.getDom()) ? true : false;
            if (event.getType() == PassportEvent.TYPE_WAIT_SMS ||
                    (known && disableStatus.get(event.getDom()))) {
                // Same element as the previous event, or an SMS wait, runs at once. A new element
                // gets 1 s to settle first.
                if (lastDom != null && lastDom.equals(event.getDom()) ||
                        event.getType() == PassportEvent.TYPE_WAIT_SMS) {
                    DebugLog.debug("Dom is same, run no wait");
                    handler.post(eventRunner);
                } else {
                    DebugLog.debug("Dom is not same, wait 1s");
                    lastDom = event.getDom();
                    handler.postDelayed(eventRunner, 1000L);
                }
            } else {
                // The element is not ready, but it was already waited on as lastDom, so the event
                // runs anyway.
                if (lastDom != null && lastDom.equals(event.getDom())) {
                    DebugLog.debug("Dom " + event.getDom() + " is not useful, but has wait");
                    handler.post(eventRunner);
                } else {
                    DebugLog.debug("Dom " + event.getDom() + " is not useful, waiting");
                    // Waits for onDomLoaded or setDomDisable to name this dom; WaitTimeoutTask
                    // runs the event anyway after 1 s.
                    waitingDom = event.getDom();
                    lastDom = waitingDom;
                    if (waitTimeoutTask == null) {
                        waitTimeoutTask = new WaitTimeoutTask();
                    }
                    handler.postDelayed(waitTimeoutTask, 1000);
                }
            }

        } else {
            DebugLog.debug("Passport has used");
            if (callback != null) {
                callback.onEnd();
            }
        }
        return true;
    }

    private void runEvent() {
        if (eventIndex < events.size()) {
            DebugLog.debug("run event");
            PassportEvent event = events.get(eventIndex);
            // Every type except 5 and 0 chains into advance(). Type 5 resumes from onSmsReceived,
            // and type 0 stops the chain.
            switch (event.getType()) {
                case PassportEvent.TYPE_CLICK:
                    DebugLog.debug("runEvent TYPE_CLICK " + event.getDom());
                    clickElement(event.getDom());
                    advance();
                    break;

                case PassportEvent.TYPE_TOUCH_START:
                    DebugLog.debug("runEvent TYPE_TOUCH_START " + event.getDom());
                    touchStart(event.getDom());
                    advance();
                    break;

                case PassportEvent.TYPE_TOUCH_END:
                    DebugLog.debug("runEvent TYPE_TOUCH_END " + event.getDom());
                    touchEnd(event.getDom());
                    advance();
                    break;

                case PassportEvent.TYPE_INPUT:
                    DebugLog.debug("TYPE_INPUT " + event.getDom());
                    // A received SMS code goes into the first input event after it arrives, ahead
                    // of the event's own content, and is used only once.
                    if (smsCode != null) {
                        DebugLog.debug("input sms code to " + event.getDom());
                        inputText(event.getDom(), smsCode);
                        smsCode = null;
                    } else if (event.getContent().equals("$PHONE$")) {
                        DebugLog.debug("input phone：" + SdkConfig.phone);
                        inputText(event.getDom(), SdkConfig.phone);
                    } else {
                        DebugLog.debug("input content：" + event.getContent());
                        inputText(event.getDom(), event.getContent());
                    }
                    advance();
                    break;

                case PassportEvent.TYPE_WAIT_SMS:
                    DebugLog.debug("runEvent TYPE_WAIT_SMS " + event.getDom());
                    waitSms();
                    break;

                case PassportEvent.TYPE_LOAD_END:
                    DebugLog.debug("runEvent TYPE_LOAD_END " + event.getDom());
                    break;
            }
        }
    }

    public void onPageStart(String url) {
        running = false;
        passportSelector.onPageStart(url);
    }

    class EventRunner implements Runnable {
        @Override
        public void run() {
            runEvent();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void clickElement(String dom) {
        if (webView != null) {
            webView.evaluateJavascript("javascript:mb_click('" + dom + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void touchStart(String dom) {
        if (webView != null) {
            webView.evaluateJavascript("javascript:mb_touchStart('" + dom + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void touchEnd(String dom) {
        if (webView != null) {
            webView.evaluateJavascript("javascript:mb_touchEnd('" + dom + "')", null);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void inputText(String dom, String content) {
        if (webView != null) {
            // The content is escaped, but dom is inserted as-is, so it must not contain a quote or
            // backslash.
            webView.evaluateJavascript("javascript:mb_input('" + dom + "','" + escapeJs(content) + "')", null);
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void checkDomDisable(final String dom) {
        if (webView != null) {
            // evaluateJavascript must be called on the UI thread. The result is read as disabled
            // only when it is "true" in any case; anything else, "null" included, counts as
            // enabled.
            activity.runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    webView.evaluateJavascript("javascript:mb_getDisableStatus('" + dom + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            onStatus(value);
                        }

                        public void onStatus(String value) {
                            boolean disable = Boolean.parseBoolean(value);
                            setDomDisable(dom, disable);
                        }
                    });
                }
            });
        }
    }

    private void waitSms() {
        DebugLog.debug("Start wait sms");
        activity.showProgressDialog(activity.getString(R.string.waiting_sms));
        if (callback != null) {
            callback.onWaitSms();
        }

        smsObserver = SmsObserver.getInstance(activity, handler);
        smsObserver.addListener(this);
        // The timeout sleeps on a pool thread. cancel(true) in onSmsReceived interrupts the sleep,
        // so the timeout actions are skipped.
        smsFuture = ThreadPool.getInstance().submit(new SmsTimeoutTask());
    }

    public void release() {
        if (smsObserver != null) {
            DebugLog.debug("Cancel sms observer");
            smsObserver.removeListener(this);
            smsObserver = null;
        }

        if (waitTimeoutTask != null) {
            handler.removeCallbacks(waitTimeoutTask);
            waitTimeoutTask = null;
        }

        if (domCheckTask != null) {
            handler.removeCallbacks(domCheckTask);
            domCheckTask = null;
        }

        if (eventRunner != null) {
            handler.removeCallbacks(eventRunner);
            eventRunner = null;
        }

        if (matchCheckTask != null) {
            handler.removeCallbacks(matchCheckTask);
        }

        if (smsFuture != null) {
            smsFuture.cancel(true);
        }
    }

    /**
     * Returns the longest run of digits, or the first one on a tie; "Code 1234, valid 10 min"
     * gives "1234". Null or empty input gives "".
     */
    public String extractCode(String message) {
        List<String> list = new ArrayList<String>();
        if (message == null || "".equals(message))
            return "";
        char[] sca = message.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sca.length; i++) {
            if (sca[i] >= '0' && sca[i] <= '9') {
                sb.append(sca[i]);
                continue;
            }
            if (!TextUtils.isEmpty(sb.toString())) {
                list.add(sb.toString());
                sb.setLength(0);
            }
        }
        if (!TextUtils.isEmpty(sb.toString())) {
            list.add(sb.toString());
        }
        int maxcount = 0;
        String code = "";
        for (String s : list) {
            if (s.length() > maxcount) {
                maxcount = s.length();
                code = s;
            }
        }
        return code;
    }

   class SmsTimeoutTask implements Runnable{
       @Override
        public void run() {
            try {
                // 3 * 60 * 1000 = 180000 ms, three minutes.
                Thread.sleep(3 * 60 *1000);
                DebugLog.debug("Sms observer is time out");
                PassportRunner.this.activity.dismissProgressDialog();
                PassportRunner.this.activity.finish();
                if (PassportRunner.this.passportObserver != null) {
                	// 302 is the run-end code reported when the SMS wait times out.
                	PassportRunner.this.passportObserver.onRunEnd(302);
                }
                smsObserver.removeListener(PassportRunner.this);
                activity.showToast(R.string.sms_time_out);
            } catch (InterruptedException e) {
            }
        }
    }

    class WaitTimeoutTask implements Runnable {
        @Override
        public void run() {
            DebugLog.debug("Dom " + waitingDom + " wait time out，run current event");
            waitingDom = null;
            waitTimeoutTask = null;
            if (callback != null) {
                callback.onErr(1);
            }
            // On timeout the current event runs even though its dom never became ready.
            handler.post(eventRunner);
        }
    }

    class DomStatusCheck implements Runnable {
        @Override
        public void run() {
            // With no match yet, passport selection is retried 1 s later. Once matched, each of
            // the passport's doms has its disable status re-queried.
            if (noMatch) {
                DebugLog.debug("Check is passport match");
                if (matchCheckTask == null) {
                    matchCheckTask = new PassportMatchCheck();
                } else {
                    handler.removeCallbacks(matchCheckTask);
                }
                handler.postDelayed(matchCheckTask, 1000L);
            } else {
                DebugLog.debug("Check all dom disable status");
                if (passportInfo != null) {
                    for (String dom : passportInfo.doms) {
                        checkDomDisable(dom);
                    }
                }
            }
        }

    }

    class PassportMatchCheck implements Runnable {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Selection runs on the handler thread, with the DOM events. Clearing
                    // matchCheckTask afterwards makes the next check build a fresh task.
                    if (initBestPassport()) {
                        noMatch = false;
                        advance();
                    }
                    matchCheckTask = null;
                }
            });
        }
    }
}
