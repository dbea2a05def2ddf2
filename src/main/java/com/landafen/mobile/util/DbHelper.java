/*
 * Defines the SQLite schema: per-user like totals, scanned posts, and one row per calculation
 * result.
 */
package com.landafen.mobile.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables that DataStore reads and writes.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        // Version 1. SQLiteOpenHelper calls onCreate only when the database file does not exist
        // yet, and calls onUpgrade only when this number rises above the stored one.
        super(context, "likemeter.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // User and post ids are TEXT keys. LMResults uses an autoincrement integer key, so every
        // saved result becomes a new row.
        db.execSQL("CREATE TABLE IGUsers (id TEXT PRIMARY KEY, name TEXT, image TEXT, likes_count INTEGER)");
        db.execSQL("CREATE TABLE IGPosts (id TEXT PRIMARY KEY, date_processed INTEGER, post_date INTEGER,"
                + " url TEXT, image TEXT, likes_count INTEGER)");
        db.execSQL("CREATE TABLE LMResults (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER,"
                + " total_likes INTEGER, total_posts INTEGER, period_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
