/*
 * Scans the signed-in user's recent media through a REST client and shows live progress in a
 * three-column grid, a running like total and a progress bar. The scan is limited to a time window
 * built from the chosen period, and it saves each post and the other users who liked it to local
 * storage. When the scan ends it saves a PeriodStats record, sends the totals to a remote API and,
 * if the run is still live, opens ResultsActivity. The lifecycle methods control the scan through
 * the shared running flag and progressGate: onResume starts the task once and calls release,
 * onPause calls arm, and onDestroy calls finish and nulls the gate. The background loop checks the
 * gate before each post. Each post is published twice, first to insert its cell and then to update
 * it.
 */
package com.landafen.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blinxbox.restinstagram.DefaultInstagramClient;
import com.blinxbox.restinstagram.InstagramClient;
import com.blinxbox.restinstagram.InstagramCollection;
import com.blinxbox.restinstagram.Parameter;
import com.blinxbox.restinstagram.types.MediaPost;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.landafen.mobile.adapter.DataStore;
import com.landafen.mobile.adapter.GridPostAdapter;
import com.landafen.mobile.api.ApiClient;
import com.landafen.mobile.layout.GridSpacingDecoration;
import com.landafen.mobile.util.Analytics;
import com.landafen.mobile.util.ConditionGate;
import com.landafen.mobile.util.IconFont;
import com.landafen.mobile.util.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Needs a "period" argument from newInstance. Sets up views in onCreateView and onViewCreated, and
 * starts the scan on the first onResume.
 */
public class ProgressFragment extends Fragment {
    private RecyclerView recyclerView;
    private GridPostAdapter adapter;
    private AdView adView;
    private DataStore storage;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Starts as ALL and is replaced in onCreate when the arguments carry a period.
     */
    private ULMConfig.Period period = ULMConfig.Period.ALL;
    /**
     * The start and end bounds are written on the background thread at the start of each scan. A
     * null bound adds no timestamp filter to the first page request.
     */
    private Date startDate;
    private Date endDate;
    private InstagramClient instagramClient;
    /**
     * Set true in onResume just before the task executes, so it executes at most once. It is set
     * false by the loop once the gate reports finished. The UI callbacks act only while it is
     * true.
     */
    private Boolean running = false;
    /**
     * Nulled in onDestroy, so the background loop and UI callbacks check for null before use.
     */
    private ConditionGate progressGate = new ConditionGate();
    private PostsProcessTask postsTask = null;

    /**
     * Each progress publish carries four values: the Post, the items counted so far, the user's
     * media count and the running like total.
     */
    protected class PostsProcessTask extends AsyncTask<String, Object, Void>{
        /**
         * These totals are reset after the first gate wait and read in the finally block, so a
         * stopped scan still reports the partial totals.
         */
        private Long totalLikes = 0L;
        private Long itemCount = 0L;
        /**
         * Adapter index of the most recently inserted cell, or -1 before any insert.
         */
        int lastPosition = -1;
        /**
         * The post whose cell was added last. Its processed date is set on the background thread
         * before the UI may see the first publish, so the first publish is told by identity.
         */
        Post lastPost = null;
        String pendingLabel = "";

        /**
         * Gives the label sent as the first result field. Both month periods give "month", both
         * year periods give "year", and ALL gives "total".
         */
        private String periodName(final ULMConfig.Period period){
            String strPeriod;

            switch(period){
                case LAST_WEEK:
                    strPeriod = "week";
                    break;
                case LAST_MONTH:
                case THIS_MONTH:
                    strPeriod = "month";
                    break;
                case LAST_YEAR:
                case THIS_YEAR:
                    strPeriod = "year";
                    break;
                case ALL:
                default:
                    strPeriod = "total";
                    break;
            }

            return strPeriod;
        }

