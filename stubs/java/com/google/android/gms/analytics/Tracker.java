/*
 * Stand-in for Google Analytics' tracker, which can't be had here: it logs each hit and sends
 * nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.d("Tracker", hit.toString());
    }
}
