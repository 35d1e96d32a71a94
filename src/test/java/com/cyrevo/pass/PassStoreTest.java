/*
 * Checks that recording a passport evicts the least recently used one once the total goes over the
 * limit set with setLocalPassportSize, and that eviction removes both the file and its PassInfo
 * rows.
 */
package com.cyrevo.pass;

import static com.cyrevo.wifiplussdk.PortalPage.recordPassport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrevo.data.DataHelper;
import com.cyrevo.wifiplus.ApplicationPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PassStoreTest {

    /** setLocalPassportSize (MB) bounds the local passports; the least recently used one goes first */
    @Test
    public void storeKeepsUnderLocalPassportSize() throws Exception {
        Context app = ApplicationPlus.getInstance();
        ApplicationPlus.getInstance().getWifiPlusSdk().setLocalPassportSize(5);
        // Sizes are in bytes: 2 * 1024 * 1024 is 2 MB per passport, and A plus B make 4 MB, under
        // the limit of 5.
        File a = recordPassport(app, "A", "a.pass", 2 * 1024L * 1024L);
        File b = recordPassport(app, "B", "b.pass", 2 * 1024L * 1024L);
        // Makes A more recent than B, so B becomes the eviction choice.
        PassStore.getInstance(app).markUsed("a.pass");
        // C would bring the total to 6 MB; dropping B brings it back to 4 MB.
        File c = recordPassport(app, "C", "c.pass", 2 * 1024L * 1024L);
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertTrue(DataHelper.getInstance(app).getPassInfos("B", false).isEmpty());
        assertEquals(1, DataHelper.getInstance(app).getPassInfos("A", false).size());
    }
}
