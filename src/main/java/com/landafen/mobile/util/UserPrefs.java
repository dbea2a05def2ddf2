/*
 * Thin wrapper over the private SharedPreferences file "user_prefs". getInstance makes a new
 * wrapper on each call, but all wrappers read the same stored values, so a write through one is
 * seen by the next.
 */
package com.landafen.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored sign-in: the access token and the user's name, picture and id.
 */
public class UserPrefs {

    private static final String TOKEN = "access_token";
    private static final String USERNAME = "username";
    private static final String PICTURE = "profile_picture";
    private static final String USER_ID = "user_id";

    private final SharedPreferences prefs;

    private UserPrefs(Context context) {
        prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public static UserPrefs getInstance(Context context) {
        return new UserPrefs(context);
    }

    public boolean hasToken() {
        String token = getToken();
        // An empty token counts as absent, the same as null.
        return token != null && token.length() > 0;
    }

    public String getToken() {
        return prefs.getString(TOKEN, null);
    }

    /**
     * A null token clears the stored one.
     */
    public void setToken(String token) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        prefs.edit().putString(TOKEN, token).apply();
    }

    public boolean hasUsername() {
        // Checks whether the key is present, not its value. putString with null removes the key,
        // so setUser with a null name makes this false.
        return prefs.contains(USERNAME);
    }

    public String getUsername() {
        return prefs.getString(USERNAME, null);
    }

    public String getProfilePicture() {
        return prefs.getString(PICTURE, null);
    }

    public String getUserId() {
        return prefs.getString(USER_ID, null);
    }

    public void setUser(String username, String profilePicture, String userId) {
        // All three values are written in one edit.
        prefs.edit()
                .putString(USERNAME, username)
                .putString(PICTURE, profilePicture)
                .putString(USER_ID, userId)
                .apply();
    }
}
