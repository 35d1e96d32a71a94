/*
 * Thin wrapper that stores string values in a private SharedPreferences file chosen by name.
 */
package com.cyrevo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes values into one named SharedPreferences file.
 */
public class SharedPreferencesUtils {

    private SharedPreferences mPreferences;

    public SharedPreferencesUtils(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveIn(String key, String value) {
        // apply writes to disk in the background and does not report failure.
        mPreferences.edit().putString(key, value).apply();
    }
}
