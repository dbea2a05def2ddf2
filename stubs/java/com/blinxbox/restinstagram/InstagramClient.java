/*
 * Replacement for the Instagram REST client library, which can't be had here.
 */
package com.blinxbox.restinstagram;

import java.io.IOException;

public interface InstagramClient {

    /**
     * GETs one page of a collection: pathOrUrl is a path under the API's base URL, or a full
     * next-page URL.
     */
    <T> InstagramCollection<T> fetchCollection(String pathOrUrl, Class<T> type, Parameter... params)
            throws IOException;
}
