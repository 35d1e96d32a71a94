package com.cyrevo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feedback (/feedback keeps every "content" it receives and answers how many it holds) and file download
 * (/download/NAME serves the bytes put under NAME, 404 for an unknown name).
 * State is kept per server: register() starts with no feedback and no file.
 */
public class FeedbackDownloadEndpoints {
    public static final List<String> FEEDBACK = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Puts a file to be served at /download/NAME */
    public static void putFile(String name, byte[] content) {
        FILES.put(name, content);
    }

    public static void register(StubServer stub) {
        FEEDBACK.clear();
        FILES.clear();
        stub.handle("/feedback", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String content = StubServer.params(exchange).get("content");
                if (content == null || content.isEmpty()) {
                    StubServer.send(exchange, 400, "no content");
                    return;
                }
                FEEDBACK.add(content);
                StubServer.send(exchange, 200, Integer.toString(FEEDBACK.size()));
            }
        });
        stub.handle("/download/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] file = FILES.get(exchange.getRequestURI().getPath().substring("/download/".length()));
                if (file == null) {
                    StubServer.send(exchange, 404, "no such file");
                } else {
                    StubServer.send(exchange, 200, file);
                }
            }
        });
    }
}
