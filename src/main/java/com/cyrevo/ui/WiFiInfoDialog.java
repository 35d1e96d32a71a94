/*
 * Shows details for one Wi-Fi network: its name, a signal strength word and its security text.
 * setData fills the views from a WifiDetailedInfo and shows the dialog itself, so callers only
 * construct the dialog and pass data. Tapping outside the dialog closes it.
 */
package com.cyrevo.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrevo.info.WifiDetailedInfo;
import com.cyrevo.util.KeyboardUtils;
import com.cyrevo.wifiplus.R;

public class WiFiInfoDialog extends BaseDialog {

    private TextView mNameText;
    private TextView mSignalStrength;
    private TextView mSecurity;
    private Context mContext;

    public WiFiInfoDialog(final Context contest) {
        super(contest);
        mContext = contest;

        // Touching the window hides the keyboard without consuming the event.
        this.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(contest, v);
                return false;
            }
        });

        this.setCanceledOnTouchOutside(true);

        init();
    }

    private void init() {
        mNameText = (TextView) this.findViewById(R.id.tv_dialog_title_wifi_name);
        mSignalStrength = (TextView) this.findViewById(R.id.infordialog_xinhao_value);
        mSecurity = (TextView) this.findViewById(R.id.infordialog_anquan_value);
    }

    public void setData(WifiDetailedInfo data) {
        mNameText.setText(data.getName());
        // The raw level is bucketed into 4 steps, 0 to 3, by the platform's standard RSSI mapping.
        int signalLevel = WifiManager.calculateSignalLevel(data.getLevel(), 4);
        int signalStrength = R.string.wifi_level_stronger;
        switch (signalLevel) {
            case 0:
                signalStrength = R.string.wifi_level_weak;
                break;
            case 1:
                signalStrength = R.string.wifi_level_some_weak;
                break;
            case 2:
                signalStrength = R.string.wifi_level_normal;
                break;
            // Level 3, and any other value, keeps the strongest label set above.
            default:
                break;
        }
        mSignalStrength.setText(mContext.getString(signalStrength));
        mSecurity.setText(data.getAnquan());
        // Showing is part of filling in, so calling setData again refreshes and re-shows the
        // dialog.
        show();
    }

    @Override
    public void setWidthFullScreen() {
        WindowManager windowManager = ((Activity) mContext).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        //窗口宽度为屏幕的80%
        int width = (int) (dm.widthPixels * 0.8);
        //取得窗口属性
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = width;

    }

    @Override
    protected int setLayoutView() {
        return R.layout.current_wifi_info;
    }

}
