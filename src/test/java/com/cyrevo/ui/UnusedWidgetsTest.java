/*
 * Builds widgets in the application context and draws them into bitmaps under NATIVE graphics
 * mode, so real pixels are produced and drawings can be compared. draw() is shared with
 * MainWidgetsTest for laying views out at a fixed size.
 */
package com.cyrevo.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyrevo.adapter.PassExitAdapter;
import com.cyrevo.wifiplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The widgets nothing uses build and draw with their resources. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnusedWidgetsTest {

    @Test
    public void passExitAdapterRows() {
        Application app = RuntimeEnvironment.getApplication();
        ScanResult scan = new ScanResult();
        scan.SSID = "CMCC-WEB";
        // Builds a row for both values of isExitPass, with a null convertView and parent, then
        // checks that the row shows the scan's SSID and that it draws.
        for (boolean isExitPass : new boolean[]{true, false}) {
            PassExitAdapter adapter = new PassExitAdapter(app, Arrays.asList(scan), isExitPass);
            View row = adapter.getView(0, null, null);
            assertEquals("CMCC-WEB", ((TextView) row.findViewById(R.id.item_wife_name)).getText().toString());
            draw(row, 480, 120);
        }
    }

    @Test
    public void customSwitchDrawsAndToggles() {
        // A one-element array, so the anonymous listener can write the result; it stays null until
        // the first callback.
        final Boolean[] checked = new Boolean[1];
        CustomSwitch customSwitch = new CustomSwitch(RuntimeEnvironment.getApplication(), null);
        customSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                checked[0] = isChecked;
            }
        });
        // Drawn before the click; the drawing after the click must differ in pixels, which shows
        // the open state renders differently.
        Bitmap closed = draw(customSwitch, 200, 80);
        customSwitch.performClick();
        assertEquals(Boolean.TRUE, checked[0]);
        Bitmap open = draw(customSwitch, 200, 80);
        assertFalse(open.sameAs(closed));
        // a first open is reported, and so is a close
        customSwitch.performClick();
        assertEquals(Boolean.FALSE, checked[0]);
    }

    /**
     * Measures the view with EXACTLY specs at width × height, lays it out at the origin, and
     * renders it into a new ARGB_8888 bitmap that it returns for comparison.
     */
    static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
