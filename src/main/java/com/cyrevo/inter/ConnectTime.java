/*
 * The callback carries no data, so a listener re-reads the counts itself.
 */
package com.cyrevo.inter;

/**
 * 连接记录保存后回调（工作线程），用来刷新连接次数
 */
public interface ConnectTime {

    void onPassUsedCountChanged();
}
