/*
 * Stand-in for the Instagram sign-in library, which can't be had here: its URL parser.
 */
package com.blinxbox.restig.auth;

import android.net.Uri;
import android.os.Bundle;

public class Util {

    /**
     * The name=value pairs of the URL's query and fragment, decoded.
     */
    public static Bundle parseUrl(String url) {
        Uri uri = Uri.parse(url);
        Bundle values = new Bundle();
        for (String part : new String[]{uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.putString(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
                }
            }
        }
        return values;
    }
}
