/*
 * Immutable holder pairing a check's status code with the redirect address that comes with it;
 * both are set once in the constructor.
 */
package com.cyrevo.util;

/**
 * 同步检测的结果：10002发现中间页（重定向地址），10003没有中间页，10004网络不可用
 */
public class SyncResponse {

    private int statusCode;
    private String redirectsLocation;

    public SyncResponse(int statusCode, String redirectsLocation) {
        this.statusCode = statusCode;
        this.redirectsLocation = redirectsLocation;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRedirectsLocation() {
        return redirectsLocation;
    }
}
