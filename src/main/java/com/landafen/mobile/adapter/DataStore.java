/*
 * Reads and writes the app's SQLite data through a DbHelper, over three tables: IGUsers, IGPosts
 * and LMResults. The query methods return open Cursors for cursor-backed adapters, and the caller
 * must close them. The list and find methods copy rows into model objects through their fromCursor
 * factories. The save methods insert rows, and those for users and posts replace an existing row
 * on conflict. Each method asks the helper for a database on every call, so no database handle is
 * held between calls.
 */
package com.landafen.mobile.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.landafen.mobile.IGUser;
import com.landafen.mobile.PeriodStats;
import com.landafen.mobile.Post;
import com.landafen.mobile.util.DbHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataStore {

    /**
     * The single owner of the database connection; close releases it.
     */
    private DbHelper helper;

    public DataStore(Context context) {
        this.helper = new DbHelper(context);
    }

    /**
     * A null limit returns every row. A non-null excludeId leaves out that one user id. Rows are
     * ordered by likes_count, highest first.
     */
    public Cursor queryUsers(Long limit, String excludeId) {
        // The Cursor stays open and belongs to the caller. A limit of 10 becomes the LIMIT text
        // "10".
        return helper.getReadableDatabase()
                .query("IGUsers", new String[]{"id", "name", "image", "likes_count"}, (excludeId == null) ? null : "id != ?", (excludeId == null) ? null : new String[]{excludeId}, null, null, "likes_count DESC", (limit == null) ? null : limit.toString());
    }

    /**
     * Returns every post with no filter or limit, ordered by likes_count, highest first. The
     * caller closes the Cursor.
     */
    public Cursor queryPosts() {
        return helper.getReadableDatabase()
                .query("IGPosts", new String[]{"id", "date_processed", "post_date", "url", "image", "likes_count"}, null, null, null, null, "likes_count DESC");
    }

    // fetch users
    public List<IGUser> listUsers(Long limit) {
        // Unlike queryUsers, limit must be non-null, because toString is called on it. Rows come
        // back in the same likes_count order, and the Cursor is closed before returning.
        List<IGUser> items = new ArrayList<IGUser>();
        Cursor cursor = helper.getReadableDatabase()
                .query(
                        "IGUsers",
                        new String[]{"id", "name", "image", "likes_count"},
                        null,
                        null,
                        null,
                        null,
                        "likes_count DESC",
                        limit.toString()
                );

        while (cursor.moveToNext()) {
            items.add(IGUser.fromCursor(cursor));
        }
        cursor.close();

        return items;
    }

    public List<Post> listPosts(Long limit, Date date) {
        List<Post> items = new ArrayList<Post>();
        // The date must match date_processed to the exact millisecond: a Date whose getTime is
        // 1000 gives "date_processed = 1000". Locale.ENGLISH keeps the digits ASCII in the SQL. A
        // null date returns posts from all dates. Limit must be non-null.
        Cursor      cursor      = helper.getReadableDatabase()
                                        .query(
                                            "IGPosts",
                                            new String[]{"id", "date_processed", "post_date", "url", "image", "likes_count"},
                                            (date == null) ? null : String.format(Locale.ENGLISH, "date_processed = %d", date.getTime()),
                                            null,
                                            null,
                                            null,
                                            "likes_count DESC",
                                            limit.toString()
                                        );

        while (cursor.moveToNext()) {
            items.add(Post.fromCursor(cursor));
        }
        cursor.close();

        return items;
    }

    // save period stats and return a boolean to verify it's saving.
    public boolean saveResult(PeriodStats result) {
        // A missing date is filled with the current time on the passed object itself, so the
        // caller sees the change.
        if (result.getDate() == null) {
            result.setDate(new Date());
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", result.getDate().getTime());
        values.put("total_likes", result.getTotalLikes());
        values.put("total_posts", result.getTotalPosts());
        values.put("period_type", result.getPeriod().getValue());

        // insert returns -1 on failure, which becomes false below.
        long newRowId = db.insert("LMResults", null, values);

        return (-1 != newRowId);
    }

    // get an User by Id
    public IGUser findUser(String id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        IGUser user = null;

        // Passing null as the columns selects every column. If no row matches, moveToFirst is
        // false and null is returned.
        Cursor  cursor  = db.query(
            "IGUsers",
            null,
            "id = ?",
            new String[]{String.valueOf(id)},
            null,
            null,
            null
        );

        if (cursor.moveToFirst()) {
            user = IGUser.fromCursor(cursor);
        }

        cursor.close();

        return user;
    }

    // get the period stats saved at the given date, or the latest one when no date is set
    public PeriodStats findResult(Date date) {
        PeriodStats result = null;

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        // without a date, select the row with the latest date
        if (date == null) {
            // SQLite fills the other plain columns of a single-MAX aggregate from the row that
            // holds the maximum.
            cursor = db.query(
                "LMResults",
                new String[]{
                    "id",
                    "MAX(date) as date",
                    "total_likes",
                    "total_posts",
                    "period_type"
                },
                null,
                null,
                null,
                null,
                null
            );
        } else {
            // Like listPosts, the given date must equal the stored date to the millisecond.
            cursor = db.query(
                "LMResults",
                new String[]{
                    "id",
                    "date",
                    "total_likes",
                    "total_posts",
                    "period_type"
                },
                String.format(
                    Locale.ENGLISH,
                    "date = %d",
                    date.getTime()
                ),
                null,
                null,
                null,
                null
            );
        }

        if ((null != cursor) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
            result = PeriodStats.fromCursor(cursor);
        }
        cursor.close();

        return result;
    }

    public boolean saveUser(String id, String name, String image, Long likes) {
        // The existing row is read before the write, so repeated saves add up: a stored count of
        // 10 plus likes of 5 stores 15.
        IGUser currentUser = findUser(id);
        Long totalLikes = likes;
        if (null != currentUser) {
            totalLikes = currentUser.getLikesCount() + likes;
        }

        // Gets the data repository in write mode
        SQLiteDatabase  db      = helper.getWritableDatabase();
        ContentValues   values  = new ContentValues();

        values.put("id", id);
        values.put("name", name);
        values.put("image", image);
        values.put("likes_count", totalLikes);

        // update the user instead if it exists
        long newRowId = db.insertWithOnConflict(
            "IGUsers",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        );

        return (-1 != newRowId);
    }

    /**
     * Unlike saveUser, likes overwrite the stored count rather than add to it. processedDate and
     * postDate must both be non-null.
     */
    public boolean savePost(String id, String url, String image, Date processedDate, Date postDate, Long likes) {
        // Gets the data repository in write mode
        SQLiteDatabase db     = helper.getWritableDatabase();
        ContentValues  values = new ContentValues();

        values.put("id", id);
        values.put("date_processed", processedDate.getTime());
        values.put("url", url);
        values.put("image", image);
        values.put("post_date", postDate.getTime());
        values.put("likes_count", likes);

        // A post with a conflicting key is replaced as a whole, including date_processed.
        long newRowId = db.insertWithOnConflict(
            "IGPosts",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        );

        return (-1 != newRowId);
    }

    public Post findTopPost() {
        Post result = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        // Same single-MAX rule as in findResult: the other columns come from the post with the
        // most likes.
        Cursor cursor = db.query(
            "IGPosts",
            new String[]{
                "id",
                "date_processed",
                "post_date",
                "url",
                "image",
                "MAX(likes_count) as likes_count"
            },
            null,
            null,
            null,
            null,
            null
        );

        if (cursor.moveToFirst()) {
            result = Post.fromCursor(cursor);
            cursor.close();
        }

        return result;
    }

    /**
     * The table name is used as given. The result is true whatever number of rows was deleted.
     */
    public boolean clearTable(String tableName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(tableName, null, null);
        return true;
    }

    /**
     * Deletes rows only; the three tables remain.
     */
    public boolean clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("IGPosts", null, null);
        db.delete("IGUsers", null, null);
        db.delete("LMResults", null, null);
        return true;
    }

    public void close() {
        // A later call to the helper's get database methods opens the database again.
        helper.close();
    }
}
