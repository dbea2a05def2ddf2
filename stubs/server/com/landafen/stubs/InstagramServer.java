/*
 * Stand-in for the Instagram API, which can't be had here: serves users/self,
 * users/self/media/recent (newest first, min_timestamp and max_timestamp, a few posts a page) and
 * media/{id}/likes under /v1/, computed from stubs/data/instagram.json. A request without the
 * data's token gets HTTP 400.
 */
package com.landafen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InstagramServer extends StubServer {

    /**
     * A page always holds two posts and any count parameter is ignored, unlike the Instagram API,
     * which takes count.
     */
    private static final int PAGE_SIZE = 2;

    public InstagramServer(File dataFile) throws IOException {
        super(dataFile, "v1/");
    }

    public InstagramServer() throws IOException {
        this(new File("stubs/data/instagram.json"));
    }

    public String token() {
        return data.get("token").getAsString();
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query,
                          Map<String, String> form) throws IOException {
        if (!token().equals(query.get("access_token"))) {
            sendJson(exchange, 400, error("The access_token provided is invalid."));
            return;
        }

        // Successful replies carry no meta object in this stub, unlike the Instagram API, which
        // adds meta with code 200 to every reply.
        JsonObject reply = new JsonObject();
        if (path.equals("users/self")) {
            reply.add("data", profile());
        } else if (path.equals("users/self/media/recent")) {
            recent(reply, query);
        } else if (path.matches("media/[^/]+/likes")) {
            JsonObject post = post(path.split("/")[1]);
            if (post == null) {
                sendJson(exchange, 404, error("No such post"));
                return;
            }
            JsonArray likers = new JsonArray();
            for (JsonElement id : post.getAsJsonArray("likers")) {
                likers.add(user(id.getAsString()));
            }
            reply.add("data", likers);
        } else {
            sendJson(exchange, 404, error("No such endpoint"));
            return;
        }
        sendJson(exchange, 200, reply);
    }

    private JsonObject profile() {
        JsonObject self = data.getAsJsonObject("user");
        JsonObject profile = user(self.get("id").getAsString());
        profile.add("full_name", self.get("full_name"));
        JsonObject counts = new JsonObject();
        counts.addProperty("media", data.getAsJsonArray("posts").size());
        counts.add("followed_by", self.get("followed_by"));
        profile.add("counts", counts);
        return profile;
    }

    private void recent(JsonObject reply, Map<String, String> query) throws IOException {
        long min = Long.parseLong(query.getOrDefault("min_timestamp", String.valueOf(Long.MIN_VALUE)));
        long max = Long.parseLong(query.getOrDefault("max_timestamp", String.valueOf(Long.MAX_VALUE)));
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("posts")) {
            long created = element.getAsJsonObject().get("created_time").getAsLong();
            if (created >= min && created <= max) {
                posts.add(element.getAsJsonObject());
            }
        }
        posts.sort((a, b) -> Long.compare(b.get("created_time").getAsLong(), a.get("created_time").getAsLong()));

        int from = Integer.parseInt(query.getOrDefault("page", "0"));
        JsonArray page = new JsonArray();
        for (JsonObject post : posts.subList(Math.min(from, posts.size()), Math.min(from + PAGE_SIZE, posts.size()))) {
            page.add(media(post));
        }
        reply.add("data", page);

        JsonObject pagination = new JsonObject();
        if (from + PAGE_SIZE < posts.size()) {
            StringBuilder next = new StringBuilder(url("v1/users/self/media/recent"))
                    .append("?access_token=").append(URLEncoder.encode(token(), "UTF-8"));
            for (String filter : new String[]{"min_timestamp", "max_timestamp"}) {
                if (query.containsKey(filter)) {
                    next.append('&').append(filter).append('=').append(query.get(filter));
                }
            }
            // The next page is asked for by an offset in page, unlike the Instagram API, whose
            // next_url carries max_id and whose pagination also gives next_max_id.
            pagination.addProperty("next_url", next.append("&page=").append(from + PAGE_SIZE).toString());
        }
        reply.add("pagination", pagination);
    }

    private JsonObject media(JsonObject post) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", fileUrl(post.get("image").getAsString()));
        JsonObject images = new JsonObject();
        images.add("thumbnail", thumbnail);
        JsonObject likes = new JsonObject();
        likes.addProperty("count", post.getAsJsonArray("likers").size());

        JsonObject media = new JsonObject();
        media.add("id", post.get("id"));
        media.add("link", post.get("link"));
        media.add("created_time", post.get("created_time"));
        media.add("images", images);
        media.add("likes", likes);
        return media;
    }

    private JsonObject post(String id) {
        for (JsonElement post : data.getAsJsonArray("posts")) {
            if (post.getAsJsonObject().get("id").getAsString().equals(id)) {
                return post.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user or one of the others, as id, username and profile_picture. */
    private JsonObject user(String id) {
        List<JsonElement> all = new ArrayList<>();
        all.add(data.get("user"));
        data.getAsJsonArray("users").forEach(all::add);
        for (JsonElement element : all) {
            JsonObject known = element.getAsJsonObject();
            if (known.get("id").getAsString().equals(id)) {
                JsonObject user = new JsonObject();
                user.add("id", known.get("id"));
                user.add("username", known.get("username"));
                user.addProperty("profile_picture", fileUrl(known.get("profile_picture").getAsString()));
                return user;
            }
        }
        throw new IllegalStateException("No user " + id + " in the data");
    }
}
