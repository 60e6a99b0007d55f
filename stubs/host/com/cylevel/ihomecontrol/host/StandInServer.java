/*
 * Each subclass starts its own server when constructed and supplies handle. exchange builds a
 * Request, logs it to requests, calls handle under the instance lock, and sends the Reply's
 * headers and body. An exception from the handler becomes a 500 JSON reply naming the exception
 * class, and while unreachable is set the connection is closed before the request is read or
 * logged.
 */
package com.cylevel.ihomecontrol.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Base of the stand-in servers: HTTP with JSON bodies on 127.0.0.1, on a free port. Requests are
 * handled one at a time, so a stand-in's state needs no other locking.
 */
public abstract class StandInServer {
    private final HttpServer server;
    /** Each request handled, as "METHOD path", oldest first. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** While set, each connection is closed unanswered, as when the server cannot be reached. */
    public volatile boolean unreachable;

    protected StandInServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected abstract Reply handle(Request request) throws Exception;

    private void exchange(HttpExchange exchange) throws IOException {
        if (unreachable) {
            exchange.close();
            return;
        }
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                requests.add(request.method + " " + request.path);
                reply = handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "application/json", "{\"error\": \"The stand-in failed: " + e.getClass().getSimpleName() + "\"}");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, so a null or empty reply body is
        // sent without one.
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static final class Request {
        public final String method;
        /** The path as sent, without its first leading slash or a trailing one. */
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final String body;
        public final String authorization;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            // A path that starts with "//" reads as a host name to the URI parser; it is put back.
            java.net.URI uri = exchange.getRequestURI();
            String raw = (uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "") + uri.getPath();
            path = raw.replaceAll("^/|/$", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(bytes);
            }
            body = bytes.toString(StandardCharsets.UTF_8);
        }

        public JSONObject object() throws Exception {
            return new JSONObject(body);
        }

        public JSONArray array() throws Exception {
            return new JSONArray(body);
        }
    }

    public static final class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            Reply reply = new Reply(status, json == null ? null : json.toString());
            reply.headers.put("Content-Type", "application/json");
            return reply;
        }

        public static Reply text(int status, String contentType, String body) {
            Reply reply = new Reply(status, body);
            reply.headers.put("Content-Type", contentType);
            return reply;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
