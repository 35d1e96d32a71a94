/*
 * Drives the SDK's public calls in one sequence against a local stub server: a check before init,
 * init with a debug-settings file present, passport checks, fetches, data update, signature info,
 * queued runs, the captive-portal check and a fetch with the server stopped. Every asynchronous
 * answer arrives through observer callbacks that push codes or strings onto mResults, and next()
 * takes them in arrival order. Steps share the stub's state, the SDK database and WorkerConfig, so
 * each assertion depends on those before it.
 */
package com.cyrevo.wifiplussdk;

import static com.cyrevo.wifiplussdk.PortalPage.login;
import static com.cyrevo.wifiplussdk.PortalPage.recordPassport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.wifi.ScanResult;
import android.os.Environment;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.data.Wifi;
import com.cyrevo.exception.SdkNotInitException;
import com.cyrevo.stub.PassportServerStub;
import com.cyrevo.stub.PortalUpdateEndpoints;
import com.cyrevo.stub.StubServer;
import com.cyrevo.util.TaskExecutor;
import com.cyrevo.wibo.WorkerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's public calls, with a plain Application so the SDK starts uninitialised; init is
 * called as ApplicationPlus calls it. One method: the SDK is a singleton that keeps its first init.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiPlusSdkTest {

    /**
     * Written by callbacks on SDK threads and read by the test thread.
     */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();

    private final PassportObserver mObserver = new PassportObserverAdpter() {
        @Override
        public void onUpdateEnd(int code) {
            mResults.add(code);
        }

        @Override
        public void onRunEnd(int code) {
            mResults.add(code);
        }

        @Override
        public void onFetchStart() {
            mResults.add("start");
        }

        @Override
        public void onFetchEnd(int code) {
            mResults.add(code);
        }

        @Override
        public void onCheckEnd(int code, Set<Wifi> allWifi) {
            // Folds the check into one stable string: the TreeMap sorts keys, and each key is
            // SSID/AP count, so Mall with two BSSIDs shows as Mall/2.
            Map<String, Integer> types = new TreeMap<>();
            for (Wifi wifi : allWifi) {
                types.put(wifi.getSsid() + "/" + wifi.getAllAp().size(), wifi.getWifiType());
            }
            mResults.add(code + " " + types);
        }
    };

    @Test
    public void sdkChecksFetchesAndFindsPortal() throws Exception {
        StubServer stub = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        WifiPlusSdk sdk = WifiPlusSdk.getInstance(app);
        List<ScanResult> scans = Arrays.asList(scan("Home", "02:00:00:00:00:01", -50),
                scan("Mall", "02:00:00:00:00:02", -60), scan("Mall", "02:00:00:00:00:03", -70),
                scan("Park", "02:00:00:00:00:04", -80), scan("Cafe", "02:00:00:00:00:05", -80));
        // Before init the SDK throws SdkNotInitException instead of running the check.
        try {
            sdk.checkPassport(scans, mObserver);
            fail("checkPassport before init");
        } catch (SdkNotInitException expected) {
        }
        // a release build takes no settings from a file other apps can write
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(Environment.getExternalStorageDirectory(), "WB_DEBUG").toPath(),
                "{\"sdk_server\":\"http://example.org/\"}".getBytes("UTF-8"));
        // Read before init so the comparison after it shows the sdk_server in the file was not
        // applied.
        String server = WorkerConfig.serverUrl;
        sdk.init("wifiplus", "wifiplus_key", "13800138000", true, false, false);
        assertEquals(server, WorkerConfig.serverUrl);

        // a passport recorded on this phone for Home (as RecordActivity saves it), the server's for Mall, Park
        recordPassport(app, "Home", "home.pass", 100);
        PassportServerStub.addPassport("Mall", "mall.pass", "0\t" + PortalPage.PAGE + "\t\n");
        PassportServerStub.addPassport("Park", "park.pass", "0\t" + PortalPage.PAGE + "\t\n");

        sdk.checkPassport(scans, mObserver);
        // First answer 101 with only Home typed 1, from the local passport; then 103 with Mall and
        // Park typed 2 once the server's passports are known; Cafe, with none, stays 0.
        assertEquals("101 {Cafe/1=0, Home/1=1, Mall/2=0, Park/1=0}", next());
        assertEquals("103 {Cafe/1=0, Home/1=1, Mall/2=2, Park/1=2}", next());

        // The first fetch answers 200, stores the file under wibo and adds a row that getPassInfos
        // with true returns; a repeat fetch for Mall answers 201.
        sdk.fetchPassport("Mall", "02:00:00:00:00:02", mObserver);
        assertEquals("start", next());
        assertEquals(200, next());
        List<PassInfo> downloaded = DataHelper.getInstance(app).getPassInfos("Mall", true);
        assertEquals(1, downloaded.size());
        assertTrue(new File(SdkConfig.baseDir, "wibo/mall.pass").exists());
        sdk.fetchPassport("Mall", "02:00:00:00:00:02", mObserver);
        assertEquals("start", next());
        assertEquals(201, next());
        sdk.updateData(mObserver);
        assertEquals(1000, next());
        // A one-signature package, so getSignaturesInfo has a value to digest: package name, a
        // semicolon, then 40 uppercase hex digits.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        assertTrue(sdk.getSignaturesInfo(app).matches(app.getPackageName() + ";[0-9A-F]{40}"));

        // two runs queued before either starts, each with its own observer: without a phone
        // nothing runs; a network no worker knows ends as a failed login
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks TaskExecutor on the latch, so both runs below wait behind it until
        // countDown.
        TaskExecutor.getInstance().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        sdk.runPassport("Home", "02:00:00:00:00:01", "", "", true, mObserver);
        // A separate observer tags its result with Cafe, so the two answers, 305 then Cafe 1001,
        // can be told apart and their order checked.
        sdk.runPassport("Cafe", "02:00:00:00:00:05", "", "13800138000", true, new PassportObserverAdpter() {
            @Override
            public void onRunEnd(int code) {
                mResults.add("Cafe " + code);
            }
        });
        hold.countDown();
        assertEquals(305, next());
        assertEquals("Cafe 1001", next());
        // the recorded passport runs in ExecutorActivity; the SDK runs tasks in order, so the answer
        // to a later fetch (201 at once: no worker knows Cafe) tells the run task is done
        sdk.runPassport("Home", "02:00:00:00:00:01", "", "13800138000", true, mObserver);
        sdk.fetchPassport("Cafe", "02:00:00:00:00:05", mObserver);
        assertEquals(201, next());
        Intent run = shadowOf(app).getNextStartedActivity();
        assertEquals(ExecutorActivity.class.getName(), run.getComponent().getClassName());
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, which
        // the run intent must carry.
        assertTrue((run.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The script path is the file recordPassport wrote for Home.
        assertEquals(new File(SdkConfig.baseDir, "home.pass").getAbsolutePath(),
                run.getStringExtra(ExecutorActivity.SCRIPT_PATH));

        // the captive portal: redirect before the login, "Success" after it, nothing once the server is gone
        assertEquals(10002, sdk.checkNeedAuthentication(app).getStatusCode());
        assertEquals(PortalUpdateEndpoints.LOGIN_URL, sdk.checkNeedAuthentication(app).getRedirectsLocation());
        login("13800138000");
        assertEquals(10003, sdk.checkNeedAuthentication(app).getStatusCode());
        int port = stub.getPort();
        stub.stop();
        // With the stub stopped, the proxy properties send HTTP through the closed port, so
        // requests fail at once; the check then gives 10004 and the fetch below 202.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        assertEquals(10004, sdk.checkNeedAuthentication(app).getStatusCode());
        // a download the server does not answer
        sdk.fetchPassport("Park", "02:00:00:00:00:04", mObserver);
        assertEquals("start", next());
        assertEquals(202, next());
        // Cleared so later code in the same JVM is not routed to the closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private Object next() throws InterruptedException {
        // poll gives null after 20 seconds with nothing queued; fail then throws, so only a real
        // callback result is returned.
        Object result = mResults.poll(20, TimeUnit.SECONDS);
        if (result == null) {
            fail("no SDK callback");
        }
        return result;
    }

    private static ScanResult scan(String ssid, String bssid, int level) {
        // Capabilities [ESS] with no security flags mark an open network; 2412 MHz is 2.4 GHz
        // channel 1.
        return ShadowScanResult.newInstance(ssid, bssid, "[ESS]", level, 2412);
    }
}
