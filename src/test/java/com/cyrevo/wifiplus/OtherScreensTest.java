/*
 * Covers smaller screens: FeedbackActivity sending advice to a StubServer, LockscreeActivity's
 * pager dots, StarLockService reopening the lock screen on screen-off, NewMainActivity keeping its
 * Wi-Fi list and pass list scrolled together, and SpiderActivity showing Logger lines and
 * submitting recorded portal sessions. Each test that uses the stub server stops it in finally, so
 * a failed assertion does not leave it running for later tests.
 */
package com.cyrevo.wifiplus;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.cyrevo.lockscree.LockscreeActivity;
import com.cyrevo.lockscree.StarLockService;
import com.cyrevo.stub.FeedbackDownloadEndpoints;
import com.cyrevo.spider.PortalSpider;
import com.cyrevo.spider.SpiderCommand;
import com.cyrevo.stub.SpiderStub;
import com.cyrevo.stub.StubServer;
import com.cyrevo.ui.CustomListView;
import com.cyrevo.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, log and spider, lock screen, new main prototype. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void feedbackReachesServer() throws Exception {
        StubServer stub = StubServer.start();
        try {
            FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            // With the advice field empty, submit shows the feedback_no toast and the screen stays
            // open.
            feedback.findViewById(R.id.submit_advise).performClick();
            assertEquals(feedback.getString(R.string.feedback_no), ShadowToast.getTextOfLatestToast());
            assertFalse(feedback.isFinishing());

            ((EditText) feedback.findViewById(R.id.feedback_advice)).setText("地铁站的网连不上");
            feedback.findViewById(R.id.submit_advise).performClick();
            // With text entered, submit finishes the activity at once, but the advice reaches the
            // server later, so the endpoint's stored feedback is awaited.
            assertTrue(feedback.isFinishing());
            AutoLoginTest.await(() -> FeedbackDownloadEndpoints.FEEDBACK.contains("地铁站的网连不上"));
            Thread.sleep(200); // lets the answer reach the app before the server stops
        } finally {
            stub.stop();
        }
    }

    @Test
    public void lockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        LockscreeActivity lock = Robolectric.buildActivity(LockscreeActivity.class).setup().get();
        ViewPager pager = (ViewPager) lock.findViewById(R.id.vp_lockscree);
        // There are five pages, each with a dot. dot_1 is focused at the start and focus follows
        // setCurrentItem, so item 3 focuses dot_4.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(R.drawable.dot_focused, dot(lock, R.id.dot_1));
        pager.setCurrentItem(3);
        assertEquals(R.drawable.dot_normal, dot(lock, R.id.dot_1));
        assertEquals(R.drawable.dot_focused, dot(lock, R.id.dot_4));
        assertEquals("MTTS", ((TextView) pager.getChildAt(4).findViewById(R.id.tv_lock_ssid)).getText());

        // The activity starts StarLockService itself. The test builds the service from that same
        // intent and runs startCommand so it is running when screen-off is broadcast.
        Intent service = shadowOf(lock).getNextStartedService();
        assertEquals(StarLockService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(StarLockService.class, service).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockscreeActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from outside an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static int dot(LockscreeActivity lock, int id) {
        // Returns the resource id that the dot's background drawable was created from.
        return shadowOf(lock.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void newMainListsKeptInStep() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        // The intent WelcomeActivity starts here is reused to build NewMainActivity.
        welcome.testNewMainActivity();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        CustomListView wifiList = (CustomListView) main.findViewById(R.id.ap_list_new);
        CustomListView passList = null;
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The pass list is the pager child that is a CustomListView; if there is more than one,
        // the last one wins.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof CustomListView) {
                passList = (CustomListView) pager.getChildAt(i);
            }
        }
        View header = main.findViewById(R.id.header);
        int headerHeight = header.getLayoutParams().height;

        // Scrolling the Wi-Fi list by 50 px shrinks the header without closing it, and the pass
        // list follows to the same first position and top offset of -50.
        wifiList.scrollListBy(50);
        shadowOf(getMainLooper()).idle();
        assertTrue(header.getLayoutParams().height > 0 && header.getLayoutParams().height < headerHeight);
        assertEquals(-50, wifiList.getChildAt(0).getTop());
        assertEquals(wifiList.getFirstVisiblePosition(), passList.getFirstVisiblePosition());
        assertEquals(wifiList.getChildAt(0).getTop(), passList.getChildAt(0).getTop());
    }

    @Test
    public void logScreen() throws Exception {
        StubServer stub = StubServer.start();
        try {
            // A line logged before the spider screen opens appears when the screen is created, and
            // a later line appears once the main looper is idled.
            Logger.i("第一行日志");
            SpiderActivity spider = Robolectric.buildActivity(SpiderActivity.class).setup().get();
            TextView log = (TextView) spider.findViewById(R.id.log);
            assertTrue(log.getText().toString().contains("第一行日志"));
            Logger.i("第二行日志");
            shadowOf(getMainLooper()).idle();
            assertTrue(log.getText().toString().contains("第二行日志"));

            record(spider, "车站WiFi");
            spider.findViewById(R.id.submit).performClick();
            AutoLoginTest.await(() -> SpiderStub.records().size() == 1);
            record(spider, "清掉的WiFi");
            // Clear empties the log view. The record made just before it is never submitted, so
            // the second server record holds the SSID recorded after the clear.
            spider.findViewById(R.id.clear).performClick();
            assertEquals("", log.getText().toString());
            record(spider, "咖啡店WiFi");
            spider.findViewById(R.id.submit).performClick();
            AutoLoginTest.await(() -> SpiderStub.records().size() == 2);
            assertEquals("咖啡店WiFi", SpiderStub.records().get(1).getString("ssid"));
        } finally {
            stub.stop();
        }
    }

    /** One recording in the spider history, as RecordActivity feeds it */
    private static void record(SpiderActivity spider, String ssid) {
        // Feeds a PortalSpider a page-start command with a portal URL and then an end-of-record
        // command, and calls run() on the test thread rather than starting a new thread.
        PortalSpider recorder = new PortalSpider(spider);
        recorder.setInfo(ssid, "00:11:22:33:44:55", null);
        SpiderCommand page = new SpiderCommand(SpiderCommand.TYPE_PAGE_START);
        page.url = "http://portal.wifi.example/portal/login";
        recorder.sendCommand(page);
        recorder.sendCommand(new SpiderCommand(SpiderCommand.TYPE_RECORD_END));
        recorder.run();
    }
}
