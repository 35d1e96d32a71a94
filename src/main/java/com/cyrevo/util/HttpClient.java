package com.cyrevo.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP for the app: synchronous GETs on HttpURLConnection (which takes the http.proxyHost and
 * http.proxyPort properties by itself) and asynchronous calls on loopj, whose callbacks come on
 * the main thread. Redirects are not followed, so a captive portal's redirect shows as such.
 */
public class HttpClient {

    private static final int TIMEOUT = 10000;

    private static AsyncHttpClient mAsyncClient = new AsyncHttpClient();

    /** Response code only */
    public static HttpResult getStatus(String url, Map<String, String> headers) {
        return request(url, headers, false);
    }

    /** Response code and body */
    public static HttpResult get(String url, Map<String, String> headers) {
        return request(url, headers, true);
    }

    public static void getAsync(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        asyncClient().get(url, params, handler);
    }

    public static void postAsync(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        asyncClient().post(url, params, handler);
    }

    /** loopj does not read the proxy properties: hand them over on each call */
    private static AsyncHttpClient asyncClient() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (host != null && port != null) {
            mAsyncClient.setProxy(host, Integer.parseInt(port));
        }
        return mAsyncClient;
    }

    private static HttpResult request(String url, Map<String, String> headers, boolean readBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            String body = null;
            if (readBody && code < 400) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                body = out.toString("UTF-8");
            }
            return new HttpResult(code, body);
        } catch (IOException e) {
            Logger.i("HttpClient " + url + ": " + e);
            return new HttpResult(0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
