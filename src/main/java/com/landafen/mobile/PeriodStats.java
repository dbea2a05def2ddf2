/*
 * Value holder for one stored row of like and post totals tied to a user, a date and a period,
 * built from a database cursor by fromCursor.
 */
package com.landafen.mobile;

import android.database.Cursor;

import com.landafen.mobile.ULMConfig.Period;

import java.util.Date;

public class PeriodStats {
  protected Date date;
  protected Long userId;
  protected Long totalLikes;
  protected Long totalPosts;
  protected Period period;

  public PeriodStats(Long userId, Date date, Long totalLikes, Long totalPosts, Period period) {
    this.userId = userId;
    this.date = date;
    this.totalLikes = totalLikes;
    this.totalPosts = totalPosts;
    this.period = period;
  }

  /**
   * Reads the id, date, total_likes, total_posts and period_type columns, and returns null only
   * when id and date both read as 0. A missing column gives index -1 and the read throws.
   * period_type goes through Period.fromIndex, so a value outside 0..5 throws too.
   */
  public static PeriodStats fromCursor(Cursor cursor) {
    Long userId = cursor.getLong(cursor.getColumnIndex("id"));
    Long dateMillis = cursor.getLong(cursor.getColumnIndex("date"));
    Long totalLikes = cursor.getLong(cursor.getColumnIndex("total_likes"));
    Long totalPosts = cursor.getLong(cursor.getColumnIndex("total_posts"));
    int periodId = cursor.getInt(cursor.getColumnIndex("period_type"));

    if (userId != 0 || dateMillis != 0){
      return new PeriodStats(userId, new Date(dateMillis), totalLikes, totalPosts, Period.fromIndex(periodId));
    } else {
      return null;
    }


  }

  public Date getDate() {

    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Long getTotalLikes() {
    return totalLikes;
  }

  public Long getTotalPosts() {
    return totalPosts;
  }

  public Period getPeriod() {
    return period;
  }
}
