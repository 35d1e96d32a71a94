package com.cyrevo.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrevo.util.CommonUtil;

/**
 * The user's phone number, kept in the "config" preferences.
 */
public class UserInfo {

    private static final String KEY_PHONE = "phone";

    private static UserInfo mInstance;

    private SharedPreferences mConfig;

    private UserInfo(Context context) {
        mConfig = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static synchronized UserInfo getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserInfo(context.getApplicationContext());
        }
        return mInstance;
    }

    /** @return false, saving nothing, when the number is not a valid mobile number */
    public boolean savePhone(String phone) {
        if (!CommonUtil.checkPhone(phone)) {
            return false;
        }
        mConfig.edit().putString(KEY_PHONE, phone).apply();
        return true;
    }

    /** @return the saved number, "" when none */
    public String getPhone() {
        return mConfig.getString(KEY_PHONE, "");
    }
}
