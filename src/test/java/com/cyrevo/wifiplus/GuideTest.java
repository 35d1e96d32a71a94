/*
 * Checks that the guide asset page calls the JavaInterface bridge's finishView, and that
 * finishView on a freshly built GuideActivity finishes it, sets is_need_guide to false in the
 * config preferences and starts IMSICheckActivity, or MainActivity once is_need_HLR is false.
 * openGuide builds the activity with the asset URL and calls the bridge twice.
 */
package com.cyrevo.wifiplus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guide page's finish control marks the guide seen and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void finishView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one token.
        Scanner page = new Scanner(app.getAssets().open("guide/index.html"), "UTF-8").useDelimiter("\\A");
        assertTrue(page.next().contains("JavaInterface.finishView()"));

        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);

        GuideActivity guide = openGuide();
        // is_need_HLR is still unset at this point, and that state leads to IMSICheckActivity.
        assertEquals(IMSICheckActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertFalse(config.getBoolean("is_need_guide", true));

        // apply updates the in-memory preferences at once, so the second guide already reads
        // false.
        config.edit().putBoolean("is_need_HLR", false).apply();
        guide = openGuide();
        assertEquals(MainActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // After the one start is taken, the queue is empty, so two finishView calls produced a
        // single start.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    /** Shows the guide asset and presses its finish control twice, as the page's script would. */
    private GuideActivity openGuide() {
        Intent intent = new Intent().putExtra("url", "file:///android_asset/guide/index.html");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        WebView page = (WebView) guide.findViewById(R.id.wv_new_gace);
        assertEquals("file:///android_asset/guide/index.html", shadowOf(page).getLastLoadedUrl());
        GuideActivity.JavaInterface bridge =
                (GuideActivity.JavaInterface) shadowOf(page).getJavascriptInterface("JavaInterface");
        bridge.finishView();
        bridge.finishView();
        return guide;
    }
}
