/*
 * Tests WifiHandler's broadcast dispatch and its configuration helpers. The helpers set the shadow
 * WifiManager's connection info and send system broadcasts, idling the main looper after each one
 * so the handler's receiver handles it before the next state is sent. The @Before method clears
 * the static singletons, so each test gets a handler for its own application. The first test
 * records callbacks from two proxy observers; the second covers SSID reading, type codes,
 * configuration building, connecting and capability labels.
 */
package com.cyrevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import com.cyrevo.data.Wifi;
import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.info.WifiStatus;
import com.cyrevo.inter.WifiObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * With null the SSID is left unset in the new WifiInfo.
     */
    private void connectionInfo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(wm).setConnectionInfo(info);
    }

    /**
     * Receivers run on the main looper, so idling here keeps the events in the order they were
     * sent.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void network(NetworkInfo.DetailedState state) {
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, false)));
    }

    /**
     * The cast selects the putExtra(String, Parcelable) overload for the supplicant state.
     */
    private void supplicant(SupplicantState state, int error) {
        send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error));
    }

    @Before
    public void resetSingletons() {
        // a new application per test
        ReflectionHelpers.setStaticField(WifiHandler.class, "mWifiHandler", null);
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "mDataBaseHelper", null);
    }

    @Test
    public void oneReceiverDispatchesEveryEventToEveryObserver() {
        WifiHandler handler = WifiHandler.getInstance(app);
        final List<String> first = new ArrayList<>();
        final List<String> second = new ArrayList<>();
        for (final List<String> events : Arrays.asList(first, second)) {
            // Each proxy implements WifiObserver directly and logs into its own list.
            handler.registerWifiObserver((WifiObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WifiObserver.class}, (proxy, method, args) -> {
                        // equals is answered by identity, keeping the two observers distinct; the
                        // other Object methods get 0 instead of being logged as events.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0] : (Object) 0;
                        }
                        // Logs the method name plus its first argument, which gives entries such
                        // as "onConnecting Net".
                        events.add(method.getName() + (args == null ? "" : " " + args[0]));
                        return null;
                    }));
        }
        // Each of the four states gives one callback, in the order sent.
        for (int state : new int[]{WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_ENABLED,
                WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_DISABLED}) {
            send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        }
        // the shadow reports a scan end only with results
        shadowOf(wm).setScanResults(Arrays.asList(new ScanResult()));
        // Produces onScanStart, then onScanEnd once the looper runs.
        handler.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        connectionInfo("Net");
        // ASSOCIATING maps to onConnecting, and FOUR_WAY_HANDSHAKE to onAuthentication; the
        // network states that follow map to onObtainingIp, onCaptivePortalCheck and onConnected.
        supplicant(SupplicantState.ASSOCIATING, 0);
        supplicant(SupplicantState.FOUR_WAY_HANDSHAKE, 0);
        network(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        network(NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK);
        network(NetworkInfo.DetailedState.CONNECTED);
        // A supplicant disconnect with ERROR_AUTHENTICATING gives onFailed, and the FAILED network
        // state gives a second onFailed.
        supplicant(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING);
        network(NetworkInfo.DetailedState.FAILED);
        // after the link is gone the system no longer names the network: the last SSID is reported
        connectionInfo(null);
        network(NetworkInfo.DetailedState.DISCONNECTED);

        assertEquals(Arrays.asList("onWifiOpening", "onWifiOpen", "onWifiClosing", "onWifiClose", "onScanStart", "onScanEnd",
                "onConnecting Net", "onAuthentication Net", "onObtainingIp Net", "onCaptivePortalCheck Net", "onConnected Net",
                "onFailed Net", "onFailed Net", "onDisconnected Net"), first);
        // Equal lists show that both observers received every event in the same order.
        assertEquals(first, second);
    }

    @Test
    public void ssidTypesAndConfigurations() {
        WifiHandler handler = WifiHandler.getInstance(app);
        connectionInfo(null);
        assertEquals("", handler.getCurrentSSID());

        // Type 2 builds a WEP configuration: the key is quoted in wepKeys[0] and key management is
        // NONE.
        WifiConfiguration wep = handler.createWifiInfo("Old", "abcdefgh", 2);
        assertEquals("\"abcdefgh\"", wep.wepKeys[0]);
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // 0 saved, 1 new WPA, 2 new WEP, 3 new open
        String[] caps = {"[WPA2-PSK-CCMP][ESS]", "[WPA2-PSK-CCMP][ESS]", "[WEP][ESS]", "[ESS]"};
        // Type 0 is checked with a WPA string plus a config, so the attached config decides it;
        // the other types are decided by the capabilities alone.
        for (int type = 0; type < 4; type++) {
            WifiStatus status = new WifiStatus(new Wifi("Net"), type == 0 ? wep : null);
            status.setCapabilities(caps[type]);
            assertEquals(type, handler.getWifiType(status));
        }
        // a new open network is connected with an open configuration
        assertTrue(handler.connectWifi(new WifiStatus(new Wifi("Free"), null)));
        WifiConfiguration open = handler.getAllWifiConfiguration().get("Free").get(0);
        assertEquals(open.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // Building a configuration with createWifiInfo alone does not make Old an existing one.
        assertNull(handler.getExitWifiConfiguration("Old"));

        // The label follows the capability tokens: WPA plus WPA2 PSK, WEP, or none.
        assertEquals("WPA/WPA2 PSK", WifiHandler.getWifiMiMaType("[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]"));
        assertEquals("WEP", WifiHandler.getWifiMiMaType(caps[2]));
        assertEquals("无", WifiHandler.getWifiMiMaType(caps[3]));
    }
}
