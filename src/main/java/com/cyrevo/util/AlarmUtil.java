package com.cyrevo.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrevo.wifiplus.MainService;

/**
 * 快捷ap闹钟：定时唤起MainService，关屏时打开WiFi扫描一次
 */
public class AlarmUtil {

    /** 闹钟间隔5分钟，与快捷ap记录的过期时间相同 */
    private static final long INTERVAL = 5L * 60 * 1000;

    private static AlarmUtil mInstance;

    private Context mContext;
    private AlarmManager mAlarmManager;

    private AlarmUtil(Context context) {
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized static AlarmUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AlarmUtil(context);
        }
        return mInstance;
    }

    /**
     * 默认的闹钟动作：向MainService发送notify_fast_login
     * @return PendingIntent
     */
    public PendingIntent getDefaultPendingIntent() {
        Intent intent = new Intent(mContext, MainService.class);
        intent.setAction("notify_fast_login");
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 打开重复闹钟
     * @param pendingIntent 闹钟到时执行的动作
     */
    public void openAlarm(PendingIntent pendingIntent) {
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL,
                INTERVAL, pendingIntent);
    }

    /**
     * 关闭闹钟
     * @param pendingIntent 打开时传入的动作
     */
    public void closeAlarm(PendingIntent pendingIntent) {
        mAlarmManager.cancel(pendingIntent);
    }
}
