/*
 * Exercises SettingActivity: the masked phone field, the notification switch, the cache size popup
 * and the update item. settingsScreen clears the UserInfo singleton, saves a number and checks how
 * focus unmasks, validates, saves and masks the field again, that the switch writes its flag and
 * removes the fast-Wi-Fi notification, and that the chosen size reaches LocalPassportConfig and
 * survives a new screen. updateItem taps update three times against the stub: with nothing
 * published, with a newer version published, and with the stub stopped. update resets toasts,
 * taps, requires a progress dialog and waits until the answer closes it.
 */
package com.cyrevo.wifiplus;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrevo.info.UserInfo;
import com.cyrevo.stub.PortalUpdateEndpoints;
import com.cyrevo.stub.StubServer;
import com.cyrevo.util.LocalPassportConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the settings' update check (newer / same / no answer). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsScreen() {
        // the singleton keeps the previous test's application
        ReflectionHelpers.setStaticField(UserInfo.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // Saved before the screen is built, so the field shows it from the start.
        UserInfo.getInstance(app).savePhone("13812345678");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText phone = (EditText) setting.findViewById(R.id.telephone_number);
        // The first three and last four digits stay and the middle four become asterisks:
        // 13812345678 gives 138****5678.
        assertEquals("138****5678", phone.getText().toString());

        // focus clears the mask; an invalid number is not saved and marks the field
        phone.requestFocus();
        // Focus empties the field instead of showing the full number.
        assertEquals("", phone.getText().toString());
        // Seven digits are not a valid number: losing focus sets phone_err on the field and leaves
        // the stored number unchanged.
        phone.setText("1381234");
        phone.clearFocus();
        assertEquals(setting.getString(R.string.phone_err), phone.getError());
        assertEquals("13812345678", UserInfo.getInstance(app).getPhone());
        phone.requestFocus();
        phone.setText("13987654321");
        phone.clearFocus();
        // A valid number is saved on focus loss and masked again, 13987654321 shown as
        // 139****4321.
        assertEquals("13987654321", UserInfo.getInstance(app).getPhone());
        assertEquals("139****4321", phone.getText().toString());

        // the switch is saved; off removes the fast-AP notification
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under the fast-Wi-Fi id so its removal by the switch can be
        // checked.
        nm.notify(MainService.NOTIFY_ID_FAST_WIFI, new Notification());
        ((SwitchCompat) setting.findViewById(R.id.switch_inform)).setChecked(false);
        // Read with a default of true, so only a written false passes.
        assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("flag_fast_wifi_notify", true));
        assertNull(shadowOf(nm).getNotification(MainService.NOTIFY_ID_FAST_WIFI));

        // the cache size chosen in the popup reaches the SDK
        setting.findViewById(R.id.textView_selsct).performClick();
        ListView sizes = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listView_drop);
        // Position 2 of the popup list is the 20M entry, saved as 20 × 1024 × 1024 = 20971520
        // bytes.
        sizes.performItemClick(null, 2, 0);
        assertEquals("20M", ((TextView) setting.findViewById(R.id.textView_selsct)).getText().toString());
        assertEquals(20L * 1024 * 1024, LocalPassportConfig.getInstance(app).getPassportBytes());
        // and is shown when the screen opens again
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("20M", ((TextView) setting.findViewById(R.id.textView_selsct)).getText().toString());
    }

    @Test
    public void updateItem() throws Exception {
        StubServer stub = StubServer.start();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Nothing published yet, so the stub reports no newer version.
        assertEquals(setting.getString(R.string.newest_version), update(setting));

        // A published version the app treats as newer brings a dialog naming it instead of a
        // toast.
        PortalUpdateEndpoints.publishVersion(6, "3.1.0", "http://update.service.example/wifiplus.apk");
        update(setting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("3.1.0"));

        stub.stop();
        // With no server the check ends with connect_abnormal.
        assertEquals(setting.getString(R.string.connect_abnormal), update(setting));
    }

    /** Taps "update": a progress dialog until the answer comes, then closed; returns the toast shown */
    private static String update(SettingActivity setting) throws Exception {
        // Clears toasts so a toast from an earlier call is not returned.
        ShadowToast.reset();
        setting.findViewById(R.id.update).performClick();
        // The click shows the progress dialog at once, before any answer arrives.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AutoLoginTest.await(() -> !progress.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }
}
