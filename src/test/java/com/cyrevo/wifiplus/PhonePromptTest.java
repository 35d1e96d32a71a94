/*
 * Checks that an automatic login which needs a phone number asks for it in a dialog, and that a
 * valid answer starts the login again. The test records a passport for an SSID, creates
 * MainService and registers its binder for bindService, so MainActivity binds to this instance,
 * and fakes a Wi-Fi connection to that SSID. prompt hands the network-change command to the
 * service and waits for the dialog; answer types a number, taps a button and returns the toast.
 * The first dialog gets an invalid number and then a cancel; the second gets a valid number, which
 * is saved, and the restart command the app sends is handed to the service until ExecutorActivity
 * is started.
 */
package com.cyrevo.wifiplus;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.cyrevo.info.UserInfo;
import com.cyrevo.stub.StubServer;
import com.cyrevo.wifiplussdk.ExecutorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.cyrevo.wifiplus.AutoLoginTest.await;
import static com.cyrevo.wifiplussdk.PortalPage.recordPassport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An auto login that needs the phone number (305) asks for it; a valid one runs the login again. */
@RunWith(RobolectricTestRunner.class)
public class PhonePromptTest {

    @Test
    public void autoLoginWithoutPhoneAsksForIt() throws Exception {
        StubServer stub = StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        // The SSID matches the one the faked connection reports, so the login has a passport for
        // this network.
        recordPassport(application, "车站WiFi", "station.pass", 100);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        ShadowApplication app = shadowOf(application);
        // Any bind to MainService from MainActivity now receives this service's binder.
        app.setComponentNameAndServiceForBindService(new ComponentName(application, MainService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("车站WiFi");
        shadowOf(info).setBSSID("02:00:00:00:00:10");
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Reused for both prompts, so both start from the same Wi-Fi-open command.
        Intent connected = new Intent(MainService.ACTION_NETWORK_CHANGE)
                .putExtra(MainService.COMMAND, MainService.FLAG_NETWORK_WIFI_OPEN);

        Dialog dialog = prompt(service, connected);
        // Five digits are refused with phone_err and the dialog stays open for another try.
        assertEquals(main.getString(R.string.phone_err), answer(dialog, "12345", R.id.choose_yes));
        assertTrue(dialog.isShowing());
        // Cancelling closes the dialog with phone_is_not_set, whatever the field holds.
        assertEquals(main.getString(R.string.phone_is_not_set), answer(dialog, "", R.id.choose_no));
        assertFalse(dialog.isShowing());

        while (app.getNextStartedService() != null) ;
        dialog = prompt(service, connected);
        // A valid number closes the dialog with phone_success and is saved in UserInfo.
        assertEquals(main.getString(R.string.phone_success), answer(dialog, "13812345678", R.id.choose_yes));
        assertFalse(dialog.isShowing());
        assertEquals("13812345678", UserInfo.getInstance(application).getPhone());
        // the login runs again, now with the phone: the passport is run
        Intent command = app.getNextStartedService();
        assertEquals(MainService.FLAG_NETWORK_WIFI_OPEN, command.getIntExtra(MainService.COMMAND, 0));
        // Started services are only queued by Robolectric, so the restart is handed to the service
        // by hand.
        service.onStartCommand(command, 0, 3);
        // Advances the main looper's clock one second so delayed posts run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Intent[] run = new Intent[1];
        // Skips other started activities until the passport runner's screen; the array carries the
        // match out of the lambda, which can only capture effectively final locals.
        await(() -> (run[0] = app.getNextStartedActivity()) != null
                && run[0].getComponent().getClassName().equals(ExecutorActivity.class.getName()));
        stub.stop();
    }

    /** The Wi-Fi connects behind the captive portal: the auto login answers 305 and the prompt shows */
    private static Dialog prompt(MainService service, Intent connected) throws Exception {
        // Hands the command straight to the service, as a queued start is never delivered by
        // itself.
        service.onStartCommand(connected, 0, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Clears old toasts so answer reads only the toast of its own tap.
        ShadowToast.reset();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the dialog's field, taps the given button, runs the main looper and returns the latest
     * toast.
     */
    private static String answer(Dialog dialog, String phone, int button) {
        ((EditText) dialog.findViewById(R.id.input_edit)).setText(phone);
        dialog.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
