package com.cyrevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The spider upload (PortalSpider.submitPrey): {@code POST /spider/upload} with one recording as JSON.
 * A recording with an "ssid" and at least one page is stored and answered 200; anything else 400.
 * State is kept per server: register() starts with nothing stored.
 */
public class SpiderStub {

    private static final List<JSONObject> sRecords = new CopyOnWriteArrayList<>();

    public static void register(StubServer stub) {
        sRecords.clear();
        stub.handle("/spider/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject record = new JSONObject(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
                    if (record.optString("ssid").length() > 0 && record.optJSONArray("pages") != null
                            && record.getJSONArray("pages").length() > 0) {
                        sRecords.add(record);
                        StubServer.send(exchange, 200, "");
                        return;
                    }
                } catch (JSONException e) {
                    // answered 400 below
                }
                StubServer.send(exchange, 400, "");
            }
        });
    }

    /** The recordings stored so far */
    public static List<JSONObject> records() {
        return sRecords;
    }
}
