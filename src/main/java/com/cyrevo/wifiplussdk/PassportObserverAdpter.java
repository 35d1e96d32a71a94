/*
 * Implements every PassportObserver callback as a no-op, so a listener can extend it and override
 * only the results it needs.
 */
package com.cyrevo.wifiplussdk;

import com.cyrevo.data.Wifi;

import java.util.Set;

/**
 * PassportObserver的空实现，只需覆盖关心的回调
 */
public class PassportObserverAdpter implements PassportObserver {

    @Override
    public void onUpdateEnd(int code) {
    }

    @Override
    public void onFetchStart() {
    }

    @Override
    public void onFetchEnd(int code) {
    }

    @Override
    public void onRunEnd(int code) {
    }

    @Override
    public void onCheckEnd(int code, Set<Wifi> allWifi) {
    }
}
