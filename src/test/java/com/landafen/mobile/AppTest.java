package com.landafen.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landafen.stubs.BackendServer;
import com.landafen.stubs.InstagramServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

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
        instagram = new InstagramServer();
        backend = new BackendServer();
        System.setProperty("instagram.api.url", instagram.start(0));
        System.setProperty("landafen.backend.url", backend.start(0));
    }

    @After
    public void stopServers() {
        instagram.stop();
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
