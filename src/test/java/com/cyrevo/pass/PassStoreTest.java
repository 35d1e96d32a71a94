package com.cyrevo.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.wifiplus.ApplicationPlus;
import com.cyrevo.wifiplussdk.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PassStoreTest {

    /** setLocalPassportSize (MB) bounds the local passports; the least recently used one goes first */
    @Test
    public void storeKeepsUnderLocalPassportSize() throws Exception {
        Context app = ApplicationPlus.getInstance();
        ApplicationPlus.getInstance().getWifiPlusSdk().setLocalPassportSize(5);
        File a = record(app, "A", "a.pass", 2);
        File b = record(app, "B", "b.pass", 2);
        PassStore.getInstance(app).markUsed((Object) "a.pass");
        File c = record(app, "C", "c.pass", 2);
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertTrue(DataHelper.getInstance(app).getPassInfos("B", false).isEmpty());
        assertEquals(1, DataHelper.getInstance(app).getPassInfos("A", false).size());
    }

    /** As RecordActivity saves a passport: file, DB row, then the store (size given in MB here) */
    private static File record(Context app, String ssid, String name, int megabytes) throws Exception {
        File file = new File(SdkConfig.baseDir, name);
        FileWriter writer = new FileWriter(file);
        writer.write("0\t\thttp://portal.wifi.example/\n");
        writer.close();
        PassInfo info = new PassInfo();
        info.setPassId(name);
        info.setPath(file.getAbsolutePath());
        DataHelper.getInstance(app).save(info, ssid, "02:00:00:00:00:10");
        PassStore store = PassStore.getInstance(app);
        store.select(name);
        store.put(name, megabytes * 1024L * 1024L);
        store.flush();
        return file;
    }
}
