/*
 * Checks how WifiAdapter orders its rows and what happens when its data is replaced. status()
 * builds the rows and order() reads them back. waitFor() polls until a given SSID is on top,
 * idling the main looper so that results posted from the sorting thread reach the adapter. The
 * second test shows that the sort runs off the test thread: the constructor returns while gate
 * still blocks the sort inside getWifiType.
 */
package com.cyrevo.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.widget.ListView;

import com.cyrevo.data.Ap;
import com.cyrevo.data.Wifi;
import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.info.WifiStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiAdapterTest {
    /**
     * WPA2 PSK capabilities; the row named open uses "[ESS]" alone instead.
     */
    private static final String WPA = "[WPA2-PSK-CCMP][ESS]";

    /**
     * Each row gets two access points, the second 20 below the first, so level is the row's
     * strongest AP (for -30 the APs are -30 and -50). A non-null config attaches a
     * WifiConfiguration to the row.
     */
    private static WifiStatus status(String ssid, int type, String caps, WifiConfiguration config, int level) {
        Wifi wifi = new Wifi(ssid);
        wifi.setWifiType(type);
        wifi.setCapabilities(caps);
        wifi.addAp(new Ap("02:00:00:00:00:01", level));
        wifi.addAp(new Ap("02:00:00:00:00:02", level - 20));
        return new WifiStatus(wifi, config);
    }

    /**
     * Reads the SSIDs in adapter position order through getCount and getItem.
     */
    private static List<String> order(WifiAdapter adapter) {
        List<String> ssids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ssids.add(((WifiStatus) adapter.getItem(i)).getSsid());
        }
        return ssids;
    }

    /**
     * Polls for up to 10 s and fails through assertTrue on timeout. The getCount check comes first
     * so that get(0) is never called on an empty list.
     */
    private static void waitFor(WifiAdapter adapter, String first) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (adapter.getCount() == 0 || !first.equals(order(adapter).get(0))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void sortPinsThenLikedThenTypeBucketsEachByStrongestAp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        // Marked liked before the adapter is built, so the first sort already sees it.
        DataBaseHelper.getInstance(activity).updatePassInfoIsLike("liked", true);
        WifiConfiguration config = new WifiConfiguration();
        WifiAdapter adapter = new WifiAdapter(activity, Arrays.asList(
                status("open", 0, "[ESS]", null, -30),
                status("locked", 0, WPA, null, -20),
                status("savedFast", 3, WPA, config, -80),
                status("saved", 0, WPA, config, -10),
                status("cyrevoNew", 2, WPA, null, -10),
                status("cyrevoSaved", 2, WPA, config, -90),
                status("passNew", 1, WPA, null, -50),
                status("passNewStrong", 1, WPA, null, -40),
                status("passSaved", 1, WPA, config, -95),
                status("liked", 2, WPA, config, -99),
                status("current", 0, WPA, config, -100)), list, new HashSet<String>());
        // liked reaches the top with nothing pinned, although its -99 AP is weaker than every
        // other row's except current.
        waitFor(adapter, "liked");
        // current has the weakest AP (-100), so only the setFirst pin can lift it to the top;
        // waiting for it shows that a new sort ran.
        adapter.setFirst("current", "tip");
        waitFor(adapter, "current");
        // Expected order: the pin, the liked row, then type buckets 1, 2, 3, 0. Inside buckets 1
        // and 2 the row with a config comes first even when weaker (passSaved at -95 before
        // passNewStrong at -40), and new rows follow strongest first (-40 before -50). In bucket
        // 0, open at -30 precedes locked at -20.
        assertEquals(Arrays.asList("current", "liked", "passSaved", "passNewStrong", "passNew", "cyrevoSaved", "cyrevoNew",
                "savedFast", "saved", "open", "locked"), order(adapter));
    }

    @Test
    public void setDataDuringSortLetsItFinishAndKeepsTheNewRows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        // entered signals that the first sort reached gate, resume holds it there, and done
        // signals that it went on to stale.
        Semaphore entered = new Semaphore(0), resume = new Semaphore(0), done = new Semaphore(0);
        // Blocks whichever thread sorts until the test releases resume.
        WifiStatus gate = new WifiStatus(new Wifi("gate"), null) {
            @Override
            public int getWifiType() {
                entered.release();
                resume.acquireUninterruptibly();
                return 0;
            }
        };
        // Same SSID as fresh but a different object, so assertSame below tells which list the
        // adapter ended with.
        WifiStatus stale = new WifiStatus(new Wifi("new"), null) {
            @Override
            public int getWifiType() {
                done.release();
                return 0;
            }
        };
        WifiAdapter adapter = new WifiAdapter(activity, Arrays.asList(gate, stale), list, new HashSet<String>());
        // Waits until the first sort is stuck inside gate before replacing the data.
        entered.acquire();
        WifiStatus fresh = status("new", 0, WPA, null, -40);
        // The newer sort must put "new" on top while the older one is still blocked.
        adapter.setData(Arrays.asList(fresh, status("other", 0, WPA, null, -50)));
        waitFor(adapter, "new");
        // Lets the superseded sort continue to stale and finish.
        resume.release();
        // the superseded sort ends its own list and leaves the newer rows as they are
        assertTrue(done.tryAcquire(5, TimeUnit.SECONDS));
        // Runs anything the old sort posted before checking that fresh still holds position 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fresh, adapter.getItem(0));
        assertEquals(Arrays.asList("new", "other"), order(adapter));
    }
}
