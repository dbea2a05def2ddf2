/*
 * Shared part of the stand-in servers in stubs/ (the Instagram API and the app's backend, which
 * can't be had here): a JDK HttpServer on 127.0.0.1 that reads its data from a JSON file in
 * stubs/data and serves the pictures beside that file under /files/.
 */
package com.landafen.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public abstract class StubServer {

    protected final Gson gson = new Gson();
    protected final JsonObject data;
    private final File dataDir;
    private final String prefix;
    private HttpServer server;

    /** prefix: the path under which the API answers, e.g. "v1/". */
    protected StubServer(File dataFile, String prefix) throws IOException {
        this.dataDir = dataFile.getParentFile();
        this.prefix = "/" + prefix;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            this.data = gson.fromJson(reader, JsonObject.class);
        }
    }

    /** Starts on the port (0: any free one) and returns the API's base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/files/")) {
                    send(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, path.substring(7)).toPath()));
                } else if (path.startsWith(prefix)) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    handle(exchange, path.substring(prefix.length()).replaceAll("/$", ""),
                            params(exchange.getRequestURI().getRawQuery()), params(body));
                } else {
                    sendJson(exchange, 404, error("not found"));
                }
            } catch (Exception e) {
                sendJson(exchange, 500, error(e.toString()));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return url(prefix.substring(1));
    }

    public void stop() {
        server.stop(0);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** A picture named in the data file is served from here; a full URL stays as it is. */
    protected String fileUrl(String name) {
        return name.startsWith("http") ? name : url("files/" + name);
    }

    /**
     * Answers one request: path is below the prefix, without a trailing slash; query and form
     * are the decoded parameters of the URL and of a form body.
     */
    protected abstract void handle(HttpExchange exchange, String path, Map<String, String> query,
                                   Map<String, String> form) throws IOException;

    /**
     * The meta object holds only error_message, unlike the Instagram API, whose error meta also
     * carries code and error_type.
     */
    protected JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_message", message);
        JsonObject reply = new JsonObject();
        reply.add("meta", error);
        return reply;
    }

    protected void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }
}
