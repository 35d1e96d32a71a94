/*
 * On each broadcast it receives, this reads flag_fast_wifi_notify from the private "config"
 * preferences and, if that flag is set, cancels and then re-registers AlarmUtil's default alarm.
 */
package com.cyrevo.wifiplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrevo.util.AlarmUtil;
import com.cyrevo.util.Logger;

public class BootEndReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("---开机");

        SharedPreferences pref = context.getSharedPreferences("config",
                Context.MODE_PRIVATE);

        // A missing key counts as enabled.
        boolean isSwitchInform = pref.getBoolean("flag_fast_wifi_notify", true);

        // 如果快速连接功能已经开启
        if (isSwitchInform) {
            // 重新启动闹钟
            AlarmUtil.getInstance(context).closeAlarm(
                    AlarmUtil.getInstance(context).getDefaultPendingIntent());
            // The same default PendingIntent is passed to both the close and the open call, so the
            // close targets the same alarm that the open then sets.
            AlarmUtil.getInstance(context).openAlarm(
                    AlarmUtil.getInstance(context).getDefaultPendingIntent());
        }

    }
}