        /**
         * Gives the number of the period: week of year, 1-based month, or year. It is null for
         * ALL. Example: in January, LAST_MONTH moves the calendar back to December of the previous
         * year and gives 0 + 1 = 12, since Calendar.MONTH is zero-based.
         */
        private Long periodNumber(final ULMConfig.Period period){
            Calendar calendar = Calendar.getInstance();
            Long number = null;

            switch(period){
                case LAST_WEEK:
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                    number = (long)calendar.get(Calendar.WEEK_OF_YEAR);
                    break;
                case LAST_MONTH:
                    calendar.add(Calendar.MONTH, -1);
                    number = (long)(1 + calendar.get(Calendar.MONTH));
                    break;
                case THIS_MONTH:
                    number = (long)(1 + calendar.get(Calendar.MONTH));
                    break;
                case LAST_YEAR:
                    calendar.add(Calendar.YEAR, -1);
                    number = (long)calendar.get(Calendar.YEAR);
                    break;
                case THIS_YEAR:
                    number = (long)calendar.get(Calendar.YEAR);
                    break;
            }

            return number;
        }

        @Override
        protected Void doInBackground(String... args) {
            // One timestamp is shared by every post saved in this run and by the final
            // PeriodStats, which ties them together as one run.
            Date processedDate = new Date();
            final Calendar calendar = Calendar.getInstance();

            // Truncates to local midnight so that every start bound falls on a day boundary.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            switch(period){
                case LAST_WEEK:
                    // Moves to the first day of the current week, whose day depends on the locale,
                    // then back seven days. The start is the previous week's first day at 00:00,
                    // and the end is the current week's first day at 00:00.
                    calendar.set(Calendar.DAY_OF_WEEK,
                            calendar.getFirstDayOfWeek());
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                    endDate = calendar.getTime();
                    break;
                // The window runs from the first of this month at midnight up to the moment of the
                // scan.
                case THIS_MONTH:
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startDate = calendar.getTime();
                    endDate = new Date();
                    break;
                case LAST_MONTH:
                    // Example: on March 15 the start is Feb 1 00:00 and the end is 23:59:59 on the
                    // last day of February.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, -1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.SECOND, -1);
                    endDate = calendar.getTime();
                    break;
                // Same as THIS_MONTH, but from January 1 at midnight.
                case THIS_YEAR:
                    calendar.set(Calendar.DAY_OF_YEAR, 1);
                    startDate = calendar.getTime();
                    endDate = new Date();
                    break;
                case LAST_YEAR:
                    // Example: on any day of a year the start is Jan 1 of the previous year and
                    // the end is Dec 31 of that year at 23:59:59.
                    calendar.set(Calendar.DAY_OF_YEAR, 1);
                    calendar.add(Calendar.YEAR, -1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.SECOND, -1);
                    endDate = calendar.getTime();
                    break;
                // No bounds are set, so the first request fetches the recent media without any
                // timestamp filter.
                case ALL:
                default:
                    startDate = null;
                    endDate = null;
                    break;
            }

