/*
 * Replacement for the Instagram REST client library, which can't be had here: one page of a
 * collection and the URL of the next.
 */
package com.blinxbox.restinstagram;

import java.util.List;

public class InstagramCollection<T> {
    private final List<T> data;
    private final String nextPageUrl;

    InstagramCollection(List<T> data, String nextPageUrl) {
        this.data = data;
        this.nextPageUrl = nextPageUrl;
    }

    public List<T> getData() {
        return data;
    }

    /** Null on the last page. */
    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public boolean hasNext() {
        return nextPageUrl != null;
    }
}
