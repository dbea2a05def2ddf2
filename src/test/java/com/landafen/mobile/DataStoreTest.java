/*
 * Tests DataStore directly. Repeated saves of a user add up their likes, the latest result is
 * returned when no date is given, and post lists are filtered by run date and ordered by likes.
 */
package com.landafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landafen.mobile.adapter.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Robolectric gives each test a fresh application, and the null check on an empty result table
     * relies on the database starting with no rows.
     */
    private final DataStore db = ULMApplication.getDatabase();

    @Test
    public void likesAddUpPerUser() {
        db.saveUser("2001", "anna", null, 40L);
        // Same id, so the likes add up to 45 and the non-null picture replaces the earlier null
        // one.
        db.saveUser("2001", "anna", "anna.png", 5L);
        db.saveUser("2002", "ben", null, 1L);

        List<IGUser> users = db.listUsers(8L);
        assertEquals(2, users.size());
        assertEquals(Long.valueOf(45), users.get(0).getLikesCount());
        assertEquals("anna.png", users.get(0).getImageUrl());
        assertEquals(Long.valueOf(45), db.findUser("2001").getLikesCount());
    }

    @Test
    public void latestResultWinsAndNoneGivesNull() {
        // An empty result table gives null rather than an exception.
        assertNull(db.findResult(null));

        // This result is saved before the older one yet is found as the latest, so the choice goes
        // by date, not by insertion order.
        db.saveResult(new PeriodStats(null, new Date(2000L), 30L, 3L, ULMConfig.Period.LAST_YEAR));
        db.saveResult(new PeriodStats(null, new Date(1000L), 10L, 1L, ULMConfig.Period.ALL));

        PeriodStats latest = db.findResult(null);
        assertEquals(new Date(2000L), latest.getDate());
        assertEquals(Long.valueOf(30), latest.getTotalLikes());
        assertEquals(ULMConfig.Period.LAST_YEAR, latest.getPeriod());
        assertEquals(Long.valueOf(10), db.findResult(new Date(1000L)).getTotalLikes());
    }

    @Test
    public void listPostsKeepsOneRunByLikes() {
        Date run = new Date(5000L);
        db.savePost("a", "link-a", "a.png", run, new Date(1L), 2L);
        db.savePost("b", "link-b", "b.png", run, new Date(2L), 7L);
        db.savePost("c", "link-c", "c.png", new Date(6000L), new Date(3L), 9L);

        // Only a and b belong to this run, and b with 7 likes comes before a with 2.
        List<Post> posts = db.listPosts(9L, run);
        assertEquals(2, posts.size());
        assertEquals("b", posts.get(0).getPostId());
        assertEquals("link-b", posts.get(0).getUrl());
        assertEquals("b.png", posts.get(0).getImageUrl());
        // A null run lists the posts of every run.
        assertEquals(3, db.listPosts(9L, null).size());
        // c has the most likes across all runs.
        assertEquals("c", db.findTopPost().getPostId());
    }
}
