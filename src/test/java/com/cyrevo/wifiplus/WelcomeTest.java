package com.cyrevo.wifiplus;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.cyrevo.info.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash routes by SIM and stored flags after 1.5 s. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private static final String IMSI = "460001234567890";
    private Application mApp;
    private TelephonyManager mTelephony;
    private SharedPreferences mConfig;

    @Before
    public void setUp() {
        // the singleton keeps the previous test's application
        ReflectionHelpers.setStaticField(UserInfo.class, "mInstance", null);
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mTelephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        mConfig = mApp.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunAndNoSim() throws Exception {
        // no SIM: a toast, no next screen, the splash stays
        shadowOf(mTelephony).setSubscriberId(null);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AutoLoginTest.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(mApp.getString(R.string.imsi_has_not_get), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());

        // first run with a SIM: the guide, and the phone check is still needed
        shadowOf(mTelephony).setSubscriberId(IMSI);
        Intent next = route();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///android_asset/guide/index.html", next.getStringExtra("url"));
        assertTrue(mConfig.getBoolean("is_need_HLR", false));
    }

    @Test
    public void returningUser() throws Exception {
        shadowOf(mTelephony).setSubscriberId(IMSI);
        mConfig.edit().putBoolean("is_need_guide", false).apply();

        // neither a stored IMSI nor a number on the SIM: the phone check
        assertEquals(IMSICheckActivity.class.getName(), route().getComponent().getClassName());

        // a valid number on the SIM skips it and is saved
        shadowOf(mTelephony).setLine1Number("+8613812345678");
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
        assertEquals("13812345678", UserInfo.getInstance(mApp).getPhone());
        assertFalse(mConfig.getBoolean("is_need_HLR", true));

        // the stored IMSI equal to the SIM's skips it too
        shadowOf(mTelephony).setLine1Number("");
        mConfig.edit().putBoolean("is_need_HLR", true).putString("IMSI", IMSI).apply();
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
        assertFalse(mConfig.getBoolean("is_need_HLR", true));
    }

    /** Launches the splash and returns the screen it opens. */
    private Intent route() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AutoLoginTest.await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return shadowOf(welcome).getNextStartedActivity();
    }
}
