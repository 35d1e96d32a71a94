package com.cyrevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The passport server of the server worker (com.cyrevo.wibo.WifiWorker, WorkerConfig.serverUrl).
 * <ul>
 * <li>POST {@code /wibo/wifis} with JSON {"app_id", "app_key", "ssids": [...]} answers
 * {"wifis": [...]}: those of the asked SSIDs it holds a passport for.</li>
 * <li>GET {@code /wibo/passport?ssid=} answers {"passports": [{"id", "script"}]} for the SSID, 404 when
 * it holds none.</li>
 * </ul>
 * Passports are registered with {@link #addPassport}; register() starts empty.
 */
public class PassportServerStub {

    /** SSID -> its passports, id -> script */
    private static final Map<String, Map<String, String>> sPassports = new LinkedHashMap<>();

    public static void register(StubServer stub) {
        synchronized (sPassports) {
            sPassports.clear();
        }
        stub.handle("/wibo/wifis", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject request = new JSONObject(new String(StubServer.readBody(exchange),
                            StandardCharsets.UTF_8));
                    JSONArray ssids = request.getJSONArray("ssids");
                    JSONArray known = new JSONArray();
                    synchronized (sPassports) {
                        for (int i = 0; i < ssids.length(); i++) {
                            if (sPassports.containsKey(ssids.getString(i))) {
                                known.put(ssids.getString(i));
                            }
                        }
                    }
                    StubServer.send(exchange, 200, new JSONObject().put("wifis", known).toString());
                } catch (JSONException e) {
                    StubServer.send(exchange, 400, e.toString());
                }
            }
        });
        stub.handle("/wibo/passport", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = StubServer.params(exchange);
                JSONArray passports = new JSONArray();
                try {
                    synchronized (sPassports) {
                        Map<String, String> held = sPassports.get(params.get("ssid"));
                        if (held != null) {
                            for (Map.Entry<String, String> p : held.entrySet()) {
                                passports.put(new JSONObject().put("id", p.getKey()).put("script", p.getValue()));
                            }
                        }
                    }
                    if (passports.length() == 0) {
                        StubServer.send(exchange, 404, "");
                    } else {
                        StubServer.send(exchange, 200, new JSONObject().put("passports", passports).toString());
                    }
                } catch (JSONException e) {
                    StubServer.send(exchange, 500, e.toString());
                }
            }
        });
    }

    /** Lets the server hold a passport for this network. */
    public static void addPassport(String ssid, String id, String script) {
        synchronized (sPassports) {
            if (!sPassports.containsKey(ssid)) {
                sPassports.put(ssid, new LinkedHashMap<String, String>());
            }
            sPassports.get(ssid).put(id, script);
        }
    }
}
