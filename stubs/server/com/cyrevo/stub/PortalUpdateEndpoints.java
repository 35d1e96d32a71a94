package com.cyrevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * A captive portal and the update server.
 * <ul>
 * <li>Any request to captive.apple.com answers a redirect to the portal's login page until a login
 * was posted there (as a user does with the page's form: a POST to {@link #LOGIN_URL}), then the
 * probe page containing "Success".</li>
 * <li>{@code /check_update} (UmengUpdateAgent's stand-in) answers the newest version, set with
 * {@link #publishVersion}: {"versionCode", "versionName", "url"}; versionCode 0 while none is
 * published.</li>
 * </ul>
 * State is kept per server: register() starts with no login and no published version.
 */
public class PortalUpdateEndpoints {

    private static final String PROBE_HOST = "captive.apple.com";
    public static final String LOGIN_URL = "http://portal.wifi.example/portal/login";

    private static volatile boolean sLoggedIn;
    private static volatile int sVersionCode;
    private static volatile String sVersionName = "";
    private static volatile String sVersionUrl = "";

    public static void register(StubServer stub) {
        sLoggedIn = false;
        publishVersion(0, "", "");
        stub.handle("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null || !host.split(":")[0].equals(PROBE_HOST)) {
                    StubServer.send(exchange, 404, "");
                } else if (sLoggedIn) {
                    StubServer.send(exchange, 200,
                            "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>");
                } else {
                    exchange.getResponseHeaders().set("Location", LOGIN_URL);
                    StubServer.send(exchange, 302, "");
                }
            }
        });
        stub.handle("/portal/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String phone = StubServer.params(exchange).get("phone");
                    sLoggedIn = true;
                    StubServer.send(exchange, 200, "<html><body><p>" + phone + " 已登录，可以上网了</p></body></html>");
                } else {
                    StubServer.send(exchange, 200, "<html><head><title>免费WiFi</title></head><body>"
                            + "<form id=\"login\" method=\"post\" action=\"/portal/login\">"
                            + "<input id=\"phone\" name=\"phone\" type=\"text\">"
                            + "<input id=\"submit\" type=\"submit\" value=\"登录上网\">"
                            + "</form></body></html>");
                }
            }
        });
        stub.handle("/check_update", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, "{\"versionCode\":" + sVersionCode + ",\"versionName\":\""
                        + sVersionName + "\",\"url\":\"" + sVersionUrl + "\"}");
            }
        });
    }

    /** Makes /check_update answer this version from now on */
    public static void publishVersion(int versionCode, String versionName, String url) {
        sVersionCode = versionCode;
        sVersionName = versionName;
        sVersionUrl = url;
    }
}
