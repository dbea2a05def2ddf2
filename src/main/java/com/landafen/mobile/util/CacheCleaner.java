/*
 * Walks the internal and external cache directories recursively and deletes files last modified at
 * or before a cutoff. The directories themselves are kept.
 */
package com.landafen.mobile.util;

import android.content.Context;

import java.io.File;

public class CacheCleaner {

    /**
     * Deletes the app's cached files older than the given number of days; 0 deletes them all.
     */
    public static void clean(Context context, int days) {
        // The 24L makes the product long, so large day counts can't overflow int. For example, 7
        // days is 604,800,000 ms back.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File dir : new File[]{context.getCacheDir(), context.getExternalCacheDir()}) {
            deleteOlder(dir, limit);
        }
    }

    private static void deleteOlder(File dir, long limit) {
        // getExternalCacheDir can return null when external storage is unavailable, and listFiles
        // returns null for a non-directory or on an I/O error; both end this branch of the walk.
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteOlder(file, limit);
            } else if (file.lastModified() <= limit) {
                file.delete();
            }
        }
    }
}
