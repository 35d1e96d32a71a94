/*
 * Drives the phone-number check and the SMS-code screens against a local StubServer, using only
 * toasts, started activities and saved preferences as evidence. setUp clears the UserInfo
 * singleton, starts the stub and gives the telephony shadow a fixed IMSI and device id, so each
 * activity built afterwards reads the same SIM; tearDown stops the stub. phoneCheck registers SIMs
 * with PhoneStub and walks through invalid, foreign, unknown and correct numbers. smsCode
 * registers none, so the app falls back to a code sent by SMS; it then checks the per-number limit
 * and a request with no server. submit returns the toast a tap shows at once, awaitToast the one
 * the server's reply brings, and assertSaved checks what a success persists.
 */
package com.cyrevo.wifiplus;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.cyrevo.info.UserInfo;
import com.cyrevo.stub.PhoneStub;
import com.cyrevo.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone check (IMSICheckActivity against /query) and SMS code (MsgSend, AuthCodeActivity, MsgCheck). */
@RunWith(RobolectricTestRunner.class)
public class PhoneCheckTest {
    /**
     * Given to the telephony shadow in setUp and expected back under the "IMSI" key by
     * assertSaved.
     */
    private static final String IMSI = "460001234567890";
    /**
     * The number PhoneStub maps to IMSI in phoneCheck, and the one typed in every successful step.
     */
    private static final String PHONE = "13812345678";
    private StubServer mStub;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // the singleton keeps the previous test's application
        ReflectionHelpers.setStaticField(UserInfo.class, "mInstance", null);
        // A fresh stub per test; smsCode stops it itself, so tearDown may stop it a second time.
        mStub = StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The IMSI the screens report as this device's SIM; success needs the stub to map it to
        // the typed number.
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setDeviceId("860000000000001");
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void phoneCheck() throws Exception {
        // This SIM is the device's own, so typing PHONE succeeds.
        PhoneStub.of(mStub).addSim(IMSI, PHONE);
        // A second SIM owns 13912345678, which the mismatch step below types.
        PhoneStub.of(mStub).addSim("460009999999999", "13912345678");
        IMSICheckActivity check = Robolectric.buildActivity(IMSICheckActivity.class).setup().get();

        // not a valid number: toast at once, and no request (it would bring a server toast)
        assertEquals("请输入正确的手机号~", submit(check, R.id.btn_go_check, R.id.edt_phone, "2381234567"));
        // Sleeping and then idling gives a request, had one been made, time to post a toast; the
        // count staying at 1 shows none was made.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());

        // This number exists on the stub but belongs to the other IMSI.
        assertEquals("您输入的手机号不是本机,要使用本机号才可以~", awaitToast(check, R.id.btn_go_check, R.id.edt_phone, "13912345678"));
        // 13700000000 is registered to no SIM.
        assertEquals("号码好像并不存在呀,重新输入一下", awaitToast(check, R.id.btn_go_check, R.id.edt_phone, "13700000000"));
        // None of the refused numbers opened a screen.
        assertNull(shadowOf(check).getNextStartedActivity());

        assertEquals("你看这样就认证成功了呢", awaitToast(check, R.id.btn_go_check, R.id.edt_phone, PHONE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertTrue(check.isFinishing());
        assertSaved(PHONE);
    }

    @Test
    public void smsCode() throws Exception {
        // the operator does not know this SIM: the app asks for an SMS code
        IMSICheckActivity check = Robolectric.buildActivity(IMSICheckActivity.class).setup().get();
        // With no SIM registered the stub cannot confirm the number, so a code is sent and
        // AuthCodeActivity is opened with the number under "edt_phone".
        assertEquals("验证码发送成功!", awaitToast(check, R.id.btn_go_check, R.id.edt_phone, PHONE));
        Intent intent = shadowOf(check).getNextStartedActivity();
        assertEquals(AuthCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PHONE, intent.getStringExtra("edt_phone"));

        // Built from the check screen's intent, so the code screen gets the number from
        // "edt_phone".
        AuthCodeActivity auth = Robolectric.buildActivity(AuthCodeActivity.class, intent).setup().get();
        // An empty code is refused on the spot, so submit is used rather than awaitToast.
        assertEquals("请输入短信里的验证码~", submit(auth, R.id.btn_auth_confirm, R.id.edt_auth_code, ""));
        String code = PhoneStub.of(mStub).getCode(PHONE);
        // Always differs from the real code: a real "000000" gives "000001", any other code gives
        // "000000".
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals("验证码不对哦,再看看短信", awaitToast(auth, R.id.btn_auth_confirm, R.id.edt_auth_code, wrong));
        assertFalse(auth.isFinishing());

        assertEquals("你看这样就认证成功了呢", awaitToast(auth, R.id.btn_auth_confirm, R.id.edt_auth_code, code));
        assertEquals(MainActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
        assertTrue(check.isFinishing());
        assertSaved(PHONE);

        // three codes per number: the fourth request is refused
        check = Robolectric.buildActivity(IMSICheckActivity.class).setup().get();
        // Counting the request at the start of the test, these two make three codes for PHONE.
        awaitToast(check, R.id.btn_go_check, R.id.edt_phone, PHONE);
        awaitToast(check, R.id.btn_go_check, R.id.edt_phone, PHONE);
        assertEquals("您短信发的太多了,暂时不能验证了-.-", awaitToast(check, R.id.btn_go_check, R.id.edt_phone, PHONE));

        // no answer: the proxy port is closed
        int port = mStub.getPort();
        // With the stub stopped and HTTP sent to its old port as a proxy, nothing answers the
        // request.
        mStub.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        auth = Robolectric.buildActivity(AuthCodeActivity.class, intent).setup().get();
        assertEquals("网络出现问题,请检查你的网络", awaitToast(auth, R.id.btn_auth_confirm, R.id.edt_auth_code, code));
    }

    /**
     * is_need_HLR is read with a default of true, so only a stored false passes.
     */
    private void assertSaved(String phone) {
        SharedPreferences config = mApp.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals(phone, UserInfo.getInstance(mApp).getPhone());
        assertEquals(IMSI, config.getString("IMSI", null));
        assertFalse(config.getBoolean("is_need_HLR", true));
    }

    /** Types text into the field, taps the button and returns the toast shown at once. */
    private static String submit(android.app.Activity activity, int button, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        // Idling runs the work the click posted to the main looper, so a toast it shows is
        // counted.
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types text into the field, taps the button and waits for the toast the server's answer brings. */
    private static String awaitToast(android.app.Activity activity, int button, int field, String text)
            throws Exception {
        // Counting before the tap keeps an older toast from ending the wait at once.
        int shown = ShadowToast.shownToastCount();
        submit(activity, button, field, text);
        AutoLoginTest.await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }
}
