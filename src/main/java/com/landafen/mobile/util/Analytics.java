/*
 * Static helpers turn screen, event, share and exception reports into a map of one hit type plus
 * named values. Each map is sent through the tracker that ULMApplication holds.
 */
package com.landafen.mobile.util;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.landafen.mobile.ULMApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one hit a call to the application's {@link Tracker}.
 */
public class Analytics {

    public static Tracker createTracker(Application application) {
        return new Tracker();
    }

    public static void trackScreen(String screenName) {
        send("screenview", "screen", screenName);
    }

    public static void trackEvent(String action, String label) {
        send("event", "action", action, "label", label);
    }

    public static void trackShare(String network) {
        send("social", "network", network);
    }

    public static void trackException(String description) {
        send("exception", "description", description);
    }

    // pairs are name, value, name, value...
    private static void send(String hitType, String... pairs) {
        Map<String, String> hit = new HashMap<>();
        hit.put("type", hitType);
        // Names sit at even indexes and their values at the following odd ones, so an odd count
        // throws ArrayIndexOutOfBoundsException. A repeated name, including "type", keeps its last
        // value.
        for (int i = 0; i < pairs.length; i += 2) {
            hit.put(pairs[i], pairs[i + 1]);
        }
        ULMApplication.getTracker().send(hit);
    }
}
