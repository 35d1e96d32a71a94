/*
 * Test helpers that play the captive portal page and the phone around it in the passport tests.
 * load drives the activity's WebViewClient through a page start and finish and returns the
 * interface registered as mb_java. Scripts, installed as the WebView shadow, records each
 * evaluated script so tests can read the mb_ calls sent to the page and answer their callbacks by
 * index. SmsInbox serves received messages, login posts the phone to the stub, recordPassport
 * writes a passport three ways, and idleUntil spins the main looper. The Scripts lists and
 * SmsInbox rows are static and never cleared here, so callers index them from a size taken
 * beforehand.
 */
package com.cyrevo.wifiplussdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.pass.PassStore;
import com.cyrevo.stub.PortalUpdateEndpoints;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the portal page and the phone do in the passport tests (no JavaScript runs here). */
public class PortalPage {

    /**
     * The page URL is the stub's login URL, so load, login and the passport lines written by
     * recordPassport all name the same endpoint.
     */
    static final String PAGE = PortalUpdateEndpoints.LOGIN_URL;
    /**
     * XPath strings that pick elements by id; tests hand them to the JS interfaces as element keys
     * and expect them back quoted inside the mb_ calls.
     */
    static final String FORM = "//*[@id=\"login\"]", PHONE = "//*[@id=\"phone\"]",
            GET_CODE = "//*[@id=\"getcode\"]", CODE = "//*[@id=\"code\"]", SUBMIT = "//*[@id=\"submit\"]";

    /** The login page loads; the script injected, it reports through the returned interface. */
    static JsActivity.JsInterface load(JsActivity activity) {
        WebView web = activity.mWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Index of the first script this load evaluates, so scripts from earlier steps are skipped
        // by the assertion below.
        int from = Scripts.sScripts.size();
        // Start, then finish, as a real load would; the assertion requires the injected function
        // definitions to be the first script evaluated during these two callbacks.
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        assertTrue(Scripts.sScripts.get(from).contains("function mb_getDisableStatus"));
        // Looked up by the name mb_java on this WebView; the cast fails if another type was
        // registered under that name.
        return (JsActivity.JsInterface) shadowOf(web).getJavascriptInterface("mb_java");
    }

    /** WebView shadow keeping every evaluated script and its callback, in order. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> sScripts = new CopyOnWriteArrayList<>();
        static final List<ValueCallback<String>> sCallbacks = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Super still runs ShadowWebView's own handling; the two lists add the full history,
            // with a null callback stored too so sCallbacks.get(i) always belongs to
            // sScripts.get(i).
            super.evaluateJavascript(script, callback);
            sScripts.add(script);
            sCallbacks.add(callback);
        }

        /** The mb_* calls so far, from the given one on */
        static List<String> calls(int from) {
            List<String> calls = new ArrayList<>();
            for (String s : sScripts.subList(from, sScripts.size())) {
                if (s.startsWith("javascript:mb_")) {
                    calls.add(s.substring("javascript:".length()));
                }
            }
            return calls;
        }
    }

    /** The SMS inbox: newest first. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Each row is {_id, address, body}, kept in arrival order.
         */
        static final List<String[]> sRows = new CopyOnWriteArrayList<>();

        /** A message arrives */
        static void receive(String address, String body) {
            sRows.add(new String[]{Integer.toString(sRows.size() + 1), address, body});
            RuntimeEnvironment.getApplication().getContentResolver()
                    .notifyChange(Uri.parse("content://sms/inbox/" + sRows.size()), null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "body"});
            // Selection, projection and order are ignored: every row is returned, walked
            // backwards, so with three messages the cursor holds ids 3, 2, 1.
            for (int i = sRows.size() - 1; i >= 0; i--) {
                cursor.addRow(sRows.get(i));
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) { return null; }

        /**
         * Writes change nothing: insert gives null and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The page's login form is posted: from now on the portal lets the phone out. */
    static void login(String phone) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(PortalUpdateEndpoints.LOGIN_URL).openConnection();
        // setDoOutput makes the request a POST; getResponseCode sends it and waits, and any status
        // but 200 fails the test.
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(("phone=" + phone).getBytes("UTF-8"));
        out.close();
        assertTrue(conn.getResponseCode() == 200);
    }

    /** A passport recorded on this phone, saved as RecordActivity saves it: file, DB row, store */
    public static File recordPassport(Context context, String ssid, String name, long size) throws Exception {
        File file = new File(SdkConfig.baseDir, name);
        // One passport line: event type 0, the login page URL and an empty value, tab-separated,
        // the same first line RecordActivityTest expects from a real recording.
        Files.write(file.toPath(), ("0\t" + PAGE + "\t\n").getBytes("UTF-8"));
        PassInfo info = new PassInfo();
        info.setPassId(name);
        info.setPath(file.getAbsolutePath());
        // Saved under the given SSID with a fixed BSSID; the store below uses the same name as the
        // file and row, so all three refer to one passport.
        DataHelper.getInstance(context).save(info, ssid, "02:00:00:00:00:10");
        PassStore store = PassStore.getInstance(context);
        store.select(name);
        store.put(name, size);
        store.flush();
        return file;
    }

    /** Runs the main looper (half a second of its time per step) until the condition holds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A 20-second wall-clock limit. The condition is checked first, so one that already holds
        // returns at once; otherwise each round idles 500 ms of looper time, then sleeps 20 ms of
        // real time so background threads can post work before the next check.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }
}
