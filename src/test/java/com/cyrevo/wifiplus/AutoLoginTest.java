/*
 * Runs auto-login through a live MainService and MainActivity against a StubServer, in three
 * phases. Without a stored phone a phone_err toast appears. With a phone, the passport script is
 * started in ExecutorActivity, the portal login is posted, and a connection is counted. A saved
 * WPA network without a portal is counted once even when its command arrives twice. network()
 * feeds each recorded ACTION_NETWORK_CHANGE start to the service by hand, because Robolectric only
 * records started services, and await() polls for the results.
 */
package com.cyrevo.wifiplus;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.info.UserInfo;
import com.cyrevo.stub.PortalUpdateEndpoints;
import com.cyrevo.stub.StubServer;
import com.cyrevo.wifiplussdk.ExecutorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi connects → captive check → portal login through the SDK, or a record without a portal. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    /**
     * Two SSIDs: one with a stored passport and the stub's portal, one saved with a password.
     */
    private static final String PORTAL_WIFI = "车站WiFi";
    private static final String HOME_WIFI = "家里的WiFi";

    /**
     * Set in the test and read by the helpers; network() needs mService to deliver commands.
     */
    private Application mApp;
    private MainService mService;

    @Test
    public void wifiConnectsAndLogsIn() throws Exception {
        StubServer stub = StubServer.start();
        try {
            mApp = RuntimeEnvironment.getApplication();
            // a passport recorded on this phone for the portal network
            File script = new File(mApp.getFilesDir(), "station");
            FileWriter writer = new FileWriter(script);
            writer.write("2\t/html/body/form/input[2]\t\n");
            writer.close();
            PassInfo pass = new PassInfo();
            pass.setPassId("station");
            pass.setPath(script.getPath());
            // Stored under the same SSID and BSSID that connect() reports later, so the connection
            // finds this script.
            DataHelper.getInstance(mApp).save(pass, PORTAL_WIFI, "00:11:22:33:44:01");

            mService = Robolectric.buildService(MainService.class).create().get();
            // Binding to MainService yields this instance's binder, so the activity talks to the
            // service the test drives.
            shadowOf(mApp).setComponentNameAndServiceForBindService(
                    new ComponentName(mApp, MainService.class), mService.onBind(null));
            Robolectric.buildActivity(MainActivity.class).setup();

            // no phone: the SDK answers 305
            connect(PORTAL_WIFI, "00:11:22:33:44:01");
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            await(() -> mApp.getString(R.string.phone_err).equals(ShadowToast.getTextOfLatestToast()));

            // with a phone the worker runs the passport; the portal login makes the network useful: 300
            UserInfo.getInstance(mApp).savePhone("13812345678");
            // Each phase starts from a disconnect, so the next connect is a fresh CONNECTED
            // transition.
            disconnect();
            connect(PORTAL_WIFI, "00:11:22:33:44:01");
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            final Intent[] executor = new Intent[1];
            // getNextStartedActivity consumes the queue, so other started activities are skipped
            // until ExecutorActivity appears; the array lets the lambda keep the intent.
            await(() -> (executor[0] = shadowOf(mApp).getNextStartedActivity()) != null
                    && executor[0].getComponent().getClassName().equals(ExecutorActivity.class.getName()));
            assertEquals(script.getPath(), executor[0].getStringExtra(ExecutorActivity.SCRIPT_PATH));
            Robolectric.buildActivity(ExecutorActivity.class, executor[0]).setup();
            // The test posts the login itself, as the portal page would, so the stub answers later
            // probes with success.
            HttpURLConnection login = (HttpURLConnection) new URL(PortalUpdateEndpoints.LOGIN_URL).openConnection();
            login.setDoOutput(true);
            login.getOutputStream().write("phone=13812345678".getBytes());
            assertEquals(200, login.getResponseCode());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            await(() -> DataBaseHelper.getInstance(mApp).getConnectCount(PORTAL_WIFI) == 1);

            // no portal now: a network saved with a password gets a record; two commands within 1 s run once
            WifiConfiguration home = new WifiConfiguration();
            // The SSID is quoted as WifiConfiguration expects, and WPA_PSK marks the network as
            // saved with a password.
            home.SSID = "\"" + HOME_WIFI + "\"";
            home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
            disconnect();
            Intent command = connect(HOME_WIFI, "00:11:22:33:44:02");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            // The same command is delivered again within 500 ms, as a second start id.
            mService.onStartCommand(command, 0, 2);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            await(() -> DataBaseHelper.getInstance(mApp).getConnectCount(HOME_WIFI) == 1);
            // One more second of real time with the looper idled, then the count must still be 1,
            // showing that the duplicate did nothing.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
            }
            assertEquals(1, DataBaseHelper.getInstance(mApp).getConnectCount(HOME_WIFI));
        } finally {
            stub.stop();
        }
    }

    /** The connectivity broadcast reaches NetworkHandler, which starts the service with its command */
    private Intent connect(String ssid, String bssid) {
        // The SSID and BSSID must be set before the broadcast, because the command handling reads
        // them from the connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Intent command = network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals(MainService.FLAG_NETWORK_WIFI_OPEN, command.getIntExtra(MainService.COMMAND, 0));
        return command;
    }

    private void disconnect() {
        network(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    private Intent network(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The state is set before the broadcast so the receiver sees it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Intent intent = null;
        // Each matching start is passed to onStartCommand, and the last one is returned. Clearing
        // afterwards means the next call sees only its own starts.
        for (Intent started : shadowOf(mApp).getAllStartedServices()) {
            if (MainService.ACTION_NETWORK_CHANGE.equals(started.getAction())) {
                mService.onStartCommand(started, 0, 1);
                intent = started;
            }
        }
        shadowOf(mApp).clearStartedServices();
        return intent;
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 20 ms each turn; it fails through
     * assertTrue on timeout.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
