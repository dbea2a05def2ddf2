/*
 * Model of one post, with its links, dates and like count, read from a database cursor. A post
 * counts as processed once it has a processed date.
 */
package com.landafen.mobile;

import android.database.Cursor;

import java.util.Date;

public class Post {
  protected String postId;
  protected String imageUrl;
  protected String url;
  protected Date postDate;
  protected Date processedDate;
  protected Long likesCount;

  public Post(String postId, String url, String imageUrl, Date postDate, Date processedDate, Long likesCount) {
    this.postId = postId;
    this.url = url;
    this.imageUrl = imageUrl;
    this.postDate = postDate;
    this.processedDate = processedDate;
    this.likesCount = likesCount;
  }

  /**
   * A missing column gives index -1 and the read throws. A NULL date_processed gives a null
   * processed date, so the post reads as not processed.
   */
  public static Post fromCursor(Cursor cursor) {
    String pid = cursor.getString(cursor.getColumnIndex("id"));
    // This is read before the NULL check below and is used only when the column is not NULL.
    Long processedMillis = cursor.getLong(cursor.getColumnIndex("date_processed"));
    String purl = cursor.getString(cursor.getColumnIndex("url"));
    String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
    Long postDateMillis = cursor.getLong(cursor.getColumnIndex("post_date"));
    Long postLikes = cursor.getLong(cursor.getColumnIndex("likes_count"));

    // A post date of 0 still yields a Date at the epoch rather than null, so only the processed
    // date can be null.
    return new Post(pid, purl, imageUrl, new Date(postDateMillis),
        cursor.isNull(cursor.getColumnIndex("date_processed")) ? null : new Date(processedMillis), postLikes);
  }

  public String getPostId() {
    return postId;
  }

  /**
   * Setting a date here marks the post processed, and null marks it unprocessed again.
   */
  public void setProcessedDate(Date processedDate) {
    this.processedDate = processedDate;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public Long getLikesCount() {
    return likesCount;
  }

  public Date getPostDate() {
    return postDate;
  }

  public String getUrl() {
    return url;
  }

  /**
   * True whenever processedDate is set.
   */
  public Boolean isProcessed() {
    return processedDate!= null;
  }
}
