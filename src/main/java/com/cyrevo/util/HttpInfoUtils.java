package com.cyrevo.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * SIM and device identity from the TelephonyManager.
 */
public class HttpInfoUtils {

    /** The SIM's own number without the +86 prefix; empty or null when the SIM has none */
    public static String getPhoneFromManager(Context context) {
        String phone = telephony(context).getLine1Number();
        if (phone != null && phone.startsWith("+86")) {
            phone = phone.substring(3);
        }
        return phone;
    }

    /** IMSI of the SIM, null when there is no SIM */
    public static String getImsi(Context context) {
        String imsi = telephony(context).getSubscriberId();
        return TextUtils.isEmpty(imsi) ? null : imsi;
    }

    public static String getImei(Context context) {
        return telephony(context).getDeviceId();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
