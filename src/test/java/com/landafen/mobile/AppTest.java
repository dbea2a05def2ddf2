/*
 * Base class for the Robolectric app tests. Before each test it starts fresh backend and Instagram
 * stub servers and points the URL system properties at them; after each test it stops both.
 * Helpers let tests swap in a server fed with edited JSON, store a sign-in, run the main looper
 * until a condition holds, wait for queued AsyncTasks, and search view trees for popup items,
 * labels and buttons.
 */
package com.landafen.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landafen.mobile.util.UserPrefs;
import com.landafen.stubs.BackendServer;
import com.landafen.stubs.InstagramServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Base of the tests: both stand-in servers run on loopback and the URL settings point at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected InstagramServer instagram;
    protected BackendServer backend;

    @Before
    public void startServers() throws Exception {
        startInstagram(new InstagramServer());
        startBackend(new BackendServer());
    }

    @After
    public void stopServers() {
        // Both fields are set by startServers, which runs before every test.
        instagram.stop();
        backend.stop();
    }

    protected void startInstagram(InstagramServer server) throws Exception {
        // Stopping the old server lets a test replace the default one mid-test, for example with
        // one fed by editedData.
        if (instagram != null) {
            instagram.stop();
        }
        instagram = server;
        // The property is set after the server starts, so clients built later reach the new
        // server; ApiClient reads its property on every createService call.
        System.setProperty("instagram.api.url", instagram.start(0));
    }

    protected void startBackend(BackendServer server) throws Exception {
        if (backend != null) {
            backend.stop();
        }
        backend = server;
        System.setProperty("landafen.backend.url", backend.start(0));
    }

    /** A copy of a data file of stubs/data, changed by edit. */
    protected static File editedData(String name, Consumer<JsonObject> edit) throws Exception {
        Gson gson = new Gson();
        // Paths are relative to the working directory, and the file is read as UTF-8 JSON.
        JsonObject data = gson.fromJson(new String(Files.readAllBytes(new File("stubs/data", name).toPath()),
                StandardCharsets.UTF_8), JsonObject.class);
        edit.accept(data);
        // The copy is written under target with an "edited-" prefix; editing the same file twice
        // in one run overwrites it.
        File copy = new File("target", "edited-" + name);
        Files.write(copy.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    /** Stores the stand-in's token and user as a sign-in before the app started would have. */
    protected void signIn() {
        UserPrefs prefs = UserPrefs.getInstance(ULMApplication.getContext());
        // The token comes from the running Instagram server, and the name and id match what the
        // tests later expect in uploads.
        prefs.setToken(instagram.token());
        prefs.setUser("lena_likes", null, "1001");
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the main-looper messages already queued, so callbacks posted from background
            // threads are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out");
            }
            // The short sleep lets background threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Waits for the AsyncTasks started so far, which run one after the other, and their results. */
    public static void finishTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // AsyncTask.execute uses the serial executor, so this marker runs only after the tasks
        // queued before it. waitUntil then idles the looper to deliver their results.
        AsyncTask.execute(() -> done.set(true));
        waitUntil(done::get);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the item at position of the popup menu that the activity shows last. */
    protected static void clickPopupItem(Activity activity, int position) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The last view added to the window manager is taken as the popup, and its first ListView,
        // found depth-first, holds the items.
        ListView list = (ListView) find(windows.get(windows.size() - 1), view -> view instanceof ListView);
        // The item id passed equals the position.
        list.performItemClick(null, position, position);
    }

    protected static View withText(View root, String text) {
        // Matches the whole text exactly.
        return find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text));
    }

    protected static View find(View view, Predicate<View> wanted) {
        // Searches pre-order and depth-first: the view itself is tested first, then its children
        // in order. The first match wins, and null means none was found.
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
