/*
 * Unchecked, so callers need not declare it; the message is fixed.
 */
package com.cyrevo.exception;

/**
 * WifiPlusSdk未初始化时调用其方法抛出的异常
 */
public class SdkNotInitException extends RuntimeException {

    public SdkNotInitException() {
        super("WifiPlusSdk is not initialized, call init() first");
    }
}
