package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's UpdateResponse: the newest version's name and download URL.
 */
public class UpdateResponse {

    public final String version;
    public final String path;

    public UpdateResponse(String version, String path) {
        this.version = version;
        this.path = path;
    }
}
