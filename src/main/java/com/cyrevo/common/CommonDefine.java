package com.cyrevo.common;

/**
 * App-wide switches, folders and the server address.
 */
public class CommonDefine {

    /** StrictMode logging of disk and network use on the main thread */
    public static boolean mIsStrictMode = false;

    /** folder of the app log (log.txt); set by ApplicationPlus */
    public static String PATH_LOG;

    /** folder of temporary files; set by ApplicationPlus */
    public static String PATH_TEMP;

    public static String mServerBase = "http://api.service.example:3000/";
}
