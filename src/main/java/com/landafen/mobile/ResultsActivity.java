/*
 * Shows results in two tabs, posts then users, each a ResultsFragment of the matching type, and
 * lets the user share them. The current tab is tracked in selectedTab and exposed through
 * getSelectedTab, and a bitmap passed to setBitmap is handed to createShareIntent when the
 * floating button is tapped. Back and the up arrow both set RESULT_CANCELED before finishing.
 */
package com.landafen.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.landafen.mobile.adapter.TabsPagerAdapter;
import com.landafen.mobile.util.Analytics;

public class ResultsActivity extends ULMActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
    private ShareActionProvider shareProvider;
    private Bitmap bitmap = null;

    /**
     * Starts as posts to match page 0; only the tab listener changes it.
     */
    private ULMActivity.ResultsType selectedTab = ResultsType.ResultsPosts;

    /**
     * Page order matters: position 0 must be posts and 1 users, because the tab listener maps
     * positions to types that way.
     */
    private void setupTabs(ViewPager pager) {
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(ResultsFragment.newInstance(ResultsType.ResultsPosts), getString(R.string.posts));
        adapter.addFragment(ResultsFragment.newInstance(ResultsType.ResultsUsers), getString(R.string.users));

        pager.setAdapter(adapter);
    }

    public ResultsType getSelectedTab() {
        return this.selectedTab;
    }

    /**
     * May stay null, in which case the share button passes null to createShareIntent, as the
     * menu's default share intent does.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.result_viewpager);
        setupTabs(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.result_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Replaces the listener set by setupWithViewPager, so it must switch the pager itself; any
        // position other than 0 counts as users.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = (tab.getPosition() == 0) ? ResultsType.ResultsPosts : ResultsType.ResultsUsers;
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab_results);
        // Builds the share intent at tap time so it uses the latest bitmap passed to setBitmap.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackShare("Choose");

                Intent shareIntent = createShareIntent(bitmap);
                startActivity(shareIntent);
            }
        });
    }

    /**
     * Reuses the main menu but hides the auth group, so only sharing is offered here; the provider
     * gets an intent with no image.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.setGroupVisible(R.id.main_menu_group_auth, false);

        this.shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));

        if (this.shareProvider != null) {
            this.shareProvider.setShareIntent(createShareIntent(null));
        }

        return true;
    }

    /**
     * Drops the view and bitmap references so they are not held after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        fab = null;
        tabLayout = null;
        viewPager = null;
        this.bitmap = null;
    }

    /**
     * The up arrow reports a cancelled result and closes; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                setResult(RESULT_CANCELED);
                this.finish();
                break;
            }
            default: {
                status = super.onOptionsItemSelected(item);
                break;
            }
        }

        return status;
    }
}
