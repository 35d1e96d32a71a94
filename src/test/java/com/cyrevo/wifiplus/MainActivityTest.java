/*
 * Drives MainActivity against a Robolectric Wi-Fi setup: four scanned networks (Home, Cafe, Shop,
 * Work), saved configurations for Home and Work, and a connection to Work. It also builds a
 * MainService instance, binds it through the shadow application and starts a StubServer. setUp
 * resets the app singletons before anything calls getInstance, so they use this test's
 * application. start() opens the activity and waits for all four rows. The helpers read WifiStatus
 * rows by SSID, click rows and dialog text, advance the main looper and send broadcasts. Each test
 * covers one area of the screen.
 */
package com.cyrevo.wifiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.info.PassDBInfo;
import com.cyrevo.info.WifiStatus;
import com.cyrevo.stub.StubServer;
import com.cyrevo.ui.CustomProgressBar;
import com.cyrevo.ui.ThemeManager;
import com.cyrevo.util.NetworkChecker;
import com.cyrevo.util.WifiHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main screen, run from MainActivity on networks put on the shadows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Capabilities for the secured networks; Cafe gets "[ESS]" alone and shows the open tip.
     */
    private static final String WPA = "[WPA2-PSK-CCMP][ESS]";
    private Application app;
    private WifiManager wm;
    private ShadowWifiManager wifi;
    private MainService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // singletons keep the previous test's application
        ReflectionHelpers.setStaticField(WifiHandler.class, "mWifiHandler", null);
        ReflectionHelpers.setStaticField(NetworkChecker.class, "mNetworkChecker", null);
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "mDataBaseHelper", null);
        ReflectionHelpers.setStaticField(ThemeManager.class, "mThemeManager", null);
        // Kept so tearDown can stop the server that setUp starts for every test.
        stub = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wm);
        wm.setWifiEnabled(true);
        // Signal levels decide order only inside a group: Work, at -70, still comes first because
        // it is the connected network.
        wifi.setScanResults(new ArrayList<>(Arrays.asList(scan("Home", WPA, -60), scan("Cafe", "[ESS]", -45),
                scan("Shop", WPA, -40), scan("Work", WPA, -70))));
        WifiHandler handler = WifiHandler.getInstance(app);
        wm.addNetwork(handler.createWifiInfo("Home", "homepass", 3));
        wm.addNetwork(handler.createWifiInfo("Work", "workpass", 3));
        connectedTo("Work");
        service = Robolectric.buildService(MainService.class).create().get();
        // The activity's bind to MainService gets this instance's binder, so the activity and the
        // test share one service; loginRecordRefreshesThePassPage relies on this when it calls
        // onStartCommand directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Every result has the same BSSID, so the tests tell rows apart only by SSID.
     */
    private static ScanResult scan(String ssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "02:00:00:00:00:01";
        r.capabilities = caps;
        r.level = level;
        return r;
    }

    /**
     * Sets both views of the connection: the WifiManager's current SSID and a connected Wi-Fi
     * NetworkInfo in ConnectivityManager. The connect test calls it again to move the connection
     * before it broadcasts the change.
     */
    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        wifi.setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits for one row per scanned SSID, so later order() lookups see the full list.
        AutoLoginTest.await(() -> order().size() == 4);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.ap_list);
    }

    /**
     * Returns SSIDs in adapter order. When no adapter is set yet it returns an empty list rather
     * than throwing, so await conditions can be checked before the list exists.
     */
    private List<String> order() {
        List<String> ssids = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ssids.add(((WifiStatus) adapter.getItem(i)).getSsid());
        }
        return ssids;
    }

    private View row(String ssid) {
        // Builds a fresh row view for the SSID's current position. The SSID must be listed,
        // because indexOf would otherwise pass -1 to getView.
        return list().getAdapter().getView(order().indexOf(ssid), null, list());
    }

    private String tip(String ssid) {
        return text(row(ssid), R.id.tip);
    }

    private void tap(String ssid) {
        int pos = order().indexOf(ssid);
        // Uses the position as the id and passes no view, then idleFor(300) runs the main-looper
        // tasks that fall due within 300 ms of virtual time.
        list().performItemClick(null, pos, pos);
        idleFor(300);
    }

    /** Clicks the view showing this text under root. */
    private static boolean click(View root, String text) {
        // Depth-first search that clicks the first matching TextView and returns its performClick
        // result. False means no view shows the text, which the long-press test uses to show that
        // a menu entry is absent.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object view, int id) {
        // Accepts either a Dialog or a View, since both offer findViewById. The found view must be
        // a TextView.
        View v = view instanceof Dialog ? ((Dialog) view).findViewById(id) : ((View) view).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private String str(int id, Object... args) {
        return activity.getString(id, args);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock and runs the tasks due by then, so waits such as the
        // 15000 ms before the fail_to_try toast take no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void longPress(String ssid) {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, order().indexOf(ssid), 0);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void networkState(NetworkInfo.DetailedState state) {
        // isConnected is true only for CONNECTED; for example, OBTAINING_IPADDR sends a
        // NetworkInfo that is not connected.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED)));
    }

    private WifiConfiguration saved(String ssid) {
        List<WifiConfiguration> configs = WifiHandler.getInstance(app).getExitWifiConfiguration(ssid);
        // Returns the first saved configuration for the SSID, or null when WifiHandler returns
        // none; the forget check depends on that null.
        return configs == null ? null : configs.get(0);
    }

    @Test
    public void scanResultsAndSavedConfigurationsBecomeSortedRows() throws Exception {
        start();
        // connected first, then saved networks, open new, encrypted new; by signal inside each group
        assertEquals(Arrays.asList("Work", "Home", "Cafe", "Shop"), order());
        assertEquals(str(R.string.on_connected), tip("Work"));
        assertEquals(str(R.string.encrypt), tip("Home"));
        assertEquals(str(R.string.open), tip("Cafe"));
        // Home has no pass record, so its star stays hidden; compare Cafe after it is liked in
        // passPageCountsLoginsAndLikesReorderTheList.
        assertEquals(View.INVISIBLE, row("Home").findViewById(R.id.iv_star).getVisibility());
    }

    @Test
    public void encryptedNewNetworkAsksPasswordThenConnectsAndRowFollows() throws Exception {
        start();
        // Home is already saved, so the tap enables its stored configuration without a password
        // dialog, and the wifi_tip toast marks the attempt.
        tap("Home");
        AutoLoginTest.await(() -> str(R.string.wifi_tip).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved("Home").networkId, (int) wifi.getLastEnabledNetwork().first);

        tap("Shop");
        // Shop is secured and not saved, so this tap opens the password dialog instead.
        AutoLoginTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView edit = (TextView) dialog.findViewById(R.id.input_edit);
        // Seven characters leave the confirm button disabled and eight enable it, which matches
        // the WPA minimum passphrase length.
        edit.setText("1234567");
        assertFalse(dialog.findViewById(R.id.choose_yes).isEnabled());
        edit.setText("12345678");
        dialog.findViewById(R.id.choose_yes).performClick();
        // The passphrase is stored in double quotes, the form WifiConfiguration uses for a
        // passphrase.
        assertEquals("\"12345678\"", saved("Shop").preSharedKey);
        assertEquals(saved("Shop").networkId, (int) wifi.getLastEnabledNetwork().first);

        connectedTo("Shop");
        // With the shadow connection switched to Shop, the ASSOCIATING broadcast moves Shop to the
        // top with the start_connect tip.
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.ASSOCIATING));
        AutoLoginTest.await(() -> order().get(0).equals("Shop"));
        assertEquals(str(R.string.start_connect), tip("Shop"));
        // After 15000 ms of virtual time with no further state change, the fail_to_try toast
        // appears.
        idleFor(15000);
        assertEquals(str(R.string.fail_to_try), ShadowToast.getTextOfLatestToast());
        // Each NETWORK_STATE_CHANGED broadcast changes the row's tip, first to obtaining IP and
        // then to the connected state.
        networkState(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        assertEquals(str(R.string.on_obtaining_ip), tip("Shop"));
        networkState(NetworkInfo.DetailedState.CONNECTED);
        // the stub portal answers the probe with its login page: connected without internet
        AutoLoginTest.await(() -> str(R.string.on_connected_no_net).equals(tip("Shop")));
        assertEquals(4, ((CustomProgressBar) row("Shop").findViewById(R.id.progress)).getState());
    }

    @Test
    public void longPressForgetsOrReconfiguresTheNetwork() throws Exception {
        start();
        // Work is the connected network. Its menu offers change_config, whose password dialog uses
        // et_input_edit and tv_choose_yes rather than the connect dialog's ids.
        longPress("Work");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(click(dialog.getWindow().getDecorView(), str(R.string.change_config)));
        Dialog pwd = ShadowDialog.getLatestDialog();
        ((TextView) pwd.findViewById(R.id.et_input_edit)).setText("newpass1");
        pwd.findViewById(R.id.tv_choose_yes).performClick();
        assertEquals("\"newpass1\"", saved("Work").preSharedKey);

        longPress("Home");
        dialog = ShadowDialog.getLatestDialog();
        // Home is saved but not connected, so its menu has no disconnect entry and click returns
        // false; the forget entry removes the saved configuration.
        assertFalse(click(dialog.getWindow().getDecorView(), str(R.string.disconnect_net)));
        assertTrue(click(dialog.getWindow().getDecorView(), str(R.string.forget_net)));
        assertNull(saved("Home"));
    }

    @Test
    public void tapOnConnectedNetworkShowsItsInfo() throws Exception {
        start();
        tap("Work");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Work", text(dialog, R.id.tv_dialog_title_wifi_name));
        // the shadow WifiManager rates every signal full
        assertEquals(str(R.string.wifi_level_stronger), text(dialog, R.id.infordialog_xinhao_value));
        assertEquals("WPA2 PSK", text(dialog, R.id.infordialog_anquan_value));
    }

    @Test
    public void lampTurnsWifiOffAndFollowsWifiTurnedOnElsewhere() throws Exception {
        start();
        View light = activity.findViewById(R.id.light);
        // The lamp click turns Wi-Fi off, and 2000 ms of idling lets posted work hide the list and
        // switch the lamp drawable.
        light.performClick();
        idleFor(2000);
        assertFalse(wm.isWifiEnabled());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(R.drawable.light_off_top, shadowOf(light.getBackground()).getCreatedFromResId());

        // Wi-Fi is turned on outside the activity; the WIFI_STATE_CHANGED broadcast is how the
        // lamp comes to show it on again.
        wm.setWifiEnabled(true);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idleFor(2000);
        assertEquals(R.drawable.light_on_top, shadowOf(light.getBackground()).getCreatedFromResId());
    }

    @Test
    public void logoRescansAndRefreshesTheList() throws Exception {
        start();
        // Copies the current results so Library can be added without changing the list the shadow
        // already holds.
        List<ScanResult> results = new ArrayList<>(wm.getScanResults());
        results.add(scan("Library", "[ESS]", -30));
        wifi.setScanResults(results);
        activity.findViewById(R.id.logo).performClick();
        // The wifi_scanning toast shows the logo started a rescan, and the new row appears once
        // the activity reads the updated results.
        assertEquals(str(R.string.wifi_scanning), ShadowToast.getTextOfLatestToast());
        AutoLoginTest.await(() -> order().contains("Library"));
    }

    private ListView passList() {
        return (ListView) activity.findViewById(R.id.lv_pass);
    }

    private ListAdapter passAdapter() {
        // The pass list has header views, so its adapter is a HeaderViewListAdapter; the wrapped
        // adapter is read so that counts and positions leave the headers out.
        return ((HeaderViewListAdapter) passList().getAdapter()).getWrappedAdapter();
    }

    @Test
    public void passPageCountsLoginsAndLikesReorderTheList() throws Exception {
        // Three records, two for Cafe and one for Home, become two pass rows, with Cafe first and
        // a login count of 2.
        for (String ssid : new String[]{"Cafe", "Cafe", "Home"}) {
            PassDBInfo info = new PassDBInfo();
            info.setSsid(ssid);
            info.setTime(System.currentTimeMillis());
            DataBaseHelper.getInstance(app).savePassInfo(info);
        }
        start();
        AutoLoginTest.await(() -> passList().getAdapter() != null && passAdapter().getCount() == 2);
        View cafe = passAdapter().getView(0, null, passList());
        assertEquals("连接2次", text(cafe, R.id.tv_connect_time));
        cafe.findViewById(R.id.iv_like).performClick();
        assertTrue(DataBaseHelper.getInstance(app).getIsLike("Cafe"));

        // Pausing and resuming rebuilds the main list: the liked Cafe moves ahead of Home, just
        // after the connected Work, and shows its star.
        controller.pause().resume();
        AutoLoginTest.await(() -> order().equals(Arrays.asList("Work", "Cafe", "Home", "Shop")));
        assertEquals(View.VISIBLE, row("Cafe").findViewById(R.id.iv_star).getVisibility());

        // Here the unwrapped adapter is used, so position 0 is the first header; its tv_know
        // control sets isShowTip to false.
        passList().getAdapter().getView(0, null, passList()).findViewById(R.id.tv_know).performClick();
        assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isShowTip", true));
    }

    @Test
    public void menuItemsOpenTheirScreensAfterTheReveal() throws Exception {
        start();
        // Entries are paired by index with the screen each one must start.
        int[] ids = {R.id.tv_setting, R.id.tv_feedback, R.id.tv_novice};
        Class<?>[] screens = {SettingActivity.class, FeedbackActivity.class, GuideActivity.class};
        for (int i = 0; i < ids.length; i++) {
            while (shadowOf(activity).getNextStartedActivity() != null) ;
            activity.findViewById(R.id.setting).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(ids[i]).performClick();
            // The reveal background is shown at once, and the screen start is checked only after
            // 300 ms of idling.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.main_vRevealBackground).getVisibility());
            idleFor(300);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Leaves the activity resumed before the next entry is tried.
            controller.pause().resume();
        }
    }

    @Test
    public void shareOpensTheChooserWithTextAndUrl() throws Exception {
        start();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // ACTION_CHOOSER carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.share_text) + str(R.string.share_text_url), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void titleTapsChangeThemeAndTheTwentiethCopiesTheId() throws Exception {
        start();
        Set<Integer> colors = new HashSet<>();
        // 21 taps cover every toast band, each toast formatted with the tap index: i 0-4 gives
        // fun1, 5-9 fun5, 10-19 fun10, and i = 20 gives fun20.
        for (int i = 0; i < 21; i++) {
            activity.findViewById(R.id.title).performClick();
            colors.add(((ColorDrawable) activity.findViewById(R.id.main_view).getBackground()).getColor());
            assertEquals(str(i < 5 ? R.string.fun1 : i < 10 ? R.string.fun5 : i < 20 ? R.string.fun10 : R.string.fun20, i),
                    ShadowToast.getTextOfLatestToast());
        }
        // More than one background color was seen, so the taps changed the theme, and the final
        // color matches ThemeManager's main color.
        assertTrue(colors.size() > 1);
        assertEquals(ThemeManager.getIntence(app).getMainColor(), ((ColorDrawable) activity.findViewById(R.id.main_view).getBackground()).getColor());
        // After the last tap (i = 20), the id is on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sample_wechat_id", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void loginRecordRefreshesThePassPage() throws Exception {
        start();
        AutoLoginTest.await(() -> passList().getAdapter() != null);
        // No login records exist yet, so the pass list starts empty.
        assertEquals(0, passAdapter().getCount());
        // Sends the record_end intent with startId 1 straight to the bound service; the Cafe
        // record then reaches the activity's pass page.
        service.onStartCommand(new Intent("com.cyrevo.wifi_plus_sdk.record_end").putExtra("SSID", "Cafe"), 0, 1);
        AutoLoginTest.await(() -> passAdapter().getCount() == 1);
        View cafe = passAdapter().getView(0, null, passList());
        assertEquals("连接1次", text(cafe, R.id.tv_connect_time));
    }
}
