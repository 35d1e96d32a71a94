package com.cyrevo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 认证相关的工具：检测当前网络是否有中间页，获取App的签名信息
 */
public class AuthUtil {

    /** 探测地址，网络可用时返回含"Success"的页面 */
    private static final String PROBE_URL = "http://captive.apple.com/";

    /**
     * 同步检测当前网络是否需要认证（不跟随重定向），不能在主线程调用
     *
     * @return 10002发现中间页（带重定向地址），10003网络可用，10004没有应答
     */
    public static SyncResponse checkAuthentication(Context context) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(PROBE_URL).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                return new SyncResponse(10002, location);
            }
            String body = code == HttpURLConnection.HTTP_OK ? read(connection.getInputStream()) : "";
            connection.disconnect();
            if (body.contains("Success")) {
                return new SyncResponse(10003, null);
            }
            // 应答了但不是探测页，说明被中间页截获
            return new SyncResponse(10002, PROBE_URL);
        } catch (IOException e) {
            DebugLog.warn("checkAuthentication no answer:" + e);
            return new SyncResponse(10004, null);
        }
    }

    /**
     * @return "包名;签名证书的SHA-1"，取不到签名时只有包名
     */
    @SuppressWarnings("deprecation")
    public static String getSignatures(Context context) {
        String packageName = context.getPackageName();
        StringBuilder sb = new StringBuilder(packageName);
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Signature signature : signatures) {
                sb.append(';');
                for (byte b : md.digest(signature.toByteArray())) {
                    sb.append(String.format("%02X", b));
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            DebugLog.error("getSignatures err:" + e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
