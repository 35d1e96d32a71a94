/*
 * Process-wide holder for the local passport cache limit, backed by the private local_passport
 * preferences and created once through getInstance.
 */
package com.cyrevo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地密码缓存的配置，大小单位为MB（设置页的5M/10M/20M/50M）
 */
public class LocalPassportConfig {

    /** 默认10M，与设置页的默认选项一致 */
    private static final int DEFAULT_SIZE = 10;

    private static LocalPassportConfig mInstance;

    private SharedPreferences mPreferences;

    private LocalPassportConfig(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("local_passport",
                Context.MODE_PRIVATE);
    }

    public synchronized static LocalPassportConfig getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalPassportConfig(context);
        }
        return mInstance;
    }

    /**
     * @param size 本地密码文件最多占用的大小，单位MB
     */
    public void setPassportSize(int size) {
        mPreferences.edit().putInt("passport_size", size).apply();
    }

    /**
     * @return 本地密码文件最多占用的字节数
     */
    public long getPassportBytes() {
        // The long factors widen the stored MB before multiplying: the default 10 gives 10485760
        // bytes, and 2048 gives 2147483648, which would overflow an int.
        return mPreferences.getInt("passport_size", DEFAULT_SIZE) * 1024L * 1024L;
    }
}
