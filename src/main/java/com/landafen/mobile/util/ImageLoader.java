/*
 * Wraps Universal Image Loader. One method builds the configuration, with disk caching on by
 * default, and the other displays a URI with a placeholder. The library singleton must be
 * initialised with that configuration before displayImage runs, or the library throws
 * IllegalStateException.
 */
package com.landafen.mobile.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's helper around Universal Image Loader.
 */
public class ImageLoader {

    public static ImageLoaderConfiguration initImageLoader(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

        return new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build();
    }

    /**
     * Shows the image at uri (http, https or file); the placeholder shows while it loads, for an
     * empty uri and when the load fails. Nothing is kept in memory, so a rewritten file shows anew.
     */
    public static void displayImage(ImageView view, String uri, int placeholderRes) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderRes)
                .showImageForEmptyUri(placeholderRes)
                .showImageOnFail(placeholderRes)
                .cacheOnDisk(true)
                .build();

        // The library class is written out in full because this helper shares its simple name.
        // Loading is asynchronous, and the view keeps the placeholder until the image arrives.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, view, options);
    }
}
