/*
 * Checks the Top tab's two pages, Best and Latest, against the test backend: both list the same
 * users in different orders, and the Best page shows a two-digit position and a like count per
 * row. When the backend is down the page shows its empty view with no rows, and a pause and resume
 * of the activity reloads it.
 */
package com.landafen.mobile;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.landafen.stubs.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TopTest extends AppTest {

    /** The page of the Top tab: 0 Best, 1 Latest. */
    private static View page(MainActivity activity, int index) {
        // Index 1 of the activity's fragments is taken as the Top tab; if fragments were added in
        // another order, every lookup here would land on the wrong page.
        Fragment top = activity.getSupportFragmentManager().getFragments().get(1);
        return top.getChildFragmentManager().getFragments().get(index).getView();
    }

    private static String username(View page, int row) {
        RecyclerView list = page.findViewById(R.id.list);
        // The row index is a child index of the RecyclerView, so it reaches only rows that are
        // laid out.
        return text(list.getChildAt(row), R.id.top_username);
    }

    @Test
    public void bestAndLatestListTheBackendsResultsInTheirOrders() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();

        View best = page(activity, 0);
        View latest = page(activity, 1);
        assertEquals("maria_k", username(best, 0));
        assertEquals("tom_r", username(best, 1));
        assertEquals("* 540", text(((RecyclerView) best.findViewById(R.id.list)).getChildAt(0), R.id.top_count));
        // Positions are zero-padded to two digits, so the first row reads 01.
        assertEquals("01", text(((RecyclerView) best.findViewById(R.id.list)).getChildAt(0), R.id.top_position));
        assertEquals("tom_r", username(latest, 0));
        assertEquals("maria_k", username(latest, 1));
        assertEquals(View.GONE, best.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void failingBackendShowsTheEmptyViewUntilAReloadSucceeds() throws Exception {
        // Stopped before setup, so the first loads of both pages fail.
        backend.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        View best = page(controller.get(), 0);
        assertEquals(View.VISIBLE, best.findViewById(R.id.list_empty).getVisibility());
        assertEquals(0, ((RecyclerView) best.findViewById(R.id.list)).getAdapter().getItemCount());

        startBackend(new BackendServer());
        // The same page view is checked after resuming, so the reload fills the existing list
        // rather than a new page.
        controller.pause().resume();
        finishTasks();
        assertEquals(View.GONE, best.findViewById(R.id.list_empty).getVisibility());
        assertEquals("maria_k", username(best, 0));
    }
}
