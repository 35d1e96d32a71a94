/*
 * Sets up a fake SIM and four Wi-Fi scan results with distinct SSIDs in Robolectric, then drives
 * the app screen by screen. Each step waits for the activity that the current screen starts, then
 * builds that activity from the recorded intent. The first run goes from the launcher into the
 * guide page and taps its finish control through the page's script interface. The second run saves
 * the returning-user preferences, hands MainActivity a service binder, and waits until the network
 * list shows all four scans. The await helper is shared by every step: it sleeps and drains the
 * main looper until a condition holds or 10 s pass.
 */
package com.cyrevo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrevo.stub.StubServer;
import com.cyrevo.wifiplus.GuideActivity;
import com.cyrevo.wifiplus.MainService;
import com.cyrevo.wifiplus.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in Robolectric with the stub server, a SIM and Wi-Fi
 * scan results, follows a first-run user from the launcher through the guide, then a returning
 * user to the main screen, and prints each screen's texts and writes its PNG to target/screens/.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
    /**
     * The same value is given to the fake SIM and saved as "IMSI" for the returning user, so the
     * two agree.
     */
    private static final String IMSI = "460001234567890";

    private Application mApp;

    @Test
    public void start() throws Exception {
        // The stub server starts before any activity, so the app's requests during both runs go to
        // it.
        StubServer stub = StubServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // These permissions are granted up front so the app's runtime permission checks pass
        // without dialogs.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId(IMSI);
        shadowOf(telephony).setDeviceId("860000000000001");
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> scans = new ArrayList<>();
        scans.add(scan("CMCC-WEB", "00:11:22:33:44:01", "[ESS]", -50));
        scans.add(scan("ChinaNet", "00:11:22:33:44:02", "[ESS]", -65));
        scans.add(scan("Home-5G", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -58));
        scans.add(scan("Cafe", "00:11:22:33:44:04", "[WPA-PSK-TKIP][ESS]", -80));
        // The four SSIDs are all different, so each becomes its own Wifi, which is why the list is
        // expected to hold scans.size() rows.
        shadowOf(wifi).setScanResults(scans);

        System.out.println("== first run ==");
        // setup() takes the activity through create, start and resume, as a launcher start would.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        show(welcome);
        Intent next = awaitNext(welcome);
        Activity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        show(guide);
        // the user taps the guide's finish control, whose onclick calls JavaInterface.finishView()
        WebView page = (WebView) guide.getWindow().getDecorView().findViewById(com.cyrevo.wifiplus.R.id.wv_new_gace);
        // The guide's script object is fetched from the WebView shadow and finishView is called
        // reflectively, so the test needs no compile-time reference to that object's class.
        Object bridge = shadowOf(page).getJavascriptInterface("JavaInterface");
        Method finishView = bridge.getClass().getMethod("finishView");
        finishView.setAccessible(true);
        finishView.invoke(bridge);
        show(open(awaitNext(guide)));

        System.out.println("== returning user ==");
        // apply() writes asynchronously but updates the in-memory preferences at once, so the next
        // WelcomeActivity already reads these values.
        mApp.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("is_need_guide", false)
                .putBoolean("is_need_HLR", false).putString("IMSI", IMSI).apply();
        // MainActivity binds MainService: the system would create it and hand over its binder
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // With this mapping, a bindService call for MainService connects to the binder of the
        // service instance built above.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MainService.class),
                service.onBind(new Intent(mApp, MainService.class)));
        welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        Activity main = open(awaitNext(welcome));
        final ListView list = (ListView) main.findViewById(com.cyrevo.wifiplus.R.id.ap_list);
        // The wait ends once the adapter exists and holds four rows, one per scan result.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == scans.size());
        show(main);
        stub.stop();
    }

    private static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = bssid;
        scan.capabilities = capabilities;
        scan.level = level;
        scan.frequency = 2437;
        return scan;
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each sleep, so the loop can end at once. After 10000 ms
        // it returns quietly, and a condition that is still false is only caught by later steps.
        for (long deadline = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
            // Sleeping gives background threads time to work, and idle() then runs whatever they
            // posted to the main looper.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Waits (the splash takes 1.5 s) for the screen the activity opens next. */
    private Intent awaitNext(final Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // get removes the intent that peek only looked at, so a later awaitNext on the same
        // activity waits for a new start.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Activity open(Intent intent) throws Exception {
        // The activity class is taken from the intent's component, so any screen the app chooses
        // can be built.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Prints the activity's visible texts and writes target/screens/<name>.png */
    private void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // a first draw starts the layout animations; a direct draw does not move their clock, so end them
        shadowOf(getMainLooper()).idle();
        // This throwaway draw only starts the animations; the bitmap is discarded.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        endAnimations(decor);
        String name = activity.getClass().getSimpleName();
        System.out.println("[" + activity.getClass().getName() + "]");
        printTexts(decor);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The second draw comes after the animations are cleared, so the PNG shows the final
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  -> target/screens/" + name + ".png");
    }

    private void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void printTexts(View view) throws Exception {
        // Hidden views and their whole subtrees are skipped, so only visible text is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses, for example "(hint)", so inputs still
            // show up in the output.
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  (" + text.getHint() + ")");
            }
        } else if (view instanceof WebView) {
            // a WebView draws nothing here: print the texts of the page it loaded
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  web page " + url + ":");
            String html = new Scanner(mApp.getAssets().open(url.replace("file:///android_asset/", "")), "UTF-8")
                    .useDelimiter("\\A").next();
            // Style, script and title blocks are removed first (the \1 backreference matches the
            // closing tag), then every other tag becomes a line break: "<p>Hi</p>" turns into
            // "\nHi\n" and prints as "Hi".
            for (String line : html.replaceAll("(?s)<(style|script|title)>.*?</\\1>", "").replaceAll("<[^>]+>", "\n").split("\n")) {
                if (line.trim().length() > 0) {
                    System.out.println("    " + line.trim());
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