            try {
                // Waits on the gate before touching storage, so a pause before the scan begins
                // holds back all work.
                progressGate.awaitDone();

                totalLikes = 0L;
                itemCount = 0L;


                // The liker table is emptied on each run and then rebuilt from the likes fetched
                // below.
                storage.clearTable("IGUsers");

                // The current user supplies the media count used for the progress percentage and
                // the id used to skip the user's own likes.
                final IGUser currentUser = Session.getCurrentUser();

                final List<Parameter> params = new ArrayList<>();
                InstagramCollection collection = null;

                // Leaving this loop stops processing of all remaining pages
                pages:
                do {
                    // The first page uses the fixed endpoint with timestamp parameters. Later
                    // pages use the previous collection's next-page URL with no extra parameters,
                    // which is why params is cleared on each pass.
                    String url = "users/self/media/recent";

                    params.clear();

                    if (collection != null) {
                        url = collection.getNextPageUrl();
                    } else {
                        if (startDate != null) {
                            // Timestamps are sent in whole seconds. For example, 1,500,999 ms
                            // becomes 1500.
                            final long secDate = startDate.getTime() / 1000;

                            params.add(new Parameter("min_timestamp", secDate));
                        }

                        if (endDate != null) {
                            final long secDate = endDate.getTime() / 1000;

                            params.add(new Parameter("max_timestamp", secDate));
                        }
                    }

                    if (url != null) {
                        Parameter[] paramArray = new Parameter[params.size()];

                        params.toArray(paramArray);

                        collection = instagramClient
                                .fetchCollection(url, MediaPost.class, paramArray);
                    }

                    for (MediaPost mediaPost : (List<MediaPost>) collection.getData()) {
                        // The gate is nulled in onDestroy, and in that case every remaining page
                        // is skipped.
                        if(progressGate == null) break pages;

                        progressGate.awaitDone();

                        // Once the gate is finished, clearing running stops onProgressUpdate and
                        // onPostExecute from touching the UI.
                        if (progressGate.isFinished()){
                            running = false;
                            break pages;
                        }

                        // Built with a null processed date. The date is set only after the likes
                        // are stored.
                        final Post post = new Post(
                                mediaPost.getId(),
                                mediaPost.getLink(),
                                mediaPost.getImages().getThumbnail().getUrl(),
                                mediaPost.getCreatedTime(),
                                null,
                                (long)mediaPost.getLikes().getCount()
                        );

                        // The first publish uses a new Post object, so onProgressUpdate inserts a
                        // cell. The counts sent do not yet include this post.
                        publishProgress(post, itemCount, currentUser.getMediaCount(),
                                        totalLikes);

                        // Each post costs one extra request, which lists the users who liked it.
                        final String likesUrl = String.format("media/%s/likes", post.getPostId());

                        for(MediaPost.User user : instagramClient
                                .fetchCollection(likesUrl, MediaPost.User.class).getData()){

                            // Skips the signed-in user's own like by a case-insensitive id match.
                            // Each other liker is saved with a count of 1.
                            if(!user.getId().equalsIgnoreCase(currentUser.getId())) {
                                storage.saveUser(user.getId(), user.getUserName(),
                                                 user.getProfilePicture(), 1L);
                            }
                        }

                        // For example, after posts with 3 and 5 likes, totalLikes is 8 and
                        // itemCount is 2.
                        totalLikes += post.getLikesCount();
                        itemCount++;

                        post.setProcessedDate(processedDate);

                        storage.savePost(post.getPostId(), post.getUrl(), post.getImageUrl(),
                                         processedDate, post.getPostDate(),
                                         post.getLikesCount());

                        // The second publish sends the same object, so onProgressUpdate updates
                        // the existing cell, the text and the bar instead of adding a cell.
                        publishProgress(post, itemCount, currentUser.getMediaCount(),
                                        totalLikes);

                        // Waits half a second between posts, which paces the per-post likes
                        // requests.
                        Thread.sleep(500, 0);
                    }
                } while (collection.hasNext());
            } catch (Exception e){
                // Any failure, including an interrupted sleep, is only logged at debug level. The
                // finally block still records and sends the partial totals.
                Log.d("Posts-processing",
                      String.format("Exception: %s", e.getMessage()));
            } finally {
                // Runs after success, failure or a stop alike, using whatever totals were reached.
                // The record's first field is null.
                final PeriodStats stats =
                        new PeriodStats(null, processedDate, totalLikes, itemCount,
                                        period);

                // Storage is nulled in onDestroy, so saving is skipped once the fragment is
                // destroyed.
                if (storage != null) {
                    storage.saveResult(stats);
                }

                final IGUser user = Session.getCurrentUser();

                try {
                    // The call runs synchronously on the background thread and sends the period
                    // label, the period number as text (or null for ALL), the like total and the
                    // user's profile fields. An IOException is only printed.
                    ApiClient.createService().sendResults(
                            periodName(stats.period),
                            periodNumber(stats.period) != null ? "" +
                                    periodNumber(stats.period) : null,
                            stats.getTotalLikes(), user.name, user.userName,
                            user.imageUrl, user.id, "2.0.1", "android").execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Opens the results screen only if the scan ended while the fragment was still running
            // and not destroyed. Finishing the host activity takes it off the back stack.
            // FLAG_ACTIVITY_FORWARD_RESULT passes any pending result reply to the results
            // activity.
            if(running && progressGate != null && !progressGate.isFinished()) {
                final Intent intent = new Intent(getActivity(), ResultsActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                getActivity().startActivity(intent);
                getActivity().finish();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // The same guard as onPostExecute keeps updates off views that onDestroyView has
            // released.
            if(running && progressGate != null && !progressGate.isFinished()) {
                final Post post = (Post) values[0];
                final Long itemCount = (Long) values[1];
                final Long selfMedia = (Long) values[2];
                final Long totalLikes = (Long) values[3];

                // A new object means the first publish for a post. The same object means the
                // second publish, after its likes were processed.
                if (post != lastPost) {
                    lastPost = post;
                    lastPosition = adapter.getItemCount();
                    adapter.add(post);
                    adapter.notifyItemInserted(lastPosition);
                } else {
                    // Falls back to the item count when no cell has been inserted yet.
                    final int position = lastPosition >= 0 ? lastPosition :
                            adapter.getItemCount();

                    adapter.notifyItemChanged(position);
                    recyclerView.smoothScrollToPosition(position);

                    progressText.setText(String.format("* %d", totalLikes));

                    // Float division avoids integer truncation. For example, itemCount 15 and a
                    // media count of 60 give 15 / 60 * 100 = 25.
                    progressBar.setProgress((int) (itemCount.floatValue() /
                            selfMedia * 100f));
                }
            }
        }
    }

    /**
     * The period is optional. Without it, onCreate falls back to ALL.
     */
    public static ProgressFragment newInstance(ULMConfig.Period period) {
        final ProgressFragment fragment = new ProgressFragment();
        final Bundle args = new Bundle();

        if(period != null) {
            args.putSerializable("period", period);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets to ALL first, so a missing argument never leaves an earlier value in place.
        period = ULMConfig.Period.ALL;

        if(getArguments() != null && getArguments().containsKey("period")) {
            period = (ULMConfig.Period)getArguments().getSerializable("period");
        }

        // The task, adapter, storage and client are created once per fragment instance. The client
        // is built from the configured client id and the session token.
        postsTask = new PostsProcessTask();
        adapter = new GridPostAdapter();
        storage = ULMApplication.getDatabase();
        instagramClient =
                new DefaultInstagramClient(ULMApplication.getConfig().getClientId(),
                                           Session.getToken());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_progress, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.progress_recycler_view);

        progressText = (TextView)view.findViewById(R.id.progress_text);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        final RelativeLayout adContainer = (RelativeLayout) view.findViewById(R.id.progress_ad_container);

        // The banner is created in code, and its unit is picked at random each time the view is
        // built. A draw of 0.65 or less, roughly 65% of the time, takes the first string resource.
        adView = new AdView(getActivity());

        String adUnitId;

        if (ULMApplication.getRandom().nextDouble() <= 0.65) {
            adUnitId = getString(R.string.banner_ad_ugdsoft);
        } else {
            adUnitId = getString(R.string.banner_ad_vladter);
        }

        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);

        adContainer.addView(adView);

        // addView without parameters assigns RelativeLayout parameters, so the cast holds. The
        // banner is then pinned to the bottom center of the container.
        final RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) adView.getLayoutParams();

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adView.setLayoutParams(params);

        return view;
    }

