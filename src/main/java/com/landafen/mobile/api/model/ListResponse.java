/*
 * Gson target for the top-list responses: the "results" array becomes TopUser objects.
 */
package com.landafen.mobile.api.model;

import java.util.List;

public class ListResponse {
    public List<TopUser> results;
}
