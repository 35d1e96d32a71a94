/*
 * Drives four main-screen widgets inside a Robolectric activity: CustomRotateView's timer through
 * surface callbacks, LightController's taps during its animation, InputPassDialog's row visibility
 * and password masking, and CustomListView's scroll offset. Where animation is involved, the tests
 * advance the main looper. The private fields mLogo and mTimerTask are read through
 * ReflectionHelpers.
 */
package com.cyrevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.cyrevo.wifiplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.TimerTask;

/** The widgets of the main screens. */
@RunWith(RobolectricTestRunner.class)
public class MainWidgetsTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void rotateViewSurvivesARepeatedSurfaceChangeAndStopsWithItsSurface() throws Exception {
        CustomRotateView view = new CustomRotateView(activity, null);
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.startScale();
        view.surfaceChanged(holder, 0, 64, 64);
        // Waits up to 500 × 10 ms for mLogo, which is set after the first surfaceChanged without
        // blocking this thread, then 100 ms more.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(view, "mLogo") == null; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        // The repeated change, with the same 64×64 size, is what the view must survive.
        view.surfaceChanged(holder, 0, 64, 64);
        // Read after the repeat, so this is the task that surfaceDestroyed has to stop.
        TimerTask task = ReflectionHelpers.getField(view, "mTimerTask");
        view.surfaceDestroyed(holder);
        // TimerTask.cancel returns false when the task was already cancelled, so false shows that
        // surfaceDestroyed stopped it.
        assertFalse("still scheduled", task.cancel());
    }

    @Test
    public void lampTappedTwiceDuringTheStretchOpensOnce() {
        View light = new View(activity), line = new View(activity);
        // The line view gets an explicit 10×100 size before the controller takes it.
        line.setLayoutParams(new ViewGroup.LayoutParams(10, 100));
        LightController lamp = new LightController(activity, light, line, false);
        StringBuilder calls = new StringBuilder();
        lamp.setLightObserver(new LightController.LightObserver() {
            public void onLightOpen(boolean isNeedOpen) {
                calls.append("open ");
            }

            public void onLightClose(boolean isNeedClose) {
                calls.append("close ");
            }
        });
        // Both clicks happen before the looper runs, so the second lands while the first one's
        // stretch is still pending.
        light.performClick();
        light.performClick();
        // Three seconds of looper time let the animation finish; only one open, and no close, may
        // be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("open ", calls.toString());
    }

    @Test
    public void passDialogHidesItsRowAndMasksARevealedPasswordWhenShownAgain() {
        InputPassDialog dialog = new InputPassDialog(activity, "net", 0, 0, null);
        dialog.setViewVisibility(View.GONE);
        assertEquals(View.GONE, dialog.findViewById(R.id.linear_has_cb).getVisibility());
        EditText edit = dialog.findViewById(R.id.input_edit);
        View eye = dialog.findViewById(R.id.cb_show_pwd);
        // The eye reveals the password, choose_no closes the dialog, and checkContent is called
        // again. The field must come back masked, and the next eye click must reveal it again.
        dialog.checkContent();
        eye.performClick();
        dialog.findViewById(R.id.choose_no).performClick();
        dialog.checkContent();
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertTrue(edit.getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }

    @Test
    public void listScrollOffsetCountsTheHeaderOnce() {
        CustomListView list = new CustomListView(activity, null);
        View header = new View(activity);
        // A 200 px header ahead of 30 rows.
        header.setLayoutParams(new AbsListView.LayoutParams(-1, 200));
        list.addHeaderView(header);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(30, "row")));
        UnusedWidgetsTest.draw(list, 480, 400);
        // Position 0 is the header and 1 the first row, so putting position 2 at the top scrolls
        // both out of view.
        list.setSelectionFromTop(2, 0);
        UnusedWidgetsTest.draw(list, 480, 400);
        assertEquals(2, list.getFirstVisiblePosition());
        // The offset equals the header's 200 px plus one row height, so the header is counted
        // exactly once.
        assertEquals(200 + list.getChildAt(0).getHeight(), list.getCustomScrollY());
    }
}