    @Override
    public void onDestroy(){
        // Finishing the gate lets the background loop stop. Nulling storage makes the finally
        // block skip the save.
        progressGate.finish();
        progressGate = null;
        storage = null;
        adapter.clear();
        adapter = null;
        postsTask = null;
        startDate = null;
        endDate = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        // Releases the view references and detaches the adapter, so the RecyclerView does not keep
        // it alive after the view is gone.
        progressBar = null;
        progressText = null;
        adView = null;
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Arms the gate only while a scan is active. The keep-screen-on flag set in onResume is
        // removed when the fragment leaves the foreground.
        if(running){
            progressGate.arm();
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the screen on while visible, since the scan pauses half a second per post and can
        // run long.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Analytics.trackScreen("Progress Screen");

        // The task is started only on the first resume. Later resumes only release the gate.
        if(!running) {
            running = true;
            postsTask.execute();
        }

        // Called on every resume, after the task has been started if needed, to undo the arm call
        // made in onPause.
        progressGate.release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attaches the adapter created in onCreate, laid out in three columns with animated
        // inserts and changes.
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // getDimension already returns pixels, so COMPLEX_UNIT_PX leaves the value unchanged. It
        // is then rounded for the spacing decoration.
        float spacingInPixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.list_padding),
                getResources().getDisplayMetrics());

        recyclerView.addItemDecoration(
                new GridSpacingDecoration(Math.round(spacingInPixels)));

        // Builds the request with test-device entries and loads it into the banner created in
        // onCreateView.
        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("A37AD78F271CC31C7431DAC5177C3863")
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        adView.loadAd(adRequest);

        // Applies the icon font to the text view that shows the like total.
        IconFont.applyIconFont(progressText);
    }
}
