package com.cyrevo.wibo;

/**
 * 服务器WifiWorker的配置，可由WB_DEBUG文件覆盖（见SdkConfig）
 */
public class WorkerConfig {

    /** 密码服务器地址，以"/"结尾 */
    public static String serverUrl = "http://api.service.example:3000/wibo/";

    /** 调试时从外部存储读取注入的JS */
    public static boolean useExternalStorage = false;
}
