/*
 * Replacement for the Instagram REST client library, which can't be had here: it GETs pages from
 * the API at the system property instagram.api.url and reads their JSON with Gson.
 */
package com.blinxbox.restinstagram;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DefaultInstagramClient implements InstagramClient {

    private final String accessToken;
    private final Gson gson = new Gson();

    public DefaultInstagramClient(String clientId, String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public <T> InstagramCollection<T> fetchCollection(String pathOrUrl, Class<T> type, Parameter... params)
            throws IOException {
        StringBuilder url = new StringBuilder(pathOrUrl);
        if (!pathOrUrl.startsWith("http")) {
            url.insert(0, System.getProperty("instagram.api.url", "https://api.instagram.com/v1/"))
                    .append("?access_token=").append(encode(accessToken));
        }
        for (Parameter param : params) {
            url.append('&').append(encode(param.name)).append('=').append(encode(String.valueOf(param.value)));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pathOrUrl);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                JsonObject page = gson.fromJson(reader, JsonObject.class);
                List<T> data = new ArrayList<>();
                for (JsonElement item : page.getAsJsonArray("data")) {
                    data.add(gson.fromJson(item, type));
                }
                JsonObject pagination = page.getAsJsonObject("pagination");
                JsonElement next = (pagination == null) ? null : pagination.get("next_url");
                return new InstagramCollection<>(data, (next == null) ? null : next.getAsString());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
