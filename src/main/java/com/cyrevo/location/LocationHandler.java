/*
 * Returns the newest last-known fix across enabled location providers through one shared
 * LocationManager. It never requests updates, so the result can be old or null.
 */
package com.cyrevo.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 位置信息
 */
public class LocationHandler {

    private static LocationHandler mInstance;

    private LocationManager mLocationManager;

    private LocationHandler(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocationHandler(context);
        }
        return mInstance;
    }

    /**
     * @return 各定位方式中最新的已知位置，没有或无权限时为null
     */
    public Location getLocation() {
        Location best = null;
        try {
            // Only enabled providers are queried.
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // The newer fix wins by getTime: for example, time 1000 beats 800 whatever the
                // providers' accuracy.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Missing location permission gives null, the same result as having no fix.
            return null;
        }
        return best;
    }
}
