/*
 * Serves tab pages from two parallel lists, one of fragments and one of titles. Pages are added
 * with addFragment before the pager uses the adapter.
 */
package com.landafen.mobile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Index i in fragments and in titles describes the same page; addFragment keeps them the same
     * length.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<String> titles = new ArrayList<String>();

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // fragment shown on the given page
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    // number of pages
    @Override
    public int getCount() {
        return fragments.size();
    }

    // tab title of the given page
    @Override
    public CharSequence getPageTitle(int position) {
        // Throws if position has no page, the same as getItem.
        return titles.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
