/*
 * Stand-in for the app's backend, which can't be had here: init/ gives the config for a language
 * (en when unknown), results/ keeps each posted result stamped with the time it came, and top/
 * and top/latest/ list the data file's earlier results with the posted ones, by likes and by
 * date. Its data is stubs/data/backend.json.
 */
package com.landafen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer extends StubServer {

    /** The results posted to results/, each as its form fields plus date (epoch seconds). */
    public final List<JsonObject> posted = new CopyOnWriteArrayList<>();

    public BackendServer(File dataFile) throws IOException {
        super(dataFile, "api/");
    }

    public BackendServer() throws IOException {
        this(new File("stubs/data/backend.json"));
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query,
                          Map<String, String> form) throws IOException {
        JsonObject reply = new JsonObject();
        if (path.equals("init")) {
            JsonObject configs = data.getAsJsonObject("config");
            String lang = query.get("lang");
            reply.add("response", configs.has(lang) ? configs.get(lang) : configs.get("en"));
        } else if (path.equals("results") && exchange.getRequestMethod().equals("POST")) {
            JsonObject result = gson.toJsonTree(form).getAsJsonObject();
            result.addProperty("date", System.currentTimeMillis() / 1000);
            posted.add(result);
            reply.addProperty("status", "ok");
        } else if (path.equals("top")) {
            reply.add("results", list("likes"));
        } else if (path.equals("top/latest")) {
            reply.add("results", list("date"));
        } else {
            sendJson(exchange, 404, error("No such endpoint"));
            return;
        }
        sendJson(exchange, 200, reply);
    }

    /** All results, highest key first, as the app's top-list items. */
    private JsonArray list(String key) {
        List<JsonObject> results = new ArrayList<>(posted);
        data.getAsJsonArray("results").forEach(result -> results.add(result.getAsJsonObject()));
        results.sort(Comparator.comparingLong((JsonObject result) -> result.get(key).getAsLong()).reversed());

        JsonArray list = new JsonArray();
        for (JsonObject result : results) {
            JsonObject user = new JsonObject();
            user.add("username", result.get("name"));
            user.addProperty("avatar", result.has("image") ? fileUrl(result.get("image").getAsString()) : null);
            JsonObject score = new JsonObject();
            score.add("date", result.get("date"));
            score.add("value", result.get("likes"));
            JsonObject item = new JsonObject();
            item.add("user", user);
            item.add("score", score);
            list.add(item);
        }
        return list;
    }
}
