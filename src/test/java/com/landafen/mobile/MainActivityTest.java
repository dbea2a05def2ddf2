/*
 * Drives MainActivity under Robolectric against the stub servers. It covers the toolbar and the
 * two tabs, the backend config applied for the device language, the sign-in dialog and sign-in
 * link, the storage-permission snackbar and denial toast, and the toast shown without a network.
 */
package com.landafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.landafen.mobile.util.UserPrefs;
import com.landafen.stubs.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsToolbarAndTwoTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Likemeter", toolbar.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        String[] titles = activity.getResources().getStringArray(R.array.main_nav_titles);
        assertEquals(2, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            // Each tab uses a custom view whose title label must match the string array, in order.
            assertEquals(titles[i], text(tabs.getTabAt(i).getCustomView(), R.id.tab_title));
        }
        assertTrue(tabs.getTabAt(0).getCustomView().isSelected());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        // Changing the pager page also moves the selected state between the tab views.
        assertTrue(tabs.getTabAt(1).getCustomView().isSelected());
        assertFalse(tabs.getTabAt(0).getCustomView().isSelected());
        // The fragment manager lists the fragments in pager order: the profile first, then the top
        // lists.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ProfileFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof TopFragment);
    }

    @Test
    public void startAppliesTheConfigForTheLanguageEvenWithoutACid() throws Exception {
        Locale original = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block restores it for later tests.
        Locale.setDefault(new Locale("ru"));
        try {
            // Removing cid from the language's config checks that this config is still applied
            // without that key.
            startBackend(new BackendServer(editedData("backend.json",
                    data -> data.getAsJsonObject("config").getAsJsonObject("ru").remove("cid"))));
            ULMConfig config = ULMApplication.getConfig();
            // tagUsers is true before the config arrives. setup starts the fetch, and the wait
            // ends once the language config has turned it off.
            assertTrue(config.tagUsers);
            Robolectric.buildActivity(MainActivity.class).setup();
            waitUntil(() -> !config.tagUsers);
            assertEquals("Мои лайки, посчитанные Likemeter", config.getShareText());
            assertEquals("RU", config.country);
        } finally {
            Locale.setDefault(original);
        }
    }

    @Test
    public void signInDialogErrsCancelsAndSignsIn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no stored sign-in, the sign-in dialog shows on start.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Logging in with an empty field shows the auth-failure toast and keeps the dialog open.
        button(dialog, "Log in").performClick();
        assertEquals(activity.getString(R.string.err_auth_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Cancelling closes the dialog with a toast saying sign-in is required.
        button(dialog, "Cancel").performClick();
        assertEquals(activity.getString(R.string.err_auth_required), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // Tapping Calculate while signed out opens the dialog again.
        activity.findViewById(R.id.btn_calculate).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) find(second.getWindow().getDecorView(), view -> view instanceof EditText)).setText(instagram.token());
        // With the server's token typed in, logging in closes the dialog and stores the token.
        button(second, "Log in").performClick();
        assertFalse(second.isShowing());
        assertTrue(activity.isLoggedIn());
        assertEquals(instagram.token(), UserPrefs.getInstance(activity).getToken());
        // The profile label fills in only after the profile loads in the background, hence the
        // wait.
        waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.lbl_profile_username).equals("@lena_likes"));
    }

    @Test
    public void signInLinkStoresTheToken() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("landafen://auth#access_token=" + instagram.token() + "&expires_in=0")));
        assertTrue(controller.get().isLoggedIn());
        assertEquals(instagram.token(), UserPrefs.getInstance(controller.get()).getToken());
    }

    @Test
    public void refusedStoragePermissionToasts() {
        signIn();
        // A true rationale flag makes the activity explain the storage permission in a snackbar
        // before asking for it.
        shadowOf(ULMApplication.getContext().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View snackbarAction = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.msg_perm),
                text(activity.findViewById(R.id.main_layout), android.support.design.R.id.snackbar_text));
        snackbarAction.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Calls the result callback directly with a denial, as if the user refused.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.err_perm_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkToasts() {
        ConnectivityManager manager = (ConnectivityManager) ULMApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null, which
        // ApiClient.isNetworkAvailable treats as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.err_network)));
    }

    private static View button(Dialog dialog, String text) {
        // Buttons are found by their exact visible label.
        return withText(dialog.getWindow().getDecorView(), text);
    }
}
