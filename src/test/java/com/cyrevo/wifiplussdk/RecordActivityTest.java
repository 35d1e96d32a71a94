/*
 * Walks one recording session end to end. A stub server, a fake SMS inbox, a Wi-Fi connection to
 * PortalNet and MainService are set up, then RecordActivity loads the login page. The page's
 * answers and a user's touches, inputs and SMS code are fed through the two JavaScript interfaces,
 * and the portal login is posted. The test then waits in turn for the saved passport and its event
 * lines, the RECORD_END service start and the spider's record on the stub. Each script check
 * counts from a size taken just before it.
 */
package com.cyrevo.wifiplussdk;

import static com.cyrevo.wifiplussdk.PortalPage.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.pass.Passport;
import com.cyrevo.pass.PassportEvent;
import com.cyrevo.spider.PortalSpider;
import com.cyrevo.stub.SpiderStub;
import com.cyrevo.stub.StubServer;
import com.cyrevo.wifiplus.MainService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user logs in on the portal page while RecordActivity records it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Scripts.class)
public class RecordActivityTest {

    @Test
    public void recordsLoginAsPassport() throws Exception {
        StubServer stub = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("PortalNet");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        // The recording reads this connection, and the passport is looked up later under its SSID,
        // PortalNet.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Set to the number typed below, which is why the expected input event for the phone field
        // holds $PHONE$ instead of the digits.
        SdkConfig.phone = "13800000000";
        Robolectric.buildService(MainService.class).create();

        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        JsActivity.JsInterface js = load(activity);
        // This HTML is what the spider's record must carry at the end.
        js.onHtml("<html><body><form id=\"login\"></form></body></html>");
        // Taken before the elements are reported, so calls(from) holds only the tag queries and
        // listener calls they trigger.
        int from = Scripts.sScripts.size();
        for (String element : new String[]{FORM, PHONE, CODE, SUBMIT}) {
            js.onElement(element);
        }
        js.onInitEnd(true);
        // the page answers the tag queries; inputs also get an input listener
        for (int i = from; i < from + 4; i++) {
            // The first four scripts after from are the tag queries, in the order the elements
            // were reported; FORM answers "FORM" and the rest "INPUT", JSON-quoted as
            // evaluateJavascript results are.
            Scripts.sCallbacks.get(i).onReceiveValue(i == from ? "\"FORM\"" : "\"INPUT\"");
        }
        List<String> expected = new ArrayList<>();
        for (String element : new String[]{FORM, PHONE, CODE, SUBMIT}) {
            expected.add("mb_getTag('" + element + "')");
        }
        for (String element : new String[]{FORM, PHONE, CODE, SUBMIT}) {
            for (String listener : new String[]{"Click", "TouchStart", "TouchEnd", "Input"}) {
                // Click, TouchStart and TouchEnd go on every element, Input only on inputs: FORM
                // gets 3 calls and each other element 4, so 15 listener calls follow the 4
                // queries.
                if (!listener.equals("Input") || !element.equals(FORM)) {
                    expected.add("mb_add" + listener + "Listener('" + element + "')");
                }
            }
        }
        assertEquals(expected, Scripts.calls(from));

        // the user: phone typed, SMS code arrives and is typed, form sent
        RecordActivity.RecordJsInterface bridge =
                (RecordActivity.RecordJsInterface) shadowOf(activity.mWebView).getJavascriptInterface("mb_bridge");
        // Each bridge call maps to one event type in the expected lines: touch start 3, touch end
        // 4, click 2, input 1; the two inputs to PHONE yield a single line with the final value.
        bridge.onTouchStart(PHONE);
        bridge.onTouchEnd(PHONE);
        bridge.onClick(PHONE);
        bridge.onInput(PHONE, "138");
        bridge.onInput(PHONE, "13800000000");
        SmsInbox.receive("10690000", "验证码246810");
        // Idling lets the inbox change reach the recorder, which then records the 5 event before
        // the code is typed.
        shadowOf(Looper.getMainLooper()).idle();
        bridge.onInput(CODE, "246810");
        bridge.onClick(SUBMIT);
        login("13800000000");

        // The passport is saved off the test thread, so the database is polled until a row for
        // PortalNet appears.
        idleUntil(() -> !DataHelper.getInstance(app).getPassInfos("PortalNet", false).isEmpty());
        PassInfo info = DataHelper.getInstance(app).getPassInfos("PortalNet", false).get(0);
        Passport passport = new Passport(info.getPath());
        assertEquals(info.getPassId(), passport.id);
        List<String> lines = new ArrayList<>();
        for (PassportEvent event : passport.getEvents()) {
            lines.add(event.toLine());
        }
        assertEquals(Arrays.asList("0\t" + PAGE + "\t", "3\t" + PHONE + "\t", "4\t" + PHONE + "\t",
                "2\t" + PHONE + "\t", "1\t" + PHONE + "\t$PHONE$", "5\t\t", "1\t" + CODE + "\t246810",
                "2\t" + SUBMIT + "\t"), lines);

        // MainService hears of the record end
        idleUntil(() -> {
            // getNextStartedService removes the intent it returns, so each round moves past one
            // started service until the RECORD_END one for PortalNet turns up.
            Intent service = shadowOf(app).getNextStartedService();
            return service != null && RecordActivity.RECORD_END.equals(service.getAction())
                    && "PortalNet".equals(service.getStringExtra("SSID"));
        });

        // the spider kept the page; submitted, the server keeps it and the history is emptied
        idleUntil(() -> {
            // Retried until the stub holds one record.
            new PortalSpider(app).submitPrey();
            return SpiderStub.records().size() == 1;
        });
        // A further submit must add nothing: after the first successful submit the history is
        // empty, so the count stays at 1.
        new PortalSpider(app).submitPrey();
        assertEquals(1, SpiderStub.records().size());
        JSONObject record = SpiderStub.records().get(0);
        assertEquals("PortalNet", record.getString("ssid"));
        JSONObject page = record.getJSONArray("pages").getJSONObject(0);
        assertEquals(PAGE, page.getString("url"));
        assertEquals("<html><body><form id=\"login\"></form></body></html>", page.getString("html"));
        stub.stop();
    }
}
