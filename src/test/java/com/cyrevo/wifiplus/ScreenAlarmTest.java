package com.cyrevo.wifiplus;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot re-arms the alarm; the service keeps the Wi-Fi state across screen off/on and scans on the alarm. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAlarmTest {
    private Application mApp;
    private MainService mService;

    @Test
    public void screenOffOnAndAlarm() {
        mApp = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);

        mApp.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("flag_fast_wifi_notify", false).commit();
        new BootEndReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        mApp.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("flag_fast_wifi_notify", true).commit();
        new BootEndReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        assertTrue(alarm.getIntervalMs() > 0);

        mService = Robolectric.buildService(MainService.class).create().get();
        // screen off with Wi-Fi off: the alarm opens Wi-Fi for a scan, its end closes it again
        wifi.setWifiEnabled(false);
        screen(Intent.ACTION_SCREEN_OFF);
        shadowOf(alarms).fireAlarm(alarm);
        Intent fired = shadowOf(mApp).getNextStartedService();
        assertEquals("notify_fast_login", fired.getAction());
        mService.onStartCommand(fired, 0, 2);
        assertTrue(wifi.isWifiEnabled());
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(getMainLooper()).idle();
        assertFalse(wifi.isWifiEnabled());
        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(wifi.isWifiEnabled());

        // screen off with Wi-Fi on: a scan leaves it on; turned off meanwhile, it is on again at screen on
        wifi.setWifiEnabled(true);
        screen(Intent.ACTION_SCREEN_OFF);
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
        wifi.setWifiEnabled(false);
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(wifi.isWifiEnabled());
    }

    /** The screen broadcast reaches the service's ScreenOnOffReceiver, which starts the service */
    private void screen(String action) {
        mApp.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals("fast_ap_action_screen_on_off", intent.getAction());
        mService.onStartCommand(intent, 0, 1);
    }
}
