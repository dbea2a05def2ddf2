/*
 * Hosts the main two-page screen (a profile page and a top page) and owns the session's access
 * token. On start it fetches remote configuration on a background task and opens the login dialog
 * when no token is held. A dialog login, a landafen deep link and a token restored in onCreate all
 * pass through storeAccessToken, which notifies the one registered AuthListener. An interstitial
 * ad is preloaded, shown after a result for request code 555, and reloaded whenever it is closed.
 */
package com.landafen.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blinxbox.restig.auth.DialogError;
import com.blinxbox.restig.auth.InstagramAuthDialog;
import com.blinxbox.restig.auth.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.landafen.mobile.adapter.TabsPagerAdapter;
import com.landafen.mobile.api.ApiClient;
import com.landafen.mobile.util.Analytics;
import com.landafen.mobile.util.CacheCleaner;
import com.landafen.mobile.util.Session;
import com.landafen.mobile.util.UserPrefs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends ULMActivity {

    /**
     * Fetches the init configuration in doInBackground and merges it into the application config
     * on the UI thread in onPostExecute; the response text passes between the two through body,
     * which stays empty when the request fails.
     */
    protected class ConfigLoadingTask extends AsyncTask<String, Void, Void> {

        InputStream stream = null;
        String body = "";

        /**
         * Inserts the first locale into the lang parameter, e.g. "ru" gives
         * init/?os=android&lang=ru after the base URL. Errors in the connect step or the read step
         * are reported to Analytics rather than thrown.
         */
        protected Void fetchConfig(String... locales) {
            try {
                URL url = new URL(String.format(ApiClient.baseUrl() + "init/?os=android&lang=%s", (Object[]) locales));

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setConnectTimeout(3500);

                stream = new BufferedInputStream(con.getInputStream());
            } catch (Exception e) {
                Analytics.trackException(String.format("Error in ConfigLoadingTask doInBackground: (%s) %s", e.getClass().getSimpleName(),
                        e.getMessage()));
            }

            // Runs even if the first block failed; with no stream the read throws, is caught, and
            // body keeps its empty value.
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                stream.close();
                body = sb.toString();
            } catch (Exception e) {
                Analytics.trackException(String.format("Error in ConfigLoadingTask doInBackground: (%s) %s", e.getClass().getSimpleName(),
                        e.getMessage()));
            }

            return null;
        }

        /**
         * Copies only the keys present in the response object onto the shared config: postText
         * becomes the share text, and tagUsers and country are copied as given. An empty or
         * malformed body throws inside the try, is reported to Analytics, and leaves the config
         * untouched.
         */
        protected void applyConfig(Void result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObject = (new JSONObject(body)).getJSONObject("response");

                if (jsonObject != null) {
                    ULMConfig config = ULMApplication.getConfig();

                    if (jsonObject.optString("cid", null) != null) {
                    }

                    if (jsonObject.optString("postText", null) != null) {
                        config.setShareText(jsonObject.getString("postText"));
                    }

                    if (jsonObject.has("tagUsers")) {
                        config.setTagUsers(jsonObject.getBoolean("tagUsers"));
                    }
                    
                    if (jsonObject.has("country")) {
                        config.setCountry(jsonObject.getString("country"));
                    }

                    ULMApplication.setConfig(config);
                }
            } catch (Exception e) {
                Analytics.trackException(String.format("Error in ConfigLoadingTask onPostExecute: (%s) %s", e.getClass().getSimpleName(),
                        e.getMessage()));
            }
        }

        /**
         * Runs off the UI thread, so it only performs network I/O and fills body; the config is
         * changed later in onPostExecute.
         */
        @Override
        protected Void doInBackground(String... params) {
            return fetchConfig(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyConfig(result);
        }
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ShareActionProvider shareProvider;
    private View rootLayout;
    private TabsPagerAdapter pagerAdapter;
    private AuthListener authListener = null;
    private InterstitialAd interstitialAd;
    private InstagramAuthDialog authDialog = null;

    /**
     * Null or empty means logged out (see isLoggedIn); it changes through storeAccessToken, and
     * onDestroy clears it.
     */
    private String accessToken;

    /**
     * Kept from onCreateOptionsMenu so setAuthMenuVisible can act later; null before the menu
     * exists and after onDestroy.
     */
    Menu optionsMenu;

    /**
     * Links the tab strip to the pager and gives each tab an inflated icon-and-title view; tab i
     * uses entry i of main_nav_icons and main_nav_titles, so both arrays need at least as many
     * entries as there are pages. The listener extends the pager listener, so page switching still
     * works while the custom view's selected state follows the tab.
     */
    private void setupTabs(TabLayout tabs, ViewPager pager) {
        tabs.setupWithViewPager(pager);

        tabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getCustomView() != null) {
                    tab.getCustomView().setSelected(true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                if (tab.getCustomView() != null) {
                    tab.getCustomView().setSelected(false);
                }
            }

        });

        TypedArray icons = getResources().obtainTypedArray(R.array.main_nav_icons);
        TypedArray titles = getResources().obtainTypedArray(R.array.main_nav_titles);

        final LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_nav_tab, null);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // Sets the initial selected state by hand because the listener fires only on later
            // changes; this relies on setCurrentItem running before setupTabs, as onCreate does.
            layout.setSelected(i == pager.getCurrentItem());

            if (tab != null) {
                Drawable d = getResources().getDrawable(icons.getResourceId(i, -1));

                if (d != null) {
                    ImageView imageView = (ImageView) layout.findViewById(R.id.tab_image);
                    imageView.setImageDrawable(d);
                }

                TextView view = (TextView) layout.findViewById(R.id.tab_title);
                view.setText(titles.getString(i));

                tab.setCustomView(layout);
            }
        }

        // TypedArrays are pooled and must be recycled after use.
        icons.recycle();
        titles.recycle();
    }

    /**
     * Titles are empty because setupTabs supplies them through custom views. The offscreen limit
     * equals the page count (2 here), so no page is destroyed when scrolled away.
     */
    private void setupPager(final ViewPager pager, final List<? extends Fragment> fragments) {
        // Set up the ViewPager with the sections adapter
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        for (int i = 0; i < fragments.size(); i++) {
            pagerAdapter.addFragment(fragments.get(i), "");
        }

        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
    }

    /**
     * Dismisses any dialog still open before creating a new one, so repeated login attempts never
     * stack dialogs; setCancelable(false) stops the back key from dismissing it.
     */
    private void showAuthDialog(InstagramAuthDialog.DialogListener listener, Activity context, String... scope) {
        if (authDialog != null) {
            authDialog.dismiss();
            authDialog = null;
        }

        authDialog = new InstagramAuthDialog(context, listener, getString(R.string.ig_client_app), scope);
        authDialog.setCancelable(false);
        authDialog.show();
    }

    /**
     * Called from onCreate and again from onAdClosed, so a fresh interstitial is queued after each
     * one is shown.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).
                addTestDevice("A37AD78F271CC31C7431DAC5177C3863").build();

        this.interstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing once permission is held. When the system says a rationale should be shown, an
     * indefinite Snackbar appears and the request is made only when its action is tapped;
     * otherwise the request goes out at once.
     */
    private void requestStoragePermission() {
        if (!hasStoragePermission()) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Snackbar.make(rootLayout, R.string.msg_perm, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            }
        }
    }

    public Boolean isLoggedIn() {
        return (this.accessToken != null && this.accessToken.length() > 0);
    }

    /**
     * Pushes the current token, possibly null, to a newly set listener so it starts in sync
     * without waiting for the next change.
     */
    public void setAuthListener(AuthListener listener) {
        this.authListener = listener;

        if (listener != null) {
            listener.onAuthChanged(accessToken);
        }
    }

    /**
     * saveToken is false only when onCreate restores a stored token, so that token is not written
     * again; logout passes null with saveToken true.
     */
    public void storeAccessToken(String accessToken, Boolean saveToken) {
        this.accessToken = accessToken;

        if (saveToken) {
            Session.saveToken(this, accessToken);
        }

        if (authListener != null) {
            authListener.onAuthChanged(this.accessToken);
        }
    }

    /**
     * No effect before onCreateOptionsMenu has run, since optionsMenu is still null then.
     */
    public void setAuthMenuVisible(boolean visible) {
        if (this.optionsMenu != null) {
            this.optionsMenu.setGroupVisible(R.id.main_menu_group_auth, visible);
        }
    }

    /**
     * Requests the basic, likes and comments scopes. Success stores and saves the token, then asks
     * for storage permission; an error or cancel only shows a toast, leaving the user logged out
     * until the menu or the next onStart calls this again.
     */
    public void startLogin() {
        Analytics.trackScreen("Login Screen");

        this.showAuthDialog(new InstagramAuthDialog.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                MainActivity.this.storeAccessToken(values.getString("access_token"), true);

                MainActivity.this.requestStoragePermission();
            }

            @Override
            public void onError(DialogError e) {
                Log.d("Likemeter-Activity", e.toString());
                Toast.makeText(MainActivity.this, R.string.err_auth_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(MainActivity.this, R.string.err_auth_required, Toast.LENGTH_SHORT).show();
            }
        }, this, "basic", "likes", "comments");
    }

    /**
     * Resets the session user to the default-name user and saves a null token, which notifies the
     * listener; a failure in the cache cleaner is swallowed so it cannot abort logout.
     */
    public void logout() {
        IGUser user = new IGUser("likemeter");
        Session.saveUser(this, user);
        storeAccessToken(null, true);

        try {
            CacheCleaner.clean(this, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Maps the device language to the two config languages: ru, uk or be in any case give "ru",
     * everything else gives "en", e.g. a German device sends lang=en.
     */
    public String getLocaleCode() {
        String localeCode = Locale.getDefault().getLanguage();

        String accepted = "en";
        if (localeCode.equalsIgnoreCase("ru") || localeCode.equalsIgnoreCase("uk") || localeCode.equalsIgnoreCase("be")) {
            accepted = "ru";
        }

        return accepted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a result for request code 555 clears every back-stack entry and then shows the
        // interstitial, and only if it has finished loading.
        if (requestCode == 555) {
            // pop the whole back stack (inclusive)
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one fragment per press while any are stacked; only with an empty back stack does
        // back leave the activity.
        int count = this.getSupportFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            super.onBackPressed();
        } else {
            this.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the token without re-saving it, then builds the session user from stored
        // profile data, falling back to the default-name user; Session always receives a user
        // before the layout is built.
        UserPrefs prefs = UserPrefs.getInstance(this);

        if (prefs.hasToken()) {
            this.storeAccessToken(prefs.getToken(), false);
        }

        IGUser user;
        if (prefs.hasUsername()) {
            user = new IGUser(prefs.getUsername());
            user.setImageUrl(prefs.getProfilePicture());
            user.setId(prefs.getUserId());
        } else {
            user = new IGUser("likemeter");
        }

        Session.saveUser(this, user);

        setContentView(R.layout.activity_main);

        this.rootLayout = findViewById(R.id.main_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // nextDouble returns a value in [0, 1), so the first ad unit is chosen in about 65% of
        // creations and the second in about 35%.
        this.interstitialAd = new InterstitialAd(this);
        double value = ULMApplication.getRandom().nextDouble();

        String adUnitId = (value <= 0.65) ? 
                getString(R.string.intersitial_ad_ugdsoft) : getString(R.string.intersitial_ad_vladter);

        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                loadAd();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        List<Fragment> fragments = new ArrayList<>();

        fragments.add(new ProfileFragment());
        fragments.add(new TopFragment());

        this.setupPager(viewPager, fragments);

        // The start page comes from the tab extra, defaulting to 0, and must be set before
        // setupTabs reads it.
        int tab = getIntent().getIntExtra("tab", 0);
        viewPager.setCurrentItem(tab);
        this.setupTabs(tabLayout, viewPager);

        loadAd();
    }

    /**
     * Keeps the menu for setAuthMenuVisible and gives the share provider a default intent with no
     * image; the provider can be null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;

        this.shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));

        if (this.shareProvider != null) {
            this.shareProvider.setShareIntent(createShareIntent(null));
        }

        return true;
    }

    /**
     * Dismisses any open auth dialog so it does not outlive the activity, then drops the token and
     * view references; the stored token is not cleared here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (authDialog != null) {
            authDialog.dismiss();
            authDialog = null;
        }

        this.accessToken = null;
        this.shareProvider = null;
        this.optionsMenu = null;
        this.rootLayout = null;
    }

    /**
     * Handles a VIEW intent with the landafen scheme: the URL is parsed and an access_token entry,
     * if present, is stored and saved like a dialog login. Other actions and schemes are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri response = intent.getData();

            if (response.getScheme().equals("landafen")) {
                final Bundle values = Util.parseUrl(response.toString());

                if (values.containsKey("access_token")) {
                    this.storeAccessToken(values.getString("access_token"), true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;

        switch (item.getItemId()) {
            case R.id.action_auth: {

                if (this.isLoggedIn()) {
                    this.logout();
                } else {
                    this.startLogin();
                }

                break;
            }
            default: {
                status = super.onOptionsItemSelected(item);
                break;
            }
        }

        return status;
    }

    /**
     * Relabels the auth item each time the menu is prepared, so it reads login or logout according
     * to the current token.
     */
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        MenuItem authMenuItem = menu.findItem(R.id.action_auth);

        if (authMenuItem != null) {
            if (!this.isLoggedIn()) {
                authMenuItem.setTitle(R.string.action_login);
            } else {
                authMenuItem.setTitle(R.string.action_logout);
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.isLoggedIn()) {
            this.requestStoragePermission();
        }
    }

    /**
     * Every start refreshes the config for the current language, warns when there is no network,
     * and opens login when no token is held; the config request is sent even without network and
     * its failure only reaches Analytics.
     */
    @Override
    protected void onStart() {
        super.onStart();

        new ConfigLoadingTask().execute(this.getLocaleCode());

        if (!ApiClient.isNetworkAvailable(this)) {
            Toast.makeText(ULMApplication.getContext(), R.string.err_network,
                    Toast.LENGTH_SHORT).show();
        }

        if (!this.isLoggedIn()) {
            this.startLogin();
        }
    }
}
