/*
 * Shows a ranked list of users from the remote API in a RecyclerView with pull-to-refresh. The int
 * passed to newInstance is kept in the arguments bundle and picks the endpoint: 0 calls getTop,
 * and any other value calls getTopLatest. Each onResume and each swipe starts a new
 * LoadTopUsersTask, which makes the network call on a background thread and hands the list to
 * showResults on the main thread. The adapter field doubles as a flag: onViewCreated sets it and
 * onDestroyView clears it, so a task that ends after the view is gone changes nothing.
 */
package com.landafen.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landafen.mobile.adapter.TopUserAdapter;
import com.landafen.mobile.api.ApiClient;
import com.landafen.mobile.api.model.ListResponse;
import com.landafen.mobile.api.model.TopUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TopUsersFragment extends Fragment {

    /**
     * Set in onViewCreated; showResults turns its spinner off when a load ends.
     */
    private SwipeRefreshLayout refreshLayout;
    private TopUserAdapter adapter;
    /**
     * Shown only when a load yields null or an empty list.
     */
    private View emptyView;

    public TopUsersFragment() {
    }

    /**
     * Build the fragment here rather than with the bare constructor, because loadData reads the
     * type from the arguments; for example, newInstance(1) makes every load use getTopLatest.
     */
    public static TopUsersFragment newInstance(int type) {
        TopUsersFragment fragment = new TopUsersFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each call starts a fresh task, since an AsyncTask runs only once, so loads started by resume
     * and by swipe can overlap.
     */
    private void loadData() {
        (new LoadTopUsersTask(getArguments().getInt("type", 0))).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a task finishing later finds null and leaves the detached views alone.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView       = view.findViewById(R.id.list_empty);
        refreshLayout   = (SwipeRefreshLayout) view.findViewById(R.id.list_refresh_layout);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list);
        adapter = new TopUserAdapter();

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        // Kept hidden until a finished load shows the list is empty.
        emptyView.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(R.color.colorSecondary);
    }

    protected class LoadTopUsersTask extends AsyncTask<Void, Void, List<TopUser>> {

        private final int type;

        public LoadTopUsersTask(int type) {
            this.type = type;
        }

        @Override
        protected List<TopUser> doInBackground(Void... params) {
            return fetchTopUsers(params);
        }

        @Override
        protected void onPostExecute(List<TopUser> users) {
            showResults(users);
        }

        /**
         * A failed call is caught and returns null instead of throwing, and showResults treats
         * that null like an empty list.
         */
        protected List<TopUser> fetchTopUsers(Void[] voids) {
            List<TopUser> result = null;
            try {
                // check to see whether the type is for top users requested or latest,
                // then run the call and read the response
                ListResponse response = (type == 0
                        ? ApiClient.createService().getTop().execute()
                        : ApiClient.createService().getTopLatest().execute()).body();
                result = response.results;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void showResults(List<TopUser> result) {
            super.onPostExecute(result);
            // The view is gone after onDestroyView, and onResume loads the list again.
            if (adapter == null) {
                return;
            }
            // update list item views
            refreshLayout.setRefreshing(false);
            // Both null and an empty list take the else branch, so the list is emptied rather than
            // left showing rows from an earlier load.
            if ((result != null) && !result.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                adapter.setUsers(result);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                adapter.setUsers(new ArrayList<TopUser>());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
