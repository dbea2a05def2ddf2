/*
 * Shows a progress screen for one time period: it reads the period extra, falls back to ALL when
 * it is absent, and adds a ProgressFragment for that period into the progress_content container.
 */
package com.landafen.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class ProgressActivity extends ULMActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow that onOptionsItemSelected handles.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        ULMConfig.Period period = (ULMConfig.Period) intent.getSerializableExtra("period");

        if (period == null) {
            period = ULMConfig.Period.ALL;
        }

        getSupportFragmentManager().beginTransaction().
                add(R.id.progress_content, ProgressFragment.newInstance(period)).
                commit();
    }

    /**
     * The up arrow only finishes this activity, returning to whatever launched it; all other items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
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
