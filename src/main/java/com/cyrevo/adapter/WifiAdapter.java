/*
 * Backs a ListView of scanned Wi-Fi access points, drawing one row per SSID with a signal icon,
 * status text, a star and a progress bar for the network being connected. Entries pass through
 * sortAllWifi, which groups and orders them on a background task. It then swaps in, on the list's
 * thread, the SSID-to-entry map and the ordered SSID list that getCount, getItem and getView read.
 * Connection callbacks go through setFirst, which pins one SSID to the top with a tip string. A
 * new pin triggers a re-sort, while a changed tip alone only redraws, and getView uses the pin and
 * tip to pick each row's colour and progress state.
 */
package com.cyrevo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.info.WifiStatus;
import com.cyrevo.ui.CustomProgressBar;
import com.cyrevo.ui.ThemeManager;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.Logger;
import com.cyrevo.util.WifiHandler;
import com.cyrevo.wifiplus.ApplicationPlus;
import com.cyrevo.wifiplus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public class WifiAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Unsorted source entries, always replaced by a fresh copy rather than edited in place.
     */
    private List<WifiStatus> mAps;
    /**
     * SSIDs in display order; its size is the row count, and it stays empty until the first sort
     * is posted back.
     */
    private List<String> mOrders;

    private ListView mListView;

    public DataBaseHelper dataBaseHelper;

    /**
     * Four icons indexed by WifiManager.calculateSignalLevel(level, 4), which returns 0 to 3; the
     * second array holds the variants for secured networks.
     */
    private int[] mSignalBg;
    private int[] mLockSignalBg;

    /**
     * The caller's list is copied, so later edits to it are not seen. Whichever branch runs,
     * exactly one sort is started: setFirst sorts when it pins the connected SSID, otherwise
     * sortAllWifi is called directly.
     */
    public WifiAdapter(Context context, List<WifiStatus> aps, ListView listView, Set<String> cache) {
        mContext = context;
        mAps = new ArrayList<>();
        mAps.addAll(aps);

        mOrders = new ArrayList<String>();


        mListView = listView;
        dataBaseHelper = DataBaseHelper.getInstance(context);

        this.mSignalBg = new int[] { R.drawable.signal_1, R.drawable.signal_2, R.drawable.signal_3, R.drawable.signal_4 };
        this.mLockSignalBg = new int[] { R.drawable.u16, R.drawable.u36, R.drawable.u40, R.drawable.u38 };

        // 初始化状态
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isSort = false;
        // When Wi-Fi is already connected, its SSID is recorded as the one whose internet checks
        // may update the tip. The SSID is also pinned with the connected tip if CommonUtil accepts
        // it.
        if (mWifi.isConnected()) {

            String ssid = WifiHandler.getInstance(mContext).getCurrentSSID();
            mCheckNetworkSSID = ssid;
            if (CommonUtil.isSsidOk(ssid)) {

                isSort = setFirst(ssid, mContext.getString(R.string.on_connected));
            }

        }

        mTip = context.getResources().getDrawable(R.drawable.pass_tip);
        if (mTip != null) {
            // setCompoundDrawables draws a drawable only within bounds already set on it, so the
            // bounds are fixed once here at its natural size.
            mTip.setBounds(0, 0, mTip.getMinimumWidth(), mTip.getMinimumHeight());
        }

        if (!isSort) {

            sortAllWifi();
        }

        mIsLikeCache = cache;
    }

    @Override
    public int getCount() {
        return mOrders.size();
    }

    @Override
    public Object getItem(int position) {
        // Looks the entry up by SSID, so two positions holding the same SSID would return the same
        // entry.
        return mApMap.get(mOrders.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled. A new row is inflated once with its ViewHolder and touch listener,
        // and reused rows keep both.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.ap_list_item, mListView, false);
            convertView.setTag(new ViewHolder(convertView));
            setRippleColor(convertView);

        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        WifiStatus status = mApMap.get(mOrders.get(position));

        holder.mName.setText(status.getSsid());

        if (mIsLikeCache.contains(status.getSsid())) {
            holder.mStar.setVisibility(View.VISIBLE);
        } else {
            holder.mStar.setVisibility(View.INVISIBLE);
        }

        // Any capability string containing WPA or WEP counts as secured and gets the lock icons.
        // Above 1000 connections the tip shows the formatted count between two strings, for
        // example 1500 becomes has_connect + formatted 1500 + has_connect_end; otherwise it shows
        // encrypt or open.
        if (status.getCapabilities().contains("WPA") || status.getCapabilities().contains("WEP")) {

            holder.mSignal.setImageResource(mLockSignalBg[WifiManager.calculateSignalLevel(status.getMaxLevel(), 4)]);

            if (status.getConnectCount() > 1000) {
                String connectInfo = mContext.getString(R.string.has_connect) + CommonUtil.intFormat(status.getConnectCount()) + mContext.getString(R.string.has_connect_end);
                holder.mTip.setText(connectInfo);

            } else {
                holder.mTip.setText(R.string.encrypt);
            }
        } else {

            holder.mSignal.setImageResource(mSignalBg[WifiManager.calculateSignalLevel(status.getMaxLevel(), 4)]);

            if (status.getConnectCount() > 1000) {
                String connectInfo = mContext.getString(R.string.has_connect) + CommonUtil.intFormat(status.getConnectCount()) + mContext.getString(R.string.has_connect_end);
                holder.mTip.setText(connectInfo);

            } else {
                holder.mTip.setText(R.string.open);
            }
        }

        // Only the pinned row with a non-empty tip is overridden. Each known tip string picks a
        // progress mode and name colour. Any other tip, such as a failed download, changes only
        // the text and leaves the progress bar as the recycled view had it.
        if (status.getSsid().equals(mFirstSSID) && !TextUtils.isEmpty(mChangedTip)) {
            holder.mTip.setText(mChangedTip);

            if (mChangedTip.equals(mContext.getString(R.string.start_connect))) {

                showProgress(holder.mProgress, holder.mSignal, false, false, true);
                holder.mName.setTextColor(mContext.getResources().getColor(R.color.ssid_color));
            } else if (mChangedTip.equals(mContext.getString(R.string.on_obtaining_ip))) {
                showProgress(holder.mProgress, holder.mSignal, false, false);
                holder.mName.setTextColor(mContext.getResources().getColor(R.color.ssid_color));
            } else if (mChangedTip.equals(mContext.getString(R.string.try_on_authentication))) {

                showProgress(holder.mProgress, holder.mSignal, false, false);
                holder.mName.setTextColor(mContext.getResources().getColor(R.color.ssid_color));
            } else if (mChangedTip.equals(mContext.getString(R.string.on_connected))) {
                showProgress(holder.mProgress, holder.mSignal, false, false, true);
                holder.mName.setTextColor(mContext.getResources().getColor(R.color.ssid_color));
            } else if (mChangedTip.equals(mContext.getString(R.string.on_connected_net_ok))) {

                showProgress(holder.mProgress, holder.mSignal, true, false);
                holder.mName.setTextColor(ThemeManager.getIntence(mContext).getMainColor());

            } else if (mChangedTip.equals(mContext.getString(R.string.on_connected_no_net))) {
                showProgress(holder.mProgress, holder.mSignal, false, true);
                holder.mName.setTextColor(ThemeManager.getIntence(mContext).getMainColor());
            } else if (mChangedTip.equals(mContext.getString(R.string.on_start_download_pass))) {
                showProgress(holder.mProgress, holder.mSignal, false, false, true);

            }
        } else {
            // Every other row must be reset here, because a recycled view may still show another
            // row's progress bar and colour.
            hideProgress(holder.mProgress, holder.mSignal);
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.ssid_color));
        }

        if (status.isShortcutWifi()) {

            holder.mName.setCompoundDrawables(null, null, mTip, null);
        } else {
            holder.mName.setCompoundDrawables(null, null, null, null);
        }
        return convertView;
    }

    /**
     * The ripple colour is read from ThemeManager on every press, so a theme change applies
     * without re-inflating. The cast assumes the row's root view is a MaterialRippleLayout.
     * Returning false lets the ripple and click handling still receive the event.
     */
    private void setRippleColor(final View convertView) {
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int mainColor = ThemeManager.getIntence(mContext).getMainColor();
                    MaterialRippleLayout view = (MaterialRippleLayout) convertView;
                    view.setRippleColor(mainColor);

                }
                return false;
            }
        });
    }

    /**
     * A hidden bar is reset before it is shown, so it does not resume old progress, and the signal
     * icon is hidden while the bar is up. isEnd takes precedence over isNoNet. With neither flag
     * set, a bar in state 3 or 4 is reset so that a new attempt starts over. The background is set
     * to the theme colour on every call.
     */
    private void showProgress(CustomProgressBar progress, View signal, boolean isEnd, boolean isNoNet, boolean forceReset) {
        if (progress.getVisibility() == View.GONE) {
            progress.resetAllValue();
            progress.setVisibility(View.VISIBLE);
        }

        if (signal.getVisibility() == View.VISIBLE) {

            signal.setVisibility(View.GONE);
        }
        if (forceReset) {
            progress.resetAllValue();
        }

        if (isEnd) {
            progress.setWifiOk();
        } else if (isNoNet) {
            progress.setWifiNoNet();
        } else {

            if (progress.getState() == 3 || progress.getState() == 4) {
                progress.resetAllValue();
            }
        }
        progress.setBackgroundColor(ThemeManager.getIntence(mContext).getMainColor());
    }

    /**
     * Passes its second flag into the five-argument form's isNoNet position, with forceReset
     * false.
     */
    private void showProgress(CustomProgressBar progress, View signal, boolean isEnd, boolean hasNet) {
        showProgress(progress, signal, isEnd, hasNet, false);
    }

    /**
     * Reverses showProgress, bringing back the signal icon with the theme background.
     */
    private void hideProgress(View progress, View signal) {
        if (progress.getVisibility() == View.VISIBLE) {

            progress.setVisibility(View.GONE);
        }

        if (signal.getVisibility() == View.GONE) {

            signal.setVisibility(View.VISIBLE);
        }

        signal.setBackgroundColor(ThemeManager.getIntence(mContext).getMainColor());
    }

    /**
     * Each connection callback below pins an SSID with a tip through setFirst, which re-sorts only
     * when the pinned SSID changes.
     */
    public void onConnecting(String ssid) {
        Logger.i("onConnecting:" + ssid);
        setFirst(ssid, mContext.getString(R.string.start_connect));
    }

    public void onObtainingIp(String ssid) {
        Logger.i("onObtainingIp:" + ssid);
        setFirst(ssid, mContext.getString(R.string.on_obtaining_ip));

    }

    public void onConnected(String ssid) {
        Logger.i("onConnected:" + ssid);
        setFirst(ssid, mContext.getString(R.string.on_connected));
        // Recorded after setFirst, so later internet-check results apply only while this SSID is
        // still the pinned one.
        mCheckNetworkSSID = ssid;
    }

    public void onDisconnected(String ssid) {
        Logger.i("onDisconnected:" + ssid);
        // An empty SSID clears the pin. The next sort then pins nothing, and getView matches no
        // row unless an SSID is itself empty.
        setFirst("", mContext.getString(R.string.on_disconnected));

    }

    public void onFailed(String ssid) {
        Logger.i("onFailed:" + ssid);
        setFirst("", mContext.getString(R.string.try_on_failed));

    }

    public void onAuthentication(String ssid) {
        Logger.i("onAuthentication:" + ssid);
        setFirst(ssid, mContext.getString(R.string.try_on_authentication));
    }

    public void onPassAdd(String ssid) {

        setFirst(ssid, mContext.getString(R.string.on_download_pass));

    }

    public void onPassDownloadFail(String ssid) {

        setFirst(ssid, mContext.getString(R.string.on_download_pass_fail));
    }

    public void onPassDownloadStart(String ssid) {
        setFirst(ssid, mContext.getString(R.string.on_start_download_pass));

    }

    public void onNetworkUseful() {

        setNetworkState(mContext.getString(R.string.on_connected_net_ok));

    }

    public void onNetworkUseless() {

        setNetworkState(mContext.getString(R.string.on_connected_no_net));
    }

    /**
     * The tip changes only when the pinned SSID is the one last recorded as connected, so a result
     * for an earlier network cannot mark a newer pin. A redraw is still posted whenever any pin,
     * including an empty one, exists.
     */
    private void setNetworkState(String msg) {
        if (mFirstSSID != null) {
            if (mFirstSSID.equals(mCheckNetworkSSID)) {

                mChangedTip = msg;
            }
            mListView.post(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();

                }
            });
        }

    }

    private Future mSortFuture;
    private volatile int mSortId;

    /**
     * Synchronized so that the cancel, id increment and future assignment cannot interleave
     * between callers. Every call takes a new id, and the posted result is applied only if its id
     * is still the newest. For example, if calls one and two overlap, only call two's order
     * reaches the list.
     */
    public synchronized void sortAllWifi() {
        if (mSortFuture != null) {
            Logger.i("正在排序，取消上次排序");
            mSortFuture.cancel(true);
        }

        final int sortId = ++mSortId;
        mSortFuture = ApplicationPlus.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                long time1 = System.currentTimeMillis();
                final List<String> setTemp = new ArrayList<>();
                List<WifiStatus> hasLiked = new ArrayList<>();
                List<WifiStatus> hasPassAndHasConnect = new ArrayList<>();
                List<WifiStatus> hasPassAndNoConnect = new ArrayList<>();
                List<WifiStatus> isCyreVoAndHasConnect = new ArrayList<>();
                List<WifiStatus> isCyreVoAndNoConnect = new ArrayList<>();
                List<WifiStatus> hasConnectHasPassword = new ArrayList<>();
                List<WifiStatus> hasConnectNoPassword = new ArrayList<>();
                List<WifiStatus> noConnectNoPassword = new ArrayList<>();
                List<WifiStatus> noConnect = new ArrayList<>();
                // Each sort fills its own map here on the task thread, and it replaces mApMap on
                // the list's thread with mOrders. It keeps one entry per SSID, and a later
                // duplicate in mAps overwrites an earlier one.
                final Map<String, WifiStatus> apMap = new HashMap<>();
                for (WifiStatus wifi : mAps) {

                    String ssid = wifi.getSsid();
                    apMap.put(ssid, wifi);

                    // The pinned SSID goes into setTemp during the scan, before any group is
                    // appended, so it is always the first row.
                    if (!TextUtils.isEmpty(mFirstSSID)) {
                        if (ssid.equals(mFirstSSID)) {

                            setTemp.add(mFirstSSID);
                            continue;
                        }
                    }

                    // The liked flag comes from the database on this background thread, one lookup
                    // per entry. The star in getView uses the separate cache set given to the
                    // constructor.
                    boolean isLike = dataBaseHelper.getIsLike(ssid);

                    if (isLike) {
                        hasLiked.add(wifi);
                        continue;

                    }

                    // Order after the pin: liked, type 1 configured, type 1 not configured, type 2
                    // configured, type 2 not configured. Then, for other types: configured
                    // shortcut, configured other, unconfigured not needing a password, and the
                    // rest.
                    switch (wifi.getWifiType()) {

                        case 2:

                            if (wifi.hasConfiguration()) {
                                isCyreVoAndHasConnect.add(wifi);
                            } else {
                                isCyreVoAndNoConnect.add(wifi);
                            }
                            break;
                        case 1:

                            if (wifi.hasConfiguration()) {
                                hasPassAndHasConnect.add(wifi);
                            } else {
                                hasPassAndNoConnect.add(wifi);
                            }
                            break;
                        default:

                            if (wifi.hasConfiguration()) {
                                if (wifi.isShortcutWifi()) {
                                    hasConnectHasPassword.add(wifi);
                                } else {
                                    hasConnectNoPassword.add(wifi);

                                }
                            } else {
                                if (!wifi.hasConfiguration() && !wifi.isNeedPassword()) {
                                    noConnectNoPassword.add(wifi);

                                } else {
                                    noConnect.add(wifi);
                                }
                            }
                            break;
                    }

                }
                setTemp.addAll(orderByLevel(hasLiked));
                setTemp.addAll(orderByLevel(hasPassAndHasConnect));
                setTemp.addAll(orderByLevel(hasPassAndNoConnect));
                setTemp.addAll(orderByLevel(isCyreVoAndHasConnect));
                setTemp.addAll(orderByLevel(isCyreVoAndNoConnect));
                setTemp.addAll(orderByLevel(hasConnectHasPassword));
                setTemp.addAll(orderByLevel(hasConnectNoPassword));
                setTemp.addAll(orderByLevel(noConnectNoPassword));
                setTemp.addAll(orderByLevel(noConnect));

                // mOrders is replaced only on the list's thread, together with
                // notifyDataSetChanged, so the adapter never reports a count that differs from
                // what the list last saw. A sort superseded by a newer request posts nothing.
                mListView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (sortId != mSortId) {
                            return;
                        }
                        mApMap = apMap;
                        mOrders.clear();
                        mOrders.addAll(setTemp);
                        notifyDataSetChanged();
                        // After a re-sort the list scrolls back to the top so that the pinned
                        // network is visible.
                        if (mListView.getFirstVisiblePosition() != 0) {
                            mListView.setSelection(0);

                        }
                        // 排序完毕
                        mSortFuture = null;
                    }
                });
                Logger.i("列表排序耗时:" + (System.currentTimeMillis() - time1) + "ms");
            }
        });
    }

    /**
     * Sorts the given list in place by descending maximum level. For example, with levels -40 and
     * -70, comparing lhs=-70 to rhs=-40 gives -40 - (-70) = 30, which puts -40 first. Equal levels
     * keep their scan order, because Collections.sort is stable.
     */
    private List<String> orderByLevel(List<WifiStatus> ssids) {
        Collections.sort(ssids, new Comparator<WifiStatus>() {
            @Override
            public int compare(WifiStatus lhs, WifiStatus rhs) {
                return rhs.getMaxLevel() - lhs.getMaxLevel();
            }

        });

        List<String> order = new ArrayList<String>();

        for (WifiStatus sr : ssids) {
            order.add(sr.getSsid());
        }

        return order;
    }

    /**
     * The list is copied, so later changes to the caller's list do not affect the adapter until
     * setData is called again. A new copy is made, so a sort still running keeps its own list.
     */
    public void setData(List<WifiStatus> aps) {
        mAps = new ArrayList<>(aps);
        sortAllWifi();
    }

    private String mCheckNetworkSSID;
    private Drawable mTip;

    /**
     * SSID pinned to the top; null until the first setFirst call, and empty after a disconnect or
     * failure.
     */
    public String mFirstSSID;
    public String mChangedTip;

    /**
     * Replaced as a whole by each applied sort, never edited in place, and null until the first
     * one is posted.
     */
    private Map<String, WifiStatus> mApMap;

    private Set<String> mIsLikeCache;
    private boolean mIsLike;

    /**
     * Accepts an SSID that CommonUtil approves, or the empty string to clear the pin. Returns true
     * only when the pin changed and a re-sort was started. The same SSID with a new tip only
     * redraws, on the caller's thread, and identical input does nothing.
     */
    public boolean setFirst(String ssid, String tip) {
        Logger.i("setFirst:" + ssid + " tip:" + tip);
        boolean isSort = false;
        if (CommonUtil.isSsidOk(ssid) || "".equals(ssid)) {

            if (!ssid.equals(mFirstSSID)) {
                Logger.i("排序并刷新");
                mFirstSSID = ssid;
                mChangedTip = tip;
                sortAllWifi();

                isSort = true;
            } else {
                if (!tip.equals(mChangedTip)) {
                    Logger.i("不排序只刷新");
                    mChangedTip = tip;

                    notifyDataSetChanged();
                }
            }
        }

        return isSort;
    }

    /**
     * Holds the row's child views so that getView skips findViewById on recycled rows.
     */
    class ViewHolder {
        public TextView mName, mTip;
        public ImageView mSignal;
        public CustomProgressBar mProgress;
        public ImageView mStar;

        public ViewHolder(View v) {
            mName = (TextView) v.findViewById(R.id.ssid);
            mTip = (TextView) v.findViewById(R.id.tip);
            mSignal = (ImageView) v.findViewById(R.id.signal);
            mProgress = (CustomProgressBar) v.findViewById(R.id.progress);
            mStar = (ImageView) v.findViewById(R.id.iv_star);

        }
    }
}
