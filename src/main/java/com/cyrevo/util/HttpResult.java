package com.cyrevo.util;

/**
 * Result of a synchronous request: response code (0 = no response), body and the state the
 * caller gives it (see NetworkHandler.probeNetwork).
 */
public class HttpResult {

    private int mResponseCode;
    private String mBody;
    private int mState;

    public HttpResult(int responseCode, String body) {
        mResponseCode = responseCode;
        mBody = body;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /** A 2xx answer; a redirect (as a captive portal gives) is not successful */
    public boolean isSuccessful() {
        return mResponseCode >= 200 && mResponseCode < 300;
    }

    public String getBody() {
        return mBody;
    }

    public void setState(int state) {
        mState = state;
    }
}
