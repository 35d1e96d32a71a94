package com.cyrevo.inter;

import android.view.View;

/**
 * 列表滚动时通知头部改变
 */
public interface HeaderObserver {

    /**
     * @param scrollY  列表估算的滚动距离
     * @param scroller 滚动的列表
     */
    void onHeaderChange(int scrollY, View scroller);
}
