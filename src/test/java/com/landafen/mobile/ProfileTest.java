/*
 * Drives the main screen's profile header, its top-likers and top-posts lists, sign-out and the
 * return from results under Robolectric. Most tests sign in, store one scan's posts, likers and
 * result in the app database, then start MainActivity and wait until the header shows the
 * signed-in username, which marks the profile load as done. Assertions then read labels from the
 * window's view tree, the database tables and files in the results directory.
 */
package com.landafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.landafen.mobile.adapter.DataStore;
import com.landafen.mobile.util.Session;
import com.landafen.mobile.util.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class ProfileTest extends AppTest {

    /**
     * Builds MainActivity through setup (create, start, resume) and blocks until the username
     * label shows the profile's name, so callers get a loaded header.
     */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> header(activity, R.id.lbl_profile_username).equals("@lena_likes"));
        return activity;
    }

    /**
     * Searches the whole decor view, so ids in the toolbar and in the page content are both found.
     */
    private static String header(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Stores one scan dated at run: two posts with 4 and 2 likes, three users with 2, 4 and 3
     * likes, the first carrying the signed-in id, and a whole-period result with 42 likes.
     */
    private void seed() {
        DataStore db = ULMApplication.getDatabase();
        Date run = new Date();
        db.savePost("p1", "https://instagram.example/p/p1/", null, run, new Date(), 4L);
        db.savePost("p2", "https://instagram.example/p/p2/", null, run, new Date(), 2L);
        db.saveUser("1001", "lena_likes", null, 2L);
        db.saveUser("2001", "anna", null, 4L);
        db.saveUser("2002", "ben", null, 3L);
        db.saveResult(new PeriodStats(null, run, 42L, 2L, ULMConfig.Period.ALL));
    }

    @Test
    public void headerShowsTheProfileAndWritesTheCover() throws Exception {
        signIn();
        seed();
        MainActivity activity = start();

        // The seed holds only two posts, so 5 comes from the fetched profile's media count, the
        // same value the leave-mid-load test reads; 42 is the stored result's like total.
        assertEquals("^ 5", header(activity, R.id.lbl_posts_count));
        assertEquals("* 42", header(activity, R.id.lbl_likes_count));
        // The cover is written some time after the header fills; finishing the tasks once it
        // exists makes sure writing is over before its size is checked.
        File cover = new File(ULMApplication.getResultsDir(), "cover.jpg");
        waitUntil(cover::exists);
        finishTasks();
        assertTrue(cover.length() > 0);
    }

    @Test
    public void unreadableProfileLeavesTheStoredUser() throws Exception {
        UserPrefs prefs = UserPrefs.getInstance(ULMApplication.getContext());
        // A token the API does not accept, so the profile fetch fails and the header must keep the
        // name already stored in the prefs.
        prefs.setToken("not-the-token");
        prefs.setUser("old_name", null, "77");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();

        assertEquals("@old_name", header(activity, R.id.lbl_profile_username));
        assertEquals("old_name", prefs.getUsername());
    }

    @Test
    public void leavingWhileTheProfileAndListsLoadKeepsTheProfile() throws Exception {
        signIn();
        UserPrefs.getInstance(ULMApplication.getContext()).setUser("lena_likes",
                System.getProperty("instagram.api.url").replace("v1/", "files/self.png"), "1001");
        // A port that takes connections and never answers: the config load, queued first, waits
        // on it until the app has been left.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The timeout makes accept throw after 20 s if the app never connects, instead of
            // hanging the test.
            silent.setSoTimeout(20000);
            // Set before setup so the config request that setup starts goes to the silent port.
            System.setProperty("landafen.backend.url", "http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // Returns once the config request has connected, so the activity is torn down while
            // that request is still open.
            Socket config = silent.accept();
            main.pause().stop().destroy();
            // Closing the accepted connection ends the held request with no reply, letting the
            // queued profile work run on after the activity is gone.
            config.close();
        }
        finishTasks();

        // Passing shows the profile load finished and updated the session user even though the
        // activity was destroyed first, and the cover was still written.
        assertEquals(Long.valueOf(5), Session.getCurrentUser().getMediaCount());
        assertTrue(new File(ULMApplication.getResultsDir(), "cover.jpg").exists());
    }

    @Test
    public void listsShowPostsAndLikersWithoutTheUser() throws Exception {
        signIn();
        seed();
        MainActivity activity = start();

        // Three users are seeded but the one with the signed-in id is left out, leaving 2 rows
        // ordered by likes: 4 before 3.
        RecyclerView users = list(activity, R.id.top_users_view);
        assertEquals(2, users.getAdapter().getItemCount());
        assertEquals("anna", text(users.getChildAt(0), R.id.user_title));
        assertEquals("* 4", text(users.getChildAt(0), R.id.user_likes));
        assertEquals("ben", text(users.getChildAt(1), R.id.user_title));
        RecyclerView posts = list(activity, R.id.top_posts_view);
        assertEquals(2, posts.getAdapter().getItemCount());
        // The top post row shows the higher count of the two seeded posts, 4.
        assertEquals("* 4", text(posts.getChildAt(0), R.id.post_title));
    }

    @Test
    public void signOutClearsTokenTablesAndLists() throws Exception {
        signIn();
        seed();
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Logout", toolbar.getMenu().findItem(R.id.action_auth).getTitle().toString());

        // The same menu item signs out; invalidateOptionsMenu rebuilds the menu so the title read
        // below is the new one.
        shadowOf(activity).clickMenuItem(R.id.action_auth);
        activity.invalidateOptionsMenu();
        waitUntil(() -> true);

        assertFalse(activity.isLoggedIn());
        assertNull(UserPrefs.getInstance(activity).getToken());
        assertEquals("Login", toolbar.getMenu().findItem(R.id.action_auth).getTitle().toString());
        // After sign-out the header shows its default name, and posts, users and the stored result
        // are all gone, so both lists have no rows.
        assertEquals("@likemeter", header(activity, R.id.lbl_profile_username));
        DataStore db = ULMApplication.getDatabase();
        assertEquals(0, db.queryPosts().getCount());
        assertEquals(0, db.queryUsers(null, null).getCount());
        assertNull(db.findResult(null));
        assertEquals(0, list(activity, R.id.top_users_view).getAdapter().getItemCount());
        assertEquals(0, list(activity, R.id.top_posts_view).getAdapter().getItemCount());
    }

    @Test
    public void fabOpensResultsAndComingBackPopsTheBackStack() throws Exception {
        signIn();
        MainActivity activity = start();

        activity.findViewById(R.id.fab).performClick();
        // The result below is delivered with receiveResult, matched to this started intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ResultsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(555, started.requestCode);

        // Puts one entry on the back stack so the effect of coming back from results shows as a
        // drop from 1 to 0.
        activity.getSupportFragmentManager().beginTransaction()
                .add(new Fragment(), "shown").addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // A cancelled result from the results screen still empties the back stack.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        waitUntil(() -> true);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
