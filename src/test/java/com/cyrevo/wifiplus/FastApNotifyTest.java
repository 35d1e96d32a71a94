package com.cyrevo.wifiplus;

import static com.cyrevo.wifiplussdk.PortalPage.recordPassport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.cyrevo.common.CommonDefine;
import com.cyrevo.stub.PassportServerStub;
import com.cyrevo.stub.StubServer;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MainService's scan handling through the SDK check; fast APs are networks with a passport
 * recorded on this phone or held by the passport server.
 */
@RunWith(RobolectricTestRunner.class)
public class FastApNotifyTest {

    @Test
    public void newFastApNotifiesAtMostEveryThreeMinutes() throws Exception {
        StubServer.start();
        ApplicationPlus app = ApplicationPlus.getInstance();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String ssid : new String[]{"Home", "Shop", "Bar"}) {
            recordPassport(app, ssid, ssid + ".pass", 100);
        }
        MainService service = Robolectric.buildService(MainService.class).create().get();

        // the first fast APs ever seen are only remembered
        scan(service, wifiManager, "Home", "Cafe");
        assertEquals(1, service.getAllWifi().iterator().next().getWifiType());
        assertEquals(0, shadowOf(nm).size());
        // a network the passport server knows comes into range: notified once the server has answered
        PassportServerStub.addPassport("Mall", "mall.pass", "");
        scan(service, wifiManager, "Home", "Mall", "Cafe");
        assertEquals(1, shadowOf(nm).size());
        assertTrue(shadowOf(nm).getNotification(MainService.NOTIFY_ID_FAST_WIFI) != null);
        // a rescan with only that fast AP in range keeps the notification and the network's type
        scan(service, wifiManager, "Mall", "Cafe");
        assertEquals(1, shadowOf(nm).size());
        assertEquals(2, service.getAllWifi().iterator().next().getWifiType());
        // the user swipes it away; another new fast AP within 3 minutes gets none
        nm.cancelAll();
        scan(service, wifiManager, "Home", "Shop", "Bar");
        assertEquals(0, shadowOf(nm).size());

        // 6 minutes later (the service restarted; history and last notify time are kept): the entries
        // are dropped as expired at the next check (Shop seen again), so Home is new again
        service.onDestroy();
        String backup = CommonDefine.PATH_TEMP + File.separator + MainService.FAST_WIFI_BACKUP;
        @SuppressWarnings("unchecked")
        Map<String, Long> seen = (Map<String, Long>) CommonUtil.readObjectFromFile(backup);
        for (Map.Entry<String, Long> entry : seen.entrySet()) {
            entry.setValue(entry.getValue() - 6 * 60 * 1000L);
        }
        CommonUtil.writeObject2File(backup, seen);
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putLong("fast_ap_notify_time", System.currentTimeMillis() - 6 * 60 * 1000L).commit();
        service = Robolectric.buildService(MainService.class).create().get();
        scan(service, wifiManager, "Shop");
        scan(service, wifiManager, "Home");
        assertEquals(1, shadowOf(nm).size());
        assertEquals(new HashSet<>(Arrays.asList("Home", "Shop")),
                ((Map<?, ?>) CommonUtil.readObjectFromFile(backup)).keySet());
        // no fast AP left while Wi-Fi is on: the notification goes
        scan(service, wifiManager, "Cafe");
        assertEquals(0, shadowOf(nm).size());
    }

    private static void scan(MainService service, WifiManager wifiManager, String... ssids)
            throws InterruptedException {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            results.add(ShadowScanResult.newInstance(ssids[i], "02:00:00:00:01:0" + i, "[ESS]", -50, 2412));
        }
        shadowOf(wifiManager).setScanResults(results);
        service.onScanEnd();
        // the SDK runs its tasks in order on one thread: the check is done when a later task runs
        final CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
