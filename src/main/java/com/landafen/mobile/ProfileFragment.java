/*
 * Home screen fragment that shows the signed-in user's header (name, counts, avatar and blurred
 * cover) and two horizontal lists of top posts and users from the shared DataStore. onResume
 * registers it as the activity's auth listener. A new token starts ProfileLoadTask, which fetches
 * the profile over HTTP, saves it to Session and then refreshes the header, while a null token
 * clears the store and the lists. CoverLoadTask downloads the avatar, shows it, and writes a
 * blurred copy to cover.jpg in the results directory, which later header refreshes read. Both
 * tasks check that views still exist before touching them.
 */
package com.landafen.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landafen.mobile.ULMConfig.Period;
import com.landafen.mobile.adapter.DataStore;
import com.landafen.mobile.adapter.PostAdapter;
import com.landafen.mobile.adapter.UserAdapter;
import com.landafen.mobile.util.Analytics;
import com.landafen.mobile.util.IconFont;
import com.landafen.mobile.util.ImageLoader;
import com.landafen.mobile.util.Session;
import com.landafen.mobile.util.StackBlur;
import com.landafen.mobile.util.UserPrefs;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements AuthListener
{

    private TextView usernameView;
    private TextView likesCountView;
    private TextView postsCountView;
    private Button calculateButton;

    private ImageView coverView;
    private ImageView avatarView;


    LinearLayout topPostsContainer;
    RecyclerView topPostsView;

    LinearLayout topUsersContainer;
    RecyclerView topUsersView;

    /**
     * Set from ULMApplication in onCreate and dropped in onDestroy, so it is available for the
     * whole view lifetime.
     */
    DataStore database;
    ParallaxScrollView parallaxScrollView;

    private FloatingActionButton fab;

    public ProfileFragment()
    {

    }

    /**
     * The header is first refreshed from the stored Session user in both cases. With a token the
     * profile is fetched again and the header is refreshed once more when it arrives. On logout
     * the store is emptied and the lists are rebuilt with no user id.
     */
    @Override
    public void onAuthChanged(String newToken){
        updateHeader();
        if (newToken != null){
            loadProfile();
        } else {
            database.clearAll();
            updateLists(null);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The store must be set here, before onCreateView, which queries it to fill both lists.
        database = ULMApplication.getDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        coverView = (ImageView)rootView.findViewById(R.id.image_profile_cover);
        avatarView = (ImageView)rootView.findViewById(R.id.image_profile_avatar);
        usernameView = (TextView)rootView.findViewById(R.id.lbl_profile_username);
        likesCountView = (TextView) rootView.findViewById(R.id.lbl_likes_count);
        postsCountView = (TextView) rootView.findViewById(R.id.lbl_posts_count);
        calculateButton = (Button)rootView.findViewById(R.id.btn_calculate);

        topPostsContainer = (LinearLayout)rootView.findViewById(R.id.container_top_posts);
        topPostsView = (RecyclerView) rootView.findViewById(R.id.top_posts_view);
        // The first lists come straight from the store, and updateLists later swaps in new
        // adapters rather than editing these.
        topPostsView.setAdapter(new PostAdapter(getActivity(), database.queryPosts()));
        topPostsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topPostsView.setItemAnimator(new DefaultItemAnimator());

        topUsersContainer = (LinearLayout)rootView.findViewById(R.id.container_top_users);
        topUsersView = (RecyclerView) rootView.findViewById(R.id.top_users_view);
        // Queried with 50 and no user id here; updateLists passes the user's id when one is known.
        topUsersView.setAdapter(new UserAdapter(getActivity(), database.queryUsers(Long.valueOf(50), null)));
        topUsersView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topUsersView.setItemAnimator(new DefaultItemAnimator());

        fab = (FloatingActionButton)rootView.findViewById(R.id.fab);

        parallaxScrollView = (ParallaxScrollView)rootView.findViewById(R.id.parallax_scrollview);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        database = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Nulling the views lets late task callbacks see that the view is gone and skip their UI
        // updates.
        super.onDestroyView();
        topUsersView = null;
        topUsersContainer = null;
        topPostsView = null;
        topPostsContainer = null;
        calculateButton = null;
        postsCountView = null;
        likesCountView = null;
        usernameView = null;
        avatarView = null;
        coverView = null;
        fab = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        // The button stays hidden while paused and is shown again in onResume.
        fab.setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering on each resume makes this fragment the activity's auth listener again when
        // it returns to the front. The cast requires the host to be MainActivity.
        MainActivity activity = (MainActivity)getActivity();
        activity.setAuthListener(this);
        fab.setVisibility(View.VISIBLE);
        activity.setAuthMenuVisible(true);
        Analytics.trackScreen("Home Screen");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start shows the screen from the top of the scroll view.
        parallaxScrollView.scrollTo(0, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Both count labels get the icon font before updateHeader writes their text.
        IconFont.applyIconFont(likesCountView);
        IconFont.applyIconFont(postsCountView);
        calculateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Logged-out users are sent to login instead of seeing the period menu.
                if (!((MainActivity)getActivity()).isLoggedIn()) {
                    ((MainActivity)getActivity()).startLogin();
                } else {
                    PopupMenu popup = new PopupMenu(getActivity(), calculateButton);
                    popup.getMenuInflater().inflate(R.menu.menu_period, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {

                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {

                            // These defaults cover a menu id not listed below, which then
                            // calculates with Period.ALL.
                            Period period = Period.ALL;
                            String periodLabel = "all";
                            switch (item.getItemId())
                            {
                                case R.id.period_all:
                                    period = Period.ALL;
                                    periodLabel = "all";
                                    break;

                                case R.id.period_this_month:
                                    period = Period.THIS_MONTH;
                                    periodLabel = "this month";
                                    break;

                                case R.id.period_last_month:
                                    period = Period.LAST_MONTH;
                                    periodLabel = "last month";
                                    break;


                                case R.id.period_this_year:
                                    period = Period.THIS_YEAR;
                                    periodLabel = "this year";
                                    break;

                                case R.id.period_last_year:
                                    period = Period.LAST_YEAR;
                                    periodLabel = "last year";
                                    break;

                                case R.id.period_last_week:
                                    period = Period.LAST_WEEK;
                                    periodLabel = "last week";
                                    break;

                            }

                            // The chosen Period travels as an intent extra. The request is started
                            // from the host activity with code 555, so the activity, not this
                            // fragment, receives the result.
                            Intent intent = new Intent(getContext(), ProgressActivity.class);
                            intent.putExtra("period", period);
                            getActivity().startActivityForResult(intent, 555);
                            // The label goes only to analytics and does not affect the
                            // calculation.
                            Analytics.trackEvent("Calculate", periodLabel);
                            return true;
                        }

                    });
                    popup.show();
                }


            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens results with the same request code 555 as the calculate flow.
                Intent intent = new Intent(getContext(), ResultsActivity.class);
                getActivity().startActivityForResult(intent, 555);
            }
        });

    }

    private void updateHeader(){
        // Reads the user saved in Session, so it can run before any network load finishes. Session
        // must return a user here, since its getters are called without a null check.
        IGUser currentUser = Session.getCurrentUser();
        usernameView.setText(String.format("@%s", currentUser.getName()));

        // update follows / followed count
        postsCountView.setText(String.format("^ %d", currentUser.getMediaCount()));

        // When the store holds a result, its total likes replace the user's like count before
        // display.
        PeriodStats existingResult = ULMApplication.getDatabase().findResult(null);
        if (existingResult != null){
            currentUser.setLikesCount(existingResult.getTotalLikes());
        }

        likesCountView.setText(String.format("* %d", currentUser.getLikesCount()));

        // Masking with 0xFFFFFF drops the alpha byte and leaves a six-digit hex colour, so
        // 0xFF9E9E9E becomes #9E9E9E.
        String grayLightHex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.gray_light));
        String grayDarkHex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.gray_dark));
        String follows = String.format("<font color=\"%s\">%d</font><br><font color=\"%s\">%s</font>", grayLightHex, currentUser.getFollowers(), grayDarkHex, getString(R.string.followers));
        String unfollows = String.format("<font color=\"%s\">%d</font><br><font color=\"%s\">%s</font>", grayLightHex, currentUser.getUnfollowers(), grayDarkHex, getString(R.string.unfollowers));

        // update cover && avatar
        File cover = new File(ULMApplication.getResultsDir(), "cover.jpg");
        // A cover file saved earlier is shown at once, before CoverLoadTask writes a new one.
        if (cover.exists()) {
            ImageLoader.displayImage(coverView, "file://" + cover.getAbsolutePath(), R.mipmap.placeholder_background);
        }
        // With an image URL, the avatar and blurred cover are refreshed in the background; without
        // one, both fall back to placeholders.
        if(currentUser.getImageUrl() != null){
            new CoverLoadTask().execute();
        } else {
            avatarView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.avatar_placeholder));
            coverView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.placeholder_background));
        }

        // Update results list
        updateLists(currentUser);
    }

    private void updateLists(IGUser currentUser){
        // A null user sends a null id to the user query, as after logout.
        UserAdapter userAdapter = new UserAdapter(getActivity(), database.queryUsers(Long.valueOf(50), (currentUser == null) ? null : currentUser.getId()));
        PostAdapter postAdapter = new PostAdapter(getActivity(), database.queryPosts());
        topUsersView.swapAdapter(userAdapter, false);
        topPostsView.swapAdapter(postAdapter, false);
    }

    private void loadProfile(){
        // The token comes from UserPrefs, not from the argument given to onAuthChanged.
        new ProfileLoadTask().execute(UserPrefs.getInstance(getContext()).getToken());
    }

    /**
     * Progress values are Bitmaps, so the downloaded avatar can reach the UI thread before the
     * slower blur and save finish.
     */
    protected class CoverLoadTask extends AsyncTask <String, Bitmap, Void> {


        protected Void loadCover(String... args){
            // Reads the image URL again on the worker thread, from the current Session user.
            String imageUrl = Session.getCurrentUser().getImageUrl();
            if (imageUrl != null){
                // The synchronous load is allowed because this runs in doInBackground. The loader
                // was initialised in ULMApplication.onCreate.
                Bitmap b = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(imageUrl);

                if (b == null){
                    Log.d("Cover loading task", "Got null image loaded");
                } else {
                    publishProgress(b);
                    // Blurs a mutable ARGB_8888 copy, so the bitmap already published to the
                    // avatar is not the one passed to the blur.
                    Bitmap blurred = StackBlur.blur(b.copy(Bitmap.Config.ARGB_8888, true) , 12, true);
                    try {
                        // Overwrites cover.jpg at JPEG quality 100. A failed write is reported to
                        // analytics, and the task still finishes normally.
                        File cover = new File(ULMApplication.getResultsDir(), "cover.jpg");
                        FileOutputStream outputStream = new FileOutputStream(cover);
                        blurred.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                    } catch (Exception e) {
                        Analytics.trackException(String.format("%s: %s", "Save blurred cover", e.getMessage()));
                    }

                }
            }

            return null;
        }

        protected void showCover(Void result){
            super.onPostExecute(result);
            File cover = new File(ULMApplication.getResultsDir(), "cover.jpg");
            // coverView is null once the view is destroyed, and the cover is then not shown.
            if (cover.exists() && coverView != null) {
                ImageLoader.displayImage(coverView, "file://" + cover.getAbsolutePath(), R.mipmap.placeholder_background);
            }
        }

        protected void setAvatarPreview(Bitmap... b){
            super.onProgressUpdate(b);
            // Shows the unblurred download as the avatar while the blur is still running.
            if (b[0] != null && avatarView != null){
                avatarView.setImageBitmap(b[0]);
            }
        }

        @Override
        protected Void doInBackground(String... args)
        {
            return loadCover(args);
        }

        @Override
        protected void onPostExecute(Void result){
            showCover(result);
        }

        @Override
        protected void onProgressUpdate(Bitmap...result){
            setAvatarPreview(result);
        }
    }


    protected class ProfileLoadTask extends AsyncTask<String, Void, Void> {
        /**
         * These fields carry the stream and the body from fetchProfile on the worker thread to
         * parseProfile on the UI thread.
         */
        InputStream is = null;

        String response = "";

        protected Void fetchProfile(String... args){

            try
            {

                URL url = new URL(String.format(System.getProperty("instagram.api.url", "https://api.instagram.com/v1/") + "users/self/?access_token=%s", args));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();



                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(3500);
                // getResponseCode sends the request, and its code is only logged. For an error
                // status, getInputStream throws IOException, which leaves is null.
                Log.d("Profile-loader","Response Code: " + urlConnection.getResponseCode());

                is = new BufferedInputStream(urlConnection.getInputStream());

            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }


            // If no stream was opened or reading fails, the exception is logged and response stays
            // empty, which the JSON parse then rejects.
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    // Line breaks are put back as \n between lines and do not affect the JSON
                    // parse.
                    sb.append(line + "\n");
                }
                is.close();
                response = sb.toString();
            }
            catch (Exception e)
            {
                Log.e("Profile-loader", "Error converting result: " + e.toString());
            }
            return null;
        }

        protected void parseProfile(Void result){
            super.onPostExecute(result);

            try {
                // An empty response throws JSONException here, so nothing is saved and the header
                // shows only the stored user.
                JSONObject jObj = new JSONObject(response);

                // getJSONObject throws rather than returning null when the key is missing, so a
                // missing data object ends in the catch below.
                jObj = jObj.getJSONObject("data");
                if (jObj != null) {
                    IGUser user = new IGUser(jObj.getString("username"));
                    user.setId(jObj.getString("id"));
                    user.setUserName(jObj.getString("full_name"));
                    // profile_picture becomes the image URL that updateHeader checks before
                    // starting CoverLoadTask.
                    user.setImageUrl(jObj.getString("profile_picture"));

                    JSONObject countsJSON = jObj.getJSONObject("counts");
                    if (countsJSON != null) {
                        user.setMediaCount(countsJSON.getLong("media"));
                        // media becomes the posts count shown in the header, and followed_by
                        // becomes the follower count.
                        user.setFollowers(countsJSON.getInt("followed_by"));

                    }
                    // The saved user is what updateHeader reads next, in the finally block.
                    Session.saveUser(ULMApplication.getContext(), user);
                }

            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            } finally {
                // Runs even after a parse failure, so the header shows the stored user. Once the
                // view is gone it is skipped, and onResume updates the header again.
                if (usernameView != null) {
                    updateHeader();
                }
            }

        }

        @Override
        protected Void doInBackground(String... args)
        {
            return fetchProfile(args);
        }

        @Override
        protected void onPostExecute(Void result){
            parseProfile(result);
        }
    }
}
