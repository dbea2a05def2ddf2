/*
 * Builds Retrofit clients for the app backend and checks connectivity. The base URL is read from a
 * system property on every createService call, so a changed property affects only services created
 * afterwards.
 */
package com.landafen.mobile.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * The app backend's base URL, from the system property landafen.backend.url.
     */
    public static String baseUrl() {
        // Retrofit requires a base URL that ends in "/", so an override must keep the trailing
        // slash.
        return System.getProperty("landafen.backend.url", "http://config.app-backend.example/api/");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; so does a network that exists but
        // is not connected.
        return network != null && network.isConnected();
    }

    /**
     * Each call builds a new Retrofit instance, and JSON bodies are converted with Gson.
     */
    public static ApiService createService() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
