/*
 * Remembers, per SSID, whether the password server knows that network and when it was last asked,
 * in two maps loaded by init from two preferences files. loadWifis asks the server only about
 * SSIDs whose last query is older than the interval, updates the maps and persists them through
 * saveWifis, while matchesWifi and checkAvailable read the in-memory set without network access.
 * fetchPassport writes downloaded scripts to files and registers them with DataHelper and
 * PassStore. Both maps are guarded by this object's lock, and init must run first because it sets
 * the context and preferences.
 */
package com.cyrevo.wibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrevo.cyrevo.CyrevoWifiWorker;
import com.cyrevo.data.DataHelper;
import com.cyrevo.data.PassInfo;
import com.cyrevo.data.Wifi;
import com.cyrevo.pass.PassStore;
import com.cyrevo.util.DebugLog;
import com.cyrevo.wifiplussdk.PassportObserver;
import com.cyrevo.wifiplussdk.SdkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 服务器WifiWorker：向密码服务器（WorkerConfig.serverUrl）询问它知道哪些WIFI，
 * 并把这些WIFI的密码下载到本地。每个SSID记录一次询问时间，间隔内不再重复询问。
 */
public class WifiWorker implements com.cyrevo.wifiplussdk.WifiWorker {

    /** 同一SSID再次向服务器询问的间隔 */
    private static final long REFRESH_INTERVAL = 60 * 60 * 1000L;

    private static final int FETCH_ADDED = 200;
    private static final int FETCH_EXIST = 201;
    private static final int FETCH_FAILED = 202;

    /**
     * Set by the constructor, so it is the most recently created instance, and null until one
     * exists.
     */
    private static WifiWorker mInstance;

    private Context mContext;
    private String mAppId;
    private String mAppKey;
    private boolean mIsDebug;

    /** 记录服务器知道的SSID */
    private SharedPreferences mKnownPreferences;
    /** 记录每个SSID的询问时间 */
    private SharedPreferences mRefreshPreferences;
    /**
     * In-memory copy of wibo_known; its keys are the known SSIDs and the values are ignored.
     */
    private Set<String> mKnownSsids = new HashSet<>();
    private Map<String, Long> mRefreshTime = new HashMap<>();

    public WifiWorker() {
        mInstance = this;
    }

    /**
     * @return 最近创建的服务器WifiWorker
     */
    public static WifiWorker getInstance() {
        return mInstance;
    }

    /**
     * @param initArgs appId, appKey, 是否调试("true"/"false")；只读取本地记录，不联网
     */
    @Override
    public int init(Context context, String... initArgs) {
        mContext = context.getApplicationContext();
        // initArgs needs at least three entries; anything but true, in any case, in the third
        // turns debug off.
        mAppId = initArgs[0];
        mAppKey = initArgs[1];
        mIsDebug = Boolean.parseBoolean(initArgs[2]);
        mKnownPreferences = mContext.getSharedPreferences("wibo_known", Context.MODE_PRIVATE);
        mRefreshPreferences = mContext.getSharedPreferences("wibo_refresh", Context.MODE_PRIVATE);
        synchronized (this) {
            mKnownSsids.addAll(mKnownPreferences.getAll().keySet());
            for (Map.Entry<String, ?> entry : mRefreshPreferences.getAll().entrySet()) {
                mRefreshTime.put(entry.getKey(), (Long) entry.getValue());
            }
        }
        return 0;
    }

    /**
     * 向服务器询问这些WIFI中超过询问间隔的SSID，并存储结果
     *
     * @return 服务器已应答（或无需询问）
     */
    @Override
    public boolean loadWifis(Set<Wifi> wifis) {
        long now = System.currentTimeMillis();
        JSONArray ssids = new JSONArray();
        synchronized (this) {
            for (Wifi wifi : wifis) {
                Long time = mRefreshTime.get(wifi.getSsid());
                // With the one-hour interval, an SSID asked 30 minutes ago is skipped and one
                // asked 61 minutes ago is asked again; never-asked SSIDs are always included.
                if (time == null || now - time > REFRESH_INTERVAL) {
                    ssids.put(wifi.getSsid());
                }
            }
        }
        // Nothing is stale, so the server is not contacted and nothing is written.
        if (ssids.length() == 0) {
            return true;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("app_id", mAppId);
            request.put("app_key", mAppKey);
            request.put("ssids", ssids);
            // Called outside the lock, so matchesWifi is not blocked during the request.
            String answer = request(WorkerConfig.serverUrl + "wifis", request.toString());
            if (answer == null) {
                // On failure no refresh time changes, so the same SSIDs are asked again on the
                // next call.
                return false;
            }
            // The answer must hold a wifis array of SSID strings; a missing key or wrong type
            // throws JSONException and returns false.
            JSONArray known = new JSONObject(answer).getJSONArray("wifis");
            Set<String> knownSet = new HashSet<>();
            for (int i = 0; i < known.length(); i++) {
                knownSet.add(known.getString(i));
            }
            synchronized (this) {
                for (int i = 0; i < ssids.length(); i++) {
                    String ssid = ssids.getString(i);
                    mRefreshTime.put(ssid, now);
                    // Only asked SSIDs are updated: listed ones become known and the rest are
                    // dropped, so an SSID the server no longer lists stops matching.
                    if (knownSet.contains(ssid)) {
                        mKnownSsids.add(ssid);
                    } else {
                        mKnownSsids.remove(ssid);
                    }
                }
            }
        } catch (JSONException e) {
            DebugLog.error("wibo wifis answer err:" + e);
            return false;
        }
        // Persists every wifi in the set, including those skipped as fresh, from the in-memory
        // state.
        return saveWifis(wifis);
    }

