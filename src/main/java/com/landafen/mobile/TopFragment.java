/*
 * Screen holding a ViewPager with two tabs, each page a TopUsersFragment. The pager is built once
 * the view exists, and the screen is tracked each time it resumes.
 */
package com.landafen.mobile;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landafen.mobile.adapter.TabsPagerAdapter;
import com.landafen.mobile.util.Analytics;

public class TopFragment extends Fragment {

    private void setupPager(ViewPager pager) {
        // The child fragment manager ties the pages to this fragment rather than to the activity.
        // The pages get arguments 0 and 1 and take their titles from string resources.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        adapter.addFragment(TopUsersFragment.newInstance(0), getString(R.string.top_tab_best));
        adapter.addFragment(TopUsersFragment.newInstance(1), getString(R.string.top_tab_last));
        pager.setAdapter(adapter);
    }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_top, container, false);
  }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.top_viewpager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.top_tabs);

        setupPager(viewPager);
        viewPager.setCurrentItem(0);
        // This runs after the adapter is set, since the tab layout builds its tabs from the
        // pager's adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

  @Override
  public void onResume() {
    super.onResume();
    Analytics.trackScreen("Top Screen");
  }
}
