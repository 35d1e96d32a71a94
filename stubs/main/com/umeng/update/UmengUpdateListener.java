package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's listener (see UmengUpdateAgent).
 */
public interface UmengUpdateListener {

    /**
     * @param updateStatus 0 a newer version exists, 1 this is the newest, 3 no answer
     * @param updateInfo   the newer version (status 0), else null
     */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
