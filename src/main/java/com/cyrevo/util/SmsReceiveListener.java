/*
 * Callback for one new inbox message, with its address and body.
 */
package com.cyrevo.util;

/**
 * 收到新短信的回调
 */
public interface SmsReceiveListener {

    void onSmsReceived(SmsObserver.SmsMessage message);
}
