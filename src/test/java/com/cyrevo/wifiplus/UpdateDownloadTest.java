package com.cyrevo.wifiplus;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cyrevo.stub.FeedbackDownloadEndpoints;
import com.cyrevo.stub.PortalUpdateEndpoints;
import com.cyrevo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at MainActivity start (a newer version shows the update dialog) and the download prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {

    @Test
    public void updateDialogAndDownload() throws Exception {
        StubServer stub = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PortalUpdateEndpoints.publishVersion(6, "3.1.0", "http://update.service.example/wifiplus.apk");
            byte[] apk = "PK\u0003\u0004 wifiplus 3.1.0".getBytes("UTF-8");
            FeedbackDownloadEndpoints.putFile("wifiplus.apk", apk);
            MainService service = Robolectric.buildService(MainService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MainService.class), service.onBind(null));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();

            AutoLoginTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(update).getMessage().toString().contains("3.1.0"));
            update.dismiss();

            // the download prompt: confirm fetches the file and opens it for install; app and service close
            // first asked while the app is in the background, it shows when asked again in front
            controller.pause().stop();
            main.showDisplayDialog("api.service.example:3000/download/wifiplus.apk");
            controller.start().resume();
            main.showDisplayDialog("api.service.example:3000/download/wifiplus.apk");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.choose_yes).performClick();
            assertTrue(main.isFinishing());
            assertTrue(shadowOf(service).isStoppedBySelf());
            Intent[] install = new Intent[1];
            AutoLoginTest.await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
                    && Intent.ACTION_VIEW.equals(install[0].getAction()));
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertTrue((install[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
        } finally {
            stub.stop();
        }
    }
}
