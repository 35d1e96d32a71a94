package com.cyrevo.wifiplus;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.cyrevo.info.UserInfo;
import com.cyrevo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: MainActivity.inputPhoneDialog() asks for the phone number. */
@RunWith(RobolectricTestRunner.class)
public class PhonePromptTest {

    @Test
    public void inputPhoneDialog() throws Exception {
        StubServer stub = StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        ShadowApplication app = shadowOf(application);
        app.setComponentNameAndServiceForBindService(new ComponentName(application, MainService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = prompt(main);
        assertEquals(main.getString(R.string.phone_err), answer(dialog, "12345", R.id.choose_yes));
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.phone_is_not_set), answer(dialog, "", R.id.choose_no));
        assertFalse(dialog.isShowing());

        while (app.getNextStartedService() != null) ;
        dialog = prompt(main);
        assertEquals(main.getString(R.string.phone_success), answer(dialog, "13812345678", R.id.choose_yes));
        assertFalse(dialog.isShowing());
        assertEquals("13812345678", UserInfo.getInstance(application).getPhone());
        Intent command = app.getNextStartedService();
        assertEquals(MainService.class.getName(), command.getComponent().getClassName());
        assertEquals(1001, command.getIntExtra("command", 0));
        assertNull(app.getNextStartedService());
        stub.stop();
    }

    private static Dialog prompt(MainActivity main) {
        main.inputPhoneDialog();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String answer(Dialog dialog, String phone, int button) {
        ((EditText) dialog.findViewById(R.id.input_edit)).setText(phone);
        dialog.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