    /**
     * 存储这些WIFI的询问时间及服务器是否知道它们
     */
    @Override
    public synchronized boolean saveWifis(Set<Wifi> wifis) {
        SharedPreferences.Editor known = mKnownPreferences.edit();
        SharedPreferences.Editor refresh = mRefreshPreferences.edit();
        for (Wifi wifi : wifis) {
            String ssid = wifi.getSsid();
            if (mKnownSsids.contains(ssid)) {
                known.putBoolean(ssid, true);
            } else {
                // Unknown SSIDs are removed rather than stored as false, because init treats any
                // key as known.
                known.remove(ssid);
            }
            if (mRefreshTime.containsKey(ssid)) {
                refresh.putLong(ssid, mRefreshTime.get(ssid));
            }
        }
        known.apply();
        refresh.apply();
        return true;
    }

    @Override
    public int getUpdateResult() {
        return 1000;
    }

    /**
     * 服务器知道此SSID即为关注的WIFI（只看本地记录，不联网）
     */
    @Override
    public synchronized boolean matchesWifi(String wifiSsid, String wifiMac) {
        return mKnownSsids.contains(wifiSsid);
    }

    /**
     * 服务器知道的WIFI都可以下载密码
     */
    @Override
    public boolean checkAvailable(String ssid, String mac) {
        return matchesWifi(ssid, mac);
    }

    /**
     * 从服务器下载此WIFI的密码到SdkConfig.baseDir/wibo
     *
     * @return 200 下载了密码，201 密码已在本地，202 下载失败
     */
    @Override
    public int fetchPassport(String ssid, String mac) {
        // Skips the download when pass information for this SSID is already stored.
        if (!DataHelper.getInstance(mContext).getPassInfos(ssid, true).isEmpty()) {
            return FETCH_EXIST;
        }
        try {
            // A null mac is sent as an empty value and every parameter is URL-encoded as UTF-8;
            // the null body makes request a GET.
            String answer = request(WorkerConfig.serverUrl + "passport?app_id="
                    + URLEncoder.encode(mAppId, "UTF-8") + "&ssid=" + URLEncoder.encode(ssid, "UTF-8")
                    + "&mac=" + URLEncoder.encode(mac == null ? "" : mac, "UTF-8"), null);
            if (answer == null) {
                return FETCH_FAILED;
            }
            JSONArray passports = new JSONObject(answer).getJSONArray("passports");
            if (passports.length() == 0) {
                // An empty list counts as a failure, not as an added passport.
                return FETCH_FAILED;
            }
            File dir = new File(SdkConfig.baseDir, "wibo");
            dir.mkdirs();
            PassStore passStore = PassStore.getInstance(mContext);
            for (int i = 0; i < passports.length(); i++) {
                JSONObject passport = passports.getJSONObject(i);
                // getName keeps only the last path element of the id, so each script lands
                // directly in the wibo folder, overwriting a file of the same name.
                String id = new File(passport.getString("id")).getName();
                File file = new File(dir, id);
                OutputStream out = new FileOutputStream(file);
                out.write(passport.getString("script").getBytes("UTF-8"));
                out.close();
                PassInfo info = new PassInfo();
                info.setPassId(id);
                info.setPath(file.getAbsolutePath());
                info.setFromServer(true);
                // An exception partway leaves the passports already written and saved, yet
                // FETCH_FAILED is returned.
                DataHelper.getInstance(mContext).save(info, ssid, mac);
                passStore.put(id, file.length() + 100);
            }
            passStore.flush();
            return FETCH_ADDED;
        } catch (IOException | JSONException e) {
            DebugLog.error("wibo fetch passport err:" + e);
            return FETCH_FAILED;
        }
    }

    /**
     * 打开ExecutorActivity运行此WIFI下载的密码（没有时先下载），结果由WifiPlusSdk的运行监听器接收
     *
     * @param runArgs ssid, mac, password, phone, forceRun
     */
    @Override
    public void runPassport(PassportObserver runObserver, String... runArgs) {
        // Only runArgs[0] (SSID) and runArgs[1] (mac) are read here, and the fetch result is not
        // checked.
        if (DataHelper.getInstance(mContext).getPassInfos(runArgs[0], true).isEmpty()) {
            fetchPassport(runArgs[0], runArgs[1]);
        }
        // Queried again so passports just downloaded are included; if the fetch failed the list
        // may be empty.
        CyrevoWifiWorker.startExecutor(mContext, DataHelper.getInstance(mContext).getPassInfos(runArgs[0], true), runObserver);
    }

    /**
     * 删除此SSID的询问时间，下次检测时重新向服务器询问
     */
    public synchronized void clearRefreshTime(String ssid) {
        // Clears the time in memory and in the file, so the next loadWifis call includes this
        // SSID.
        mRefreshTime.remove(ssid);
        mRefreshPreferences.edit().remove(ssid).apply();
    }

    /**
     * @param body 不为null时以POST发送的JSON
     * @return 成功时的应答内容，失败时为null
     */
    private String request(String url, String body) {
        if (mIsDebug) {
            DebugLog.debug("wibo request:" + url);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                // With output enabled HttpURLConnection sends a POST; without a body the request
                // stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any final code other than 200, including other 2xx codes, yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.warn("wibo answer code:" + connection.getResponseCode());
                connection.disconnect();
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
            }
            in.close();
            connection.disconnect();
            return data.toString("UTF-8");
        } catch (IOException e) {
            DebugLog.warn("wibo request err:" + e);
            return null;
        }
    }
}
