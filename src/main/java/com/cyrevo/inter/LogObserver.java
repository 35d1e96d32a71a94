package com.cyrevo.inter;

/**
 * Gets each new line of the app log (on the logging thread).
 */
public interface LogObserver {
    void onLogChange(String log);
}
