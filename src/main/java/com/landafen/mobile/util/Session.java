/*
 * Keeps the signed-in user in a static field for the life of the process and delegates the token
 * to UserPrefs. saveUser also stores the user's name, picture and id there.
 */
package com.landafen.mobile.util;

import android.content.Context;

import com.landafen.mobile.IGUser;
import com.landafen.mobile.ULMApplication;

/**
 * The signed-in user and token of the running app. The token lives in {@link UserPrefs}, so
 * the one restored at start is the one read here.
 */
public class Session {

    /**
     * Held in memory only: it is null after a restart until saveUser runs again.
     */
    private static IGUser currentUser;

    public static void saveToken(Context context, String token) {
        UserPrefs.getInstance(context).setToken(token);
    }

    public static void saveUser(Context context, IGUser user) {
        currentUser = user;
        // user must be non-null, since its getters are called here.
        UserPrefs.getInstance(context).setUser(user.getName(), user.getImageUrl(), user.getId());
    }

    public static IGUser getCurrentUser() {
        return currentUser;
    }

    public static String getToken() {
        // Uses the application context, so callers need no Context of their own.
        return UserPrefs.getInstance(ULMApplication.getContext()).getToken();
    }
}
