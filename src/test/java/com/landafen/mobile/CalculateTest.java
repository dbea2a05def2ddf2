/*
 * Runs the Calculate flow end to end against the stub servers. Each test signs in, waits for the
 * profile, picks a period in the popup, lets ProgressActivity scan and save posts, and checks that
 * ResultsActivity opens. It then checks the stored users, posts and result and the single upload
 * to the backend. The first test also pauses mid-scan to show saving stops; the second gives posts
 * chosen timestamps to check the last-month filter.
 */
package com.landafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landafen.mobile.adapter.DataStore;
import com.landafen.mobile.util.Session;
import com.landafen.stubs.InstagramServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CalculateTest extends AppTest {

    /** Signs in, starts the app and picks the period at position of the Calculate popup. */
    private ActivityController<ProgressActivity> calculate(int position) throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A positive media count shows the profile has loaded before the button is used.
        waitUntil(() -> Session.getCurrentUser().getMediaCount() > 0);

        main.findViewById(R.id.btn_calculate).performClick();
        clickPopupItem(main, position);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProgressActivity.class.getName(), started.intent.getComponent().getClassName());
        // ProgressActivity must be started for a result with request code 555.
        assertEquals(555, started.requestCode);
        // Built from the captured intent so it receives the chosen period.
        return Robolectric.buildActivity(ProgressActivity.class, started.intent).setup();
    }

    /** Waits until the scan opens ResultsActivity; the intents started before it are passed over. */
    private static void resultsOpened(ProgressActivity activity) throws Exception {
        waitUntil(() -> {
            // getNextStartedActivity removes each intent it returns, so earlier starts are skipped
            // one per poll until ResultsActivity's intent appears.
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(ResultsActivity.class.getName());
        });
        // The scan activity finishes itself once it opens the results.
        assertTrue(activity.isFinishing());
    }

    private static int savedPosts() {
        Cursor posts = ULMApplication.getDatabase().queryPosts();
        int count = posts.getCount();
        // Closed so that counting leaves no open cursor behind.
        posts.close();
        return count;
    }

    @Test
    public void calculateScansAllPagesPausesAndOpensResults() throws Exception {
        // Position 0 is the all-time period, as the ALL and "total" checks below confirm.
        ActivityController<ProgressActivity> controller = calculate(0);
        ProgressActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.progress_recycler_view);
        AtomicInteger lastInserted = new AtomicInteger(-1);
        // Records the start position of each insertion into the grid, so the test can check that
        // the fifth item, index 4, came last.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                lastInserted.set(positionStart);
            }
        });
        // Pausing only after one post is saved makes sure the scan has started.
        waitUntil(() -> savedPosts() >= 1);

        controller.pause();
        // The post in hand and its half-second rest finish; the next one waits at the gate.
        Thread.sleep(1000);
        // held is the count once the pause has settled. The same count 1.2 s later shows nothing
        // was saved meanwhile, and a count below 5 shows the scan stopped before the end.
        int held = savedPosts();
        Thread.sleep(1200);
        assertEquals(held, savedPosts());
        assertTrue(held < 5);
        controller.resume();

        resultsOpened(activity);
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(4, lastInserted.get());
        assertEquals("* 13", text(activity.getWindow().getDecorView(), R.id.progress_text));

        DataStore db = ULMApplication.getDatabase();
        Map<String, Long> likers = new HashMap<>();
        for (IGUser user : db.listUsers(10L)) {
            likers.put(user.getName(), user.getLikesCount());
        }
        Map<String, Long> expected = new HashMap<>();
        expected.put("anna", 4L);
        expected.put("ben", 3L);
        expected.put("cara", 2L);
        expected.put("dan", 2L);
        assertEquals(expected, likers);

        // null asks for the latest result.
        PeriodStats stats = db.findResult(null);
        assertEquals(Long.valueOf(13), stats.getTotalLikes());
        assertEquals(Long.valueOf(5), stats.getTotalPosts());
        assertEquals(ULMConfig.Period.ALL, stats.getPeriod());
        assertEquals(5, db.listPosts(9L, stats.getDate()).size());

        assertEquals(1, backend.posted.size());
        JsonObject posted = backend.posted.get(0);
        assertEquals("total", posted.get("period").getAsString());
        // The all-time period has no number, so that field is absent from the form.
        assertFalse(posted.has("number"));
        assertEquals(13, posted.get("likes").getAsLong());
        assertEquals("lena_likes", posted.get("name").getAsString());
        assertEquals("1001", posted.get("id").getAsString());
    }

    @Test
    public void lastMonthCountsOnlyLastMonthsPosts() throws Exception {
        // Builds four post times in epoch seconds: a minute ago in this month, the 10th and the
        // last day of last month at noon, and a day in the month before. Only the two last-month
        // posts should count.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        lastMonth.set(Calendar.HOUR_OF_DAY, 12);
        Calendar lastDay = (Calendar) lastMonth.clone();
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        Calendar monthBefore = (Calendar) lastMonth.clone();
        monthBefore.add(Calendar.MONTH, -1);
        long[] times = {System.currentTimeMillis() / 1000 - 60, lastMonth.getTimeInMillis() / 1000,
                lastDay.getTimeInMillis() / 1000, monthBefore.getTimeInMillis() / 1000};
        startInstagram(new InstagramServer(editedData("instagram.json", data -> {
            JsonArray posts = data.getAsJsonArray("posts");
            // Keeps the first four posts of the data file, one for each time.
            while (posts.size() > times.length) {
                posts.remove(times.length);
            }
            for (int i = 0; i < times.length; i++) {
                posts.get(i).getAsJsonObject().addProperty("created_time", times[i]);
            }
        })));

        // Position 2 of the popup is last month.
        ProgressActivity activity = calculate(2).get();
        resultsOpened(activity);

        DataStore db = ULMApplication.getDatabase();
        PeriodStats stats = db.findResult(null);
        assertEquals(ULMConfig.Period.LAST_MONTH, stats.getPeriod());
        assertEquals(Long.valueOf(2), stats.getTotalPosts());
        assertEquals(Long.valueOf(5), stats.getTotalLikes());
        List<Post> posts = db.listPosts(9L, stats.getDate());
        assertEquals(2, posts.size());
        assertEquals("p3", posts.get(0).getPostId());
        assertEquals("p2", posts.get(1).getPostId());
        JsonObject posted = backend.posted.get(0);
        assertEquals("month", posted.get("period").getAsString());
        // Calendar.MONTH is zero-based, so adding 1 gives the month number 1 to 12 that is sent.
        assertEquals(String.valueOf(lastMonth.get(Calendar.MONTH) + 1), posted.get("number").getAsString());
    }
}
