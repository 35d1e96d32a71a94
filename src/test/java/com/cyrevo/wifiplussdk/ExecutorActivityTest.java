/*
 * Tests the passport runner, end to end through WifiPlusSdk and ExecutorActivity and directly
 * through PassportRunner. A passport is a text file of tab-separated lines: a kind, an element or
 * page URL, and a value; a 0 line starts the steps of one page. Going by the recorded calls, 1
 * lines type their value, 2 lines click, and the 5 line makes the run wait for an SMS. The Scripts
 * shadow records each script call the runner makes, SmsInbox delivers the SMS, and idleUntil polls
 * until a condition holds. The plain-Application tests cover which page segment is chosen, a
 * single wait for an absent element, and code extraction.
 */
package com.cyrevo.wifiplussdk;

import static com.cyrevo.wifiplussdk.PortalPage.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.pass.PassportRunner;
import com.cyrevo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** A worker runs a recorded passport on the portal page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Scripts.class)
public class ExecutorActivityTest {

    /**
     * Joins the lines with newlines, creates missing parent folders and returns the path that
     * PassInfo or PassportRunner reads.
     */
    private static String passport(File dir, String name, String... lines) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        return file.getPath();
    }

    /** The page as the injected script reports it */
    private static void showPage(JsActivity activity, String... elements) {
        // load from PortalPage gives the page's JS bridge; each element is reported as found, then
        // onInitEnd(true) ends the page scan.
        JsActivity.JsInterface js = load(activity);
        for (String element : elements) {
            js.onElement(element);
        }
        js.onInitEnd(true);
    }

    @Test
    public void runsPassportThenRecordsWhenNoneMatches() throws Exception {
        StubServer stub = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Registers SmsInbox under the "sms" authority, the provider the run reads the code from.
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        String path = passport(new File(SdkConfig.baseDir, "passport"), "p1",
                "0\t" + PAGE + "\t", "1\t" + PHONE + "\t$PHONE$", "2\t" + GET_CODE + "\t", "5\t\t",
                "1\t" + CODE + "\t0000", "2\t" + SUBMIT + "\t");
        PassInfo info = new PassInfo();
        info.setPassId("p1");
        info.setPath(path);
        DataHelper.getInstance(app).save(info, "PortalNet", "02:00:00:00:00:01");
        // The check starts out failed, so a later isCheckOk proves the run stored a success.
        DataHelper.getInstance(app).saveCheckResult("p1", false);

        // Appended to by the observer while idleUntil reads it, so a copy-on-write list.
        final List<Integer> ends = new CopyOnWriteArrayList<>();
        WifiPlusSdk.getInstance(app).runPassport("PortalNet", "02:00:00:00:00:01", "", "13800000000", true,
                new PassportObserverAdpter() {
                    @Override
                    public void onRunEnd(int code) {
                        ends.add(code);
                    }
                });
        final Intent[] started = new Intent[1];
        // The SDK starts ExecutorActivity with the passport's path under SCRIPT_PATH.
        idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(path, started[0].getStringExtra(ExecutorActivity.SCRIPT_PATH));

        ExecutorActivity activity = Robolectric.buildActivity(ExecutorActivity.class, started[0]).setup().get();
        // Calls recorded before this screen are skipped by counting from here.
        int from = Scripts.sScripts.size();
        showPage(activity, PHONE, GET_CODE, CODE, SUBMIT);
        // the phone typed, the code asked for, then the run waits for the SMS
        idleUntil(() -> Scripts.calls(from).size() == 6);
        // The digits 246810 from the message replace the 0000 of the code line, and the code input
        // and submit click bring the count to eight.
        SmsInbox.receive("10690000", "【免费WiFi】验证码246810，5分钟内有效");
        idleUntil(() -> Scripts.calls(from).size() == 8);
        assertEquals(Arrays.asList(
                "mb_getDisableStatus('" + PHONE + "')", "mb_getDisableStatus('" + GET_CODE + "')",
                "mb_getDisableStatus('" + CODE + "')", "mb_getDisableStatus('" + SUBMIT + "')",
                "mb_input('" + PHONE + "','13800000000')", "mb_click('" + GET_CODE + "')",
                "mb_input('" + CODE + "','246810')", "mb_click('" + SUBMIT + "')"), Scripts.calls(from));

        // the form went out: the next check finds the network usable
        login("13800000000");
        // The run ends with code 300, stores a successful check and closes its screen with
        // connect_ok.
        idleUntil(() -> ends.contains(300));
        idleUntil(() -> DataHelper.getInstance(app).getPassInfo("p1").isCheckOk());
        idleUntil(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.connect_ok), ShadowToast.getTextOfLatestToast());

        // a page no passport fits: after five useless checks the user records one
        stub.stop();
        stub = StubServer.start();
        // Same intent and passport, but the page reports only elements p1 does not use.
        ExecutorActivity other = Robolectric.buildActivity(ExecutorActivity.class, started[0]).setup().get();
        showPage(other, "//*[@id=\"user\"]", "//*[@id=\"pwd\"]");
        idleUntil(() -> shadowOf(other).peekNextStartedActivity() != null);
        assertEquals(RecordActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        idleUntil(() -> other.isFinishing());
        assertEquals(app.getString(R.string.pass_check_fail), ShadowToast.getTextOfLatestToast());
        // The second screen reports no end code, so the observer still holds only the first run's
        // 300.
        assertEquals(Collections.singletonList(300), ends);
        stub.stop();
    }

    // plain Application: no app singletons made here for the run above
    @Test
    @Config(application = Application.class)
    public void selectsPassportSegmentForPage() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Passport a has two page segments: the login page from index 0 and the code page from
        // index 3.
        String a = passport(dir, "a", "0\thttp://p.example/login\t", "1\t" + PHONE + "\t$PHONE$",
                "2\t" + GET_CODE + "\t", "0\thttp://p.example/code\t", "1\t" + CODE + "\t0",
                "2\t" + SUBMIT + "\t");
        String b = passport(dir, "b", "0\thttp://p.example/code\t", "1\t" + CODE + "\t0");
        String empty = passport(dir, "empty", "0\thttp://p.example/code\t");
        Set<String> known = new HashSet<>(Arrays.asList(CODE, SUBMIT));
        // Paths are joined with '*' in the order empty, b, a, which decides ties.
        PassportRunner runner = new PassportRunner(null, new Handler(), null, known,
                empty + "*" + b + "*" + a, null);

        // the segment of the loaded page that uses the most known elements, query and last '/' aside
        runner.onPageStart("http://p.example/code/?sid=1");
        assertTrue(runner.initBestPassport());
        assertEquals("a", runner.getPassportId());
        assertEquals(3, runner.passportInfo.startIndex);
        assertEquals(Arrays.asList(CODE, SUBMIT), runner.passportInfo.doms);
        // equal counts: the first given wins
        known.remove(SUBMIT);
        // With SUBMIT gone, a and b both use one known element, and b comes before a.
        assertTrue(runner.initBestPassport());
        assertEquals("b", runner.getPassportId());
        // elements of another page, or none known
        runner.onPageStart("http://p.example/login");
        // a's login segment uses PHONE and GET_CODE, neither known, so no passport fits.
        assertFalse(runner.initBestPassport());
        known.add(PHONE);
        // Adding PHONE makes a's login segment fit with one element, starting at index 0.
        assertTrue(runner.initBestPassport());
        assertEquals(0, runner.passportInfo.startIndex);
        // statuses seen before a run reach the passport: true in its map = usable
        runner.onPageStart("http://p.example/login");
        // Marked disabled before the run; the passport's map stores it as false, while GET_CODE,
        // never reported, stays true.
        runner.setDomDisable(PHONE, true);
        assertTrue(runner.initBestPassport());
        assertFalse(runner.disableStatus.get(PHONE));
        assertTrue(runner.disableStatus.get(GET_CODE));
    }

    // an element that never shows is waited for once: later page changes run no event again
    @Test
    @Config(application = Application.class)
    public void waitsOnceForMissingElement() throws Exception {
        String path = passport(RuntimeEnvironment.getApplication().getFilesDir(), "w",
                "0\t" + PAGE + "\t", "2\t" + PHONE + "\t", "2\t" + SUBMIT + "\t");
        final List<String> seen = new ArrayList<>();
        PassportRunner runner = new PassportRunner(null, new Handler(), null,
                new HashSet<>(Collections.singleton(SUBMIT)), path, null);
        runner.setRunObserver(new RunObserver() {
            public void onRunStart() {}
            public void onWaitSms() {}
            public void onErr(int errCode) { seen.add("timeout"); }
            public void onEnd() { seen.add("end"); }
        });
        runner.onPageStart(PAGE);
        assertTrue(runner.initBestPassport());
        // The first step after the page line needs PHONE, which is absent, so the runner waits for
        // it.
        runner.advance();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A page change after the wait has started; the three seconds that follow must bring no
        // second wait.
        runner.onDomLoaded(FORM);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // One timeout and then the end, each once.
        assertEquals(Arrays.asList("timeout", "end"), seen);
    }

    @Test
    @Config(application = Application.class)
    public void extractsLongestDigitRun() {
        PassportRunner runner = new PassportRunner(null, null, null, new HashSet<String>(), "", null);
        // "12" is shorter than the two four-digit runs, and of 1234 and 5678 the first is kept.
        assertEquals("1234", runner.extractCode("12 code 1234 or 5678"));
        // Text without digits, and null, both give an empty code.
        assertEquals("", runner.extractCode("no code"));
        assertEquals("", runner.extractCode(null));
    }
}
