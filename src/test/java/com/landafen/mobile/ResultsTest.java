/*
 * Checks the results screen: the images drawn for the posts and likers tabs and saved as JPEGs in
 * the results directory, and the share flow that adds the top likers as tags to the configured
 * share text. Each test stores posts from one scan plus an older post, two likers and a last-week
 * result, then starts MainActivity. ResultsActivity is started on top, and queued tasks are
 * finished before saved files or views are read.
 */
package com.landafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.landafen.mobile.adapter.DataStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Date;

public class ResultsTest extends AppTest {

    private MainActivity main;

    /** The app started and signed in, with one scan's posts, likers and result stored. */
    private void startWithAResult() throws Exception {
        signIn();
        DataStore db = ULMApplication.getDatabase();
        Date run = new Date();
        db.savePost("p1", "https://instagram.example/p/p1/", picture("post1.png"), run, new Date(), 4L);
        db.savePost("p2", "https://instagram.example/p/p2/", picture("post2.png"), run, new Date(), 2L);
        db.savePost("p3", "https://instagram.example/p/p3/", picture("post3.png"), run, new Date(), 3L);
        // Epoch-dated with 99 likes: being from another run, it would top the grid if it were not
        // left out, which the first pixel check rules out.
        db.savePost("old", "https://instagram.example/p/old/", picture("post4.png"), new Date(0), new Date(0), 99L);
        db.saveUser("2001", "anna", picture("anna.png"), 4L);
        db.saveUser("2002", "ben", picture("ben.png"), 3L);
        db.saveResult(new PeriodStats(null, run, 9L, 3L, ULMConfig.Period.LAST_WEEK));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Points at the test API host: a base ending in v1/ becomes the same host with files/ and the
     * name, e.g. files/post1.png.
     */
    private static String picture(String name) {
        return System.getProperty("instagram.api.url").replace("v1/", "files/" + name);
    }

    /**
     * Decodes a file saved in the results directory; decodeFile gives null when the file is
     * missing.
     */
    private static Bitmap saved(String name) {
        return BitmapFactory.decodeFile(new File(ULMApplication.getResultsDir(), name).getPath());
    }

    @Test
    public void bothTabsDrawAndSaveTheirImages() throws Exception {
        startWithAResult();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        finishTasks();

        assertNotNull(((ImageView) results.findViewById(R.id.result_image_view)).getDrawable());
        Bitmap posts = saved("likemeter_results.jpg");
        assertEquals(640, posts.getWidth());
        assertEquals(774, posts.getHeight());
        // The grid starts below the 86px header: the top post of the run first, the older run left out.
        int first = posts.getPixel(100, 146);
        assertTrue(Color.red(first) > 200 && Color.green(first) < 100);
        // x 313 lies in the grid's second cell; high red and green there, unlike the first cell's
        // low green, tell the 3-like post apart from the 4-like one.
        int second = posts.getPixel(313, 146);
        assertTrue(Color.red(second) > 200 && Color.green(second) > 180);

        // The likers tab is saved under its own name and comes out square.
        Bitmap users = saved("likemeter_results_users.jpg");
        assertEquals(640, users.getWidth());
        assertEquals(640, users.getHeight());
    }

    @Test
    public void shareTagsTheTopLikersAndFallsBackToText() throws Exception {
        startWithAResult();
        // The share text comes from the backend config, so the test waits for it before building
        // the expected strings.
        waitUntil(() -> ULMApplication.getConfig().getShareText().equals("My likes, counted by Likemeter"));
        // The likers are appended as @-tags in rank order, 4 likes before 3.
        String text = "My likes, counted by Likemeter @anna @ben";

        // With no image the intent is plain text carrying only the tagged text.
        Intent textOnly = main.createShareIntent(null);
        assertEquals("text/plain", textOnly.getType());
        assertEquals(text, textOnly.getStringExtra(Intent.EXTRA_TEXT));

        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        finishTasks();
        results.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(results).getNextStartedActivity();
        // Clicking share may start other activities first; the loop skips them up to the
        // ACTION_SEND intent, which carries the saved image as a stream.
        while (!Intent.ACTION_SEND.equals(share.getAction())) {
            share = shadowOf(results).getNextStartedActivity();
        }
        assertEquals("image/*", share.getType());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
