/*
 * Builds a shareable results image for one of two tabs and lets the user share it. The fragment
 * arguments pick a results type. While nothing is loaded, onResume starts the matching background
 * loader, and onPause cancels it. Each loader reads stats and posts or users from the app database
 * and fetches images synchronously. It draws a 640-pixel-wide picture into resultBitmap and writes
 * it to a JPEG in the results directory. Back on the main thread it shows the picture, marks the
 * fragment loaded and gives the host activity a copy when this tab is selected.
 */
package com.landafen.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.landafen.mobile.util.Analytics;
import com.landafen.mobile.util.DateHelper;
import com.landafen.mobile.util.FloatRect;
import com.landafen.mobile.util.Point;
import com.landafen.mobile.util.Session;
import com.landafen.mobile.util.StackBlur;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultsFragment extends Fragment {
  /**
   * Set by either loader on its background thread. A missing database result is replaced by an
   * all-zero ALL-period record, so the drawing code can read it without a null check.
   */
  private PeriodStats stats;

  /**
   * Filled only by UsersLoader; the posts layout keeps its list in a local variable instead.
   */
  private List<IGUser> users = new ArrayList<>();
  private Bitmap backgroundBitmap;
  /**
   * The finished picture, shared by the loaders, the share buttons and the activity; it stays null
   * until a loader has drawn it.
   */
  private Bitmap resultBitmap;
  /**
   * Becomes true only in a loader's showImage, and from then on onResume stops starting new
   * loaders.
   */
  private boolean loaded = false;
  /**
   * Holds the running loader between onResume and onPause so that it can be cancelled if the
   * fragment is paused first.
   */
  private AsyncTask<Context, Integer, String> loadTask;
  private ImageView resultImageView;
  private Button shareButton;
  private Button instagramButton;
  private ViewGroup progressContainer;
  private ViewGroup resultsContainer;

  private ULMActivity.ResultsType resultType = ULMActivity.ResultsType.ResultsPosts;

  public ResultsFragment() {
    // Required empty public constructor
  }

  /**
   * The type is stored as its integer value, because the argument Bundle holds only primitive and
   * parcelable values; onCreate turns it back with fromIndex.
   */
  public static ResultsFragment newInstance(ULMActivity.ResultsType type) {
    ResultsFragment fragment = new ResultsFragment();

    Bundle args = new Bundle();
    args.putInt("resultType", type.getValue());

    fragment.setArguments(args);

    return fragment;
  }

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, so the catch
   * is the usual way to get false.
   */
  public boolean isAppInstalled(String packageName) {
    PackageManager pm = ULMApplication.getContext().getPackageManager();
    boolean app_installed = false;
    try {
      PackageInfo info = pm.getPackageInfo(packageName, 0);
      app_installed = info != null;
    } catch (PackageManager.NameNotFoundException e) {
      app_installed = false;
    }
    return app_installed;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When no resultType argument is present, index 1 is used.
    resultType = ULMActivity.ResultsType.fromIndex(getArguments().getInt("resultType", 1));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_results, container, false);

    resultImageView = (ImageView) view.findViewById(R.id.result_image_view);

    instagramButton = (Button) view.findViewById(R.id.button_share_instagram);
    instagramButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Analytics.trackShare("Instagram");

        // Both buttons share resultBitmap as it is at the moment of the click; before a loader
        // finishes it may still be null.
        Intent intent = ((ULMActivity)getActivity()).createShareIntent(resultBitmap);

        // Only a non-text share is restricted to the Instagram package; a text/plain intent is
        // left open to any handler.
        if (!intent.getType().equalsIgnoreCase("text/plain")) {
          intent.setPackage("com.instagram.android");
        }

        startActivity(intent);
      }
    });

    shareButton = (Button) view.findViewById(R.id.button_share);
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Analytics.trackShare("Choose");

        Intent intent = ((ULMActivity)getActivity()).createShareIntent(resultBitmap);

        startActivity(intent);
      }
    });

    progressContainer = (ViewGroup)view.findViewById(R.id.progress_container);
    // The spinner shows and the results stay hidden until showImage swaps them.
    progressContainer.setVisibility(View.VISIBLE);

    resultsContainer = (ViewGroup)view.findViewById(R.id.results_container);
    resultsContainer.setVisibility(View.INVISIBLE);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Releasing these references lets the bitmaps be collected once the fragment is destroyed.
    users = null;
    backgroundBitmap = null;
    resultBitmap = null;
    stats = null;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    shareButton = null;
    resultImageView = null;
  }

  @Override
  public void onPause() {
    super.onPause();

    // With cancel(false) a running doInBackground is not interrupted, but AsyncTask then skips
    // onPostExecute, so showImage does not run for a paused fragment.
    if (!loaded && loadTask != null) {
      loadTask.cancel(false);
    }

    // Dropping the reference means the next onResume builds a fresh task, since an AsyncTask
    // instance can execute only once.
    loadTask = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (!loaded) {
      // The loader is chosen from resultType on each resume; any type other than ResultsPosts gets
      // the users layout.
      if (resultType == ULMActivity.ResultsType.ResultsPosts) {
        loadTask = new PostsLoader();
      } else {
        loadTask = new UsersLoader();
      }

      loadTask.execute(getActivity());
    }

    Analytics.trackScreen("Results Screen");
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // The activity receives a mutable copy rather than resultBitmap itself, so each side owns its
    // own pixels.
    if (isVisible() && isVisibleToUser && resultBitmap != null) {
      ((ResultsActivity)getActivity()).setBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Exactly one share button stays visible: the Instagram one when that app is installed, the
    // generic chooser otherwise.
    boolean app_installed = isAppInstalled("com.instagram.android");
    if (!app_installed) {
      instagramButton.setVisibility(View.GONE);
    } else {
      shareButton.setVisibility(View.GONE);
    }
  }

  /**
   * Draws a white 640 by 774 picture: an 86-pixel stats header, a 3 by 3 grid of post images below
   * it, and a 48-pixel attribution strip at the bottom.
   */
  protected class PostsLoader extends AsyncTask<Context, Integer, String> {
    @Override
    protected String doInBackground(Context... params) {
      return buildImage(params);
    }

    protected String buildImage(Context... params) {
      stats = ULMApplication.getDatabase().findResult(null);
      if (stats == null) {
        stats = new PeriodStats(0L, new Date(), 0L, 0L, ULMConfig.Period.ALL);
      }

      // Asks for up to nine posts for the stored stats date; fewer posts leave the remaining cells
      // to the placeholder.
      List<Post> posts = ULMApplication.getDatabase().listPosts(9l, stats.getDate());
      long total = 9l;

      Bitmap[] postImages = new Bitmap[9];

      // Everything after this point calls getResources or getActivity, which need the fragment to
      // be attached, so a detached fragment stops here without drawing.
      if (!isAdded()) {
        return null;
      }

      // Every one of the nine slots ends up with a bitmap, either the fetched image or the
      // placeholder: an index past the post list, a post without an image URL and a failed load
      // all use the placeholder.
      for (int i=0; i<total; i++) {
        try {
          if (i<posts.size()) {
            Post post = posts.get(i);

            if (post.getImageUrl() != null) {
              postImages[i] = ImageLoader.getInstance().loadImageSync(post.getImageUrl());
            } else {
              postImages[i] = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_post);
            }
          } else {
            postImages[i] = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_post);
          }
        } catch (Exception ex) {
          postImages[i] = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_post);
        }
      }

      float margin = 8;
      float left = margin;
      float width = 640;

      float background_height = width;
      float stats_height = 86.0f;
      float attribution_height = 48.0f;

      // 86 + 640 + 48 gives a total height of 774 pixels.
      float height = stats_height + background_height + attribution_height;

      resultBitmap = Bitmap.createBitmap(
              (int)width, (int)height,
              Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(resultBitmap);

      // Fill
      canvas.drawColor(getResources().getColor(R.color.white));

      Paint cellPaint = new Paint();
      cellPaint.setAntiAlias(true);
      cellPaint.setFilterBitmap(true);
      cellPaint.setDither(true);

      // Integer division gives 213-pixel cells, so the grid covers 639 of the 640 pixels. For
      // example, row 1, column 2 starts at x 426 and y 86 + 213 = 299.
      Point cellSize = new Point((int)width/3, (int)width/3);
      Paint bgPaint = new Paint();
      bgPaint.setColor(getResources().getColor(R.color.gray_black));
      bgPaint.setAlpha(153);

      int primaryTextColor = getResources().getColor(R.color.gray_black);
      int secondaryTextColor = getResources().getColor(R.color.colorSecondary);
      int accentTextColor = getResources().getColor(R.color.colorAccent);

      int whiteTextColor = getResources().getColor(R.color.white);
      int shadowTextColor = getResources().getColor(R.color.gray_black);

      Paint headerPaint = new Paint();
      headerPaint.setColor(primaryTextColor);
      headerPaint.setAlpha(255);
      headerPaint.setTextSize(74.0f);
      headerPaint.setAntiAlias(true);
      Typeface face=Typeface.createFromAsset(getActivity().getAssets(),
              "fonts/icons.ttf");
      headerPaint.setTypeface(face);

      headerPaint.setShadowLayer(2.0f, 0, 0, shadowTextColor);

      Paint titlePaint = new Paint();
      titlePaint.setColor(primaryTextColor);
      titlePaint.setAlpha(255);
      titlePaint.setTextSize(36.0f);
      titlePaint.setAntiAlias(true);

      // labelPaint and headerPaint are the same object, as are statPaint and titlePaint, so every
      // size or colour change below also changes the other name.
      Paint labelPaint = headerPaint;

      labelPaint.setTextSize(28.0f);
      labelPaint.setColor(whiteTextColor);

      Paint statPaint = titlePaint;
      statPaint.setTextSize(20.0f);

      // Posts
      for (int row=0; row<3; row++) {
        for (int col=0; col<3; col++) {
          FloatRect bgRect = new FloatRect(col*cellSize.x, stats_height + row*cellSize.y, cellSize.x, cellSize.y);

          int cellIndex = row*3 + col;

          Bitmap bitmap = postImages[cellIndex];
          if (bitmap != null) {
            // Draw the image as a square of the cell's height
            bgRect.width = bgRect.height;
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), bgRect.toRect(), cellPaint);
          }

          if (cellIndex<posts.size()) {
            Post post = posts.get(cellIndex);

            // The box starts 36 pixels above the cell bottom; the text baseline is at its top plus
            // 20, which is 197 pixels below the cell top.
            FloatRect likesPos = new FloatRect(bgRect.left + 8, bgRect.top + bgRect.height - 28 - 8,
                    bgRect.width, 32);

            String likes = String.format("* %d", post.getLikesCount());

            // The like count is drawn twice: first a 30-pixel copy in the shadow colour, one pixel
            // left and one pixel down, then the 28-pixel white copy on top of it.
            labelPaint.setColor(shadowTextColor);
            labelPaint.setTextSize(30.0f);

            canvas.drawText(likes, likesPos.left-1, likesPos.top + 28 - 8 + 1, labelPaint);

            labelPaint.setColor(whiteTextColor);
            labelPaint.setTextSize(28.0f);
            canvas.drawText(likes, likesPos.left, likesPos.top + 28 - 8, labelPaint);
          }
        }
      }

      // The copy takes headerPaint's current state, including the icon typeface and the white
      // 28-pixel settings left by the grid loop, and then sets its own colour and size.
      Paint iconPaint = new Paint(headerPaint);
      iconPaint.setColor(accentTextColor);
      iconPaint.setTextSize(70.0f);
      iconPaint.setShadowLayer(2.0f, 0, 0, shadowTextColor);
      iconPaint.setStyle(Paint.Style.FILL);

      float textMargin = 11.0f;

      FloatRect iconRect = new FloatRect(left, 0, 70, 70);
      // The text column starts at 8 + 70 + 11 = 89, right of the icon, and the total-likes
      // baseline falls at y 38.
      FloatRect infoRect = new FloatRect(left + iconRect.width + textMargin, 0,
              width - 2*left, 38);

      canvas.drawText("*",
              iconRect.left,
              iconRect.top + iconRect.height - 4, iconPaint);

      // Likes count
      statPaint.setTextSize(36.0f);
      // %,d adds locale grouping separators to the total, for example 12,345.
      canvas.drawText(String.format("%,d %s", stats.getTotalLikes(), getString(R.string.total)),
              infoRect.left,
              infoRect.top + infoRect.height, statPaint);

      String subtitle = getString(R.string.subtitle_posts);
      // The subtitle_posts text remains as the fallback for ALL and for any period not listed
      // here.
      switch (stats.getPeriod()) {
        case LAST_WEEK:
          subtitle = String.format("%s %s", getString(R.string.total_for),
                  getString(R.string.total_last_week));
          break;
        case THIS_MONTH:
          subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.currentMonthYear());
          break;
        case LAST_MONTH:
          subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.previousMonthYear());
          break;
        case THIS_YEAR:
          subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.currentYear());
          break;
        case LAST_YEAR:
          subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.previousYear());
          break;
        default:
          break;
      }
      // Period name
      infoRect.offset(0, infoRect.height + textMargin/2);
      // After infoRect moves down by 38 + 5.5, the subtitle baseline lands at 43.5 + 26 = 69.5.
      statPaint.setTextSize(26.0f);
      canvas.drawText(subtitle,
              infoRect.left,
              infoRect.top + 32 - 6, statPaint);

      // attribution
      FloatRect attrRect = new FloatRect(left, height - attribution_height, width - 2*left, attribution_height);
      // The strip starts at 774 - 48 = 726; moved down 14, it puts the attribution baseline at 740
      // + 16 = 756.
      attrRect.offset(0, 14);

      // The special_for string is used as a format pattern that takes the current user's name.
      String attribution = String.format(getString(R.string.special_for), Session.getCurrentUser().getName());

      statPaint.setTextSize(20.0f);
      statPaint.setColor(secondaryTextColor);

      canvas.drawText(attribution,
              attrRect.left,
              attrRect.top + 20 - 4, statPaint);

      try {
        // Each run overwrites the same file name. A write failure is only printed, and the image
        // is still shown.
        File localImagePath = new File(ULMApplication.getResultsDir(), "likemeter_results.jpg");

        FileOutputStream fOut = new FileOutputStream(localImagePath);

        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        fOut.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    /**
     * Nothing in this loader publishes progress, so these two methods only forward to the base
     * class.
     */
    protected void reportProgress(Integer... progress) {
      super.onProgressUpdate(progress);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      reportProgress(progress);
    }

    @Override
    protected void onPostExecute(final String result) {
      showImage(result);
    }

    protected void showImage(final String result) {
      super.onPostExecute(result);

      // Runs on the main thread once doInBackground returns and the task was not cancelled.
      loaded = true;
      resultImageView.setImageBitmap(resultBitmap);
      getActivity().invalidateOptionsMenu();

      // The copy goes to the activity only when this fragment's type is the selected tab;
      // otherwise setUserVisibleHint sends it when the tab becomes visible.
      if (((ResultsActivity) getActivity()).getSelectedTab() == resultType) {
        ((ResultsActivity) getActivity()).setBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));
      }

      // Both containers are checked for null before their visibility is changed.
      if (resultsContainer != null) {
        resultsContainer.setVisibility(View.VISIBLE);
      }

      if (progressContainer != null) {
        progressContainer.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Draws a 640 by 640 square: the blurred top-post image under a colour mask, a stats header, a
   * 2-column by 4-row grid of up to eight users, and an attribution strip.
   */
  protected class UsersLoader extends AsyncTask<Context, Integer, String> {
    @Override
    protected String doInBackground(Context... params) {
      return buildImage(params);
    }

    protected String buildImage(Context... params) {
      stats = ULMApplication.getDatabase().findResult(null);
      if (stats == null) {
        stats = new PeriodStats(0L, new Date(), 0L, 0L, ULMConfig.Period.ALL);
      }

      // The top post's image becomes the background. A load failure is ignored, and the
      // placeholder check below covers it.
      Post post = ULMApplication.getDatabase().findTopPost();
      if (post != null) {
        if (post.getImageUrl() != null) {
          try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            backgroundBitmap = imageLoader.loadImageSync(post.getImageUrl());
          } catch (Exception ex) {

          }
        }
      }

      if (backgroundBitmap == null) {
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_background);
      } else {
        // The fetched image is first copied into a mutable ARGB_8888 bitmap. That copy goes to
        // StackBlur.blur, and the returned bitmap replaces the field.
        backgroundBitmap = StackBlur.blur(backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true), 20, true);
      }

      // At most eight users are listed, one for each of the eight grid cells.
      users = ULMApplication.getDatabase().listUsers(8l);

      // The avatar array matches the user list length, and the grid's cellIndex < users.size()
      // check keeps lookups inside it.
      Bitmap[] userImages = new Bitmap[users.size()];

      // Stops before any call that needs the fragment attached, such as getResources.
      if (!isAdded()) {
        return null;
      }

      int index = 0;
      for (IGUser user : users) {
        try {
          if (user.getImageUrl() != null) {
            userImages[index] = ImageLoader.getInstance().loadImageSync(user.getImageUrl());
          } else {
            userImages[index] = BitmapFactory.decodeResource(getResources(), R.mipmap.avatar_placeholder);
          }
        } catch (Exception ex) {
          // A failed avatar load leaves its slot null, and the grid then draws only the shaded box
          // and the text for that user.
          userImages[index] = null;
        }

        index++;
      }

      float margin = 23;
      float left = margin;
      float width = 640;

      float stats_height = 86.0f;
      float attribution_height = 48.0f;

      float top = 164.0f;
      // Unlike the posts layout, this picture is square, so the attribution strip at 640 - 48 =
      // 592 sits inside the 640 pixels rather than below them.
      float height = width;

      resultBitmap = Bitmap.createBitmap(
              (int)width, (int)height,
              Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(resultBitmap);

      // Fill
      canvas.drawColor(getResources().getColor(R.color.gray_black));

      // Background image
      Paint bgPaint = new Paint();
      bgPaint.setAntiAlias(true);
      bgPaint.setFilterBitmap(true);
      bgPaint.setDither(true);

      if (backgroundBitmap != null) {
        // The background is stretched to the full 640 by 640 and drawn. The temporary scaled copy
        // is recycled right after, since only the canvas pixels are needed.
        Bitmap bgBitmap = Bitmap.createScaledBitmap(backgroundBitmap, resultBitmap.getWidth(), resultBitmap.getHeight(), true);
        canvas.drawBitmap(bgBitmap,
                0, 0, bgPaint);

        bgBitmap.recycle();
      }

      // Background overlay
      canvas.drawColor(getResources().getColor(R.color.colorMask));

      int primaryTextColor = getResources().getColor(R.color.white);
      int accentTextColor = getResources().getColor(R.color.colorAccent);

      Paint headerPaint = new Paint();
      headerPaint.setColor(primaryTextColor);
      headerPaint.setAlpha(255);
      headerPaint.setTextSize(86.0f);
      headerPaint.setAntiAlias(true);
      headerPaint.setStrokeCap(Paint.Cap.ROUND);
      headerPaint.setStrokeWidth(2);
      Typeface face=Typeface.createFromAsset(getActivity().getAssets(),
              "fonts/icons.ttf");
      headerPaint.setTypeface(face);
      headerPaint.setShadowLayer(2.0f, 0, 0, getResources().getColor(R.color.gray_black));

      Paint textPaint = new Paint();
      textPaint.setColor(primaryTextColor);
      textPaint.setAlpha(255);
      textPaint.setTextSize(48.0f);
      textPaint.setAntiAlias(true);
      textPaint.setStrokeCap(Paint.Cap.ROUND);
      textPaint.setStrokeWidth(2);

      textPaint.setShadowLayer(2.0f, 0, 0, getResources().getColor(R.color.gray_black));
      Paint iconPaint = new Paint(headerPaint);
      iconPaint.setColor(accentTextColor);

      iconPaint.setShadowLayer(2.0f, 0, 0, primaryTextColor);
      iconPaint.setStyle(Paint.Style.FILL);

      float textMargin = 11.0f;
      float lineOffset = 4;

      // The 86-pixel icon box starts at x 4 + 23 = 27 and y 21, so the icon baseline is at 107.
      FloatRect iconRect = new FloatRect(lineOffset + left,
              margin - 2,
              stats_height, stats_height);
      // The text starts at 27 + 86 + 11 = 124; the total-likes baseline is at 23 + 50 = 73, and
      // the subtitle baseline after the offset is at 78.5 + 32 = 110.5.
      FloatRect infoRect = new FloatRect(lineOffset + left + iconRect.width + textMargin, margin, width - 2*margin, 50);

      canvas.drawText("*",
              iconRect.left, iconRect.top + iconRect.height, iconPaint);

      // The same icon is drawn a second time in white stroke style over the accent fill, which
      // gives it an outline.
      iconPaint.setColor(primaryTextColor);
      iconPaint.setStyle(Paint.Style.STROKE);
      canvas.drawText("*",
              iconRect.left, iconRect.top + iconRect.height, iconPaint);

      // Likes count
      canvas.drawText(String.format("%,d %s", stats.getTotalLikes(), getString(R.string.total)),
              infoRect.left,
              infoRect.top + infoRect.height, textPaint);

      String subtitle = getString(R.string.subtitle);
      switch (stats.getPeriod()) {
        case LAST_WEEK:
          subtitle = String.format("%s %s", getString(R.string.total_for),
                  getString(R.string.total_last_week));
          break;
        case THIS_MONTH:
          subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.currentMonthYear());
          break;
        case LAST_MONTH:
          subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.previousMonthYear());
          break;
        case THIS_YEAR:
          subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.currentYear());
          break;
        case LAST_YEAR:
          subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.previousYear());
          break;
        default:
          break;
      }
      // Period name
      infoRect.offset(0, infoRect.height + textMargin/2);
      textPaint.setTextSize(32.0f);
      canvas.drawText(subtitle,
              infoRect.left,
              infoRect.top + 32, textPaint);

      // Users list
      Point cellSize = new Point((int)(width - 3*margin)/2, 76);
      // Cells are (int)(640 - 69) / 2 = 285 by 76 pixels. Columns start at x 23 and 331, and rows
      // at y 164, 263, 362 and 461, so the last row ends at 537, above the attribution strip.
      int cellIndex = 0;

      Paint shadePaint = new Paint();
      shadePaint.setColor(getResources().getColor(R.color.gray_black));
      shadePaint.setAlpha(153);

      headerPaint.setTextSize(28.0f);
      textPaint.setTextSize(20.0f);

      for (int row=0; row<4; row++) {
        for (int col = 0; col < 2; col++) {
          if (cellIndex<users.size()) {
            // Each user's box gets the 60 percent dark shade before the avatar is drawn into its
            // left square.
            FloatRect boundsRect = new FloatRect(col*(cellSize.x + margin) + margin, row*(cellSize.y + margin) + top,
                    cellSize.x, cellSize.y);

            canvas.drawRect(boundsRect.toRectF(), shadePaint);

            Bitmap userImage = userImages[cellIndex];
            if (userImage != null) {
              // Draw the avatar as a square of the cell's height
              boundsRect.width = boundsRect.height;
              canvas.drawBitmap(userImage,
                      new Rect(0, 0, userImage.getWidth(), userImage.getHeight()), boundsRect.toRect(), bgPaint);
            }

            IGUser user = users.get(cellIndex);

            // The text starts right of the square avatar, at the cell left plus 76 + 11, and the
            // name baseline sits 7.5 + 17 = 24.5 pixels below the cell top.
            FloatRect userPos = new FloatRect(boundsRect.left + boundsRect.height + textMargin,
                    boundsRect.top + textMargin/2 + 2,
                    boundsRect.width - boundsRect.height - 3*textMargin/4,
                    boundsRect.height/3 - textMargin/3);

            canvas.drawText(user.getName(), userPos.left, userPos.top + 20 - 3, textPaint);

            // The like-count baseline lands at 7.5 + 29.5 + 24 = 61 pixels below the cell top and
            // uses the 28-pixel icon paint.
            FloatRect countPos = new FloatRect(userPos.left, userPos.top + 2.5f*textMargin + 2,
                    userPos.width, boundsRect.height/3*2 - textMargin/2);

            String likesCount = String.format("* %d", user.getLikesCount());
            canvas.drawText(likesCount, countPos.left, countPos.top + 28 - 4, headerPaint);
          }

          // cellIndex advances for every cell, drawn or not, so it always equals row*2 + col.
          cellIndex++;
        }
      }

      // attribution
      FloatRect attrPos = new FloatRect(margin, height - attribution_height, width - 2*margin, attribution_height);

      // The strip is shaded across its full 594-pixel width before the text is offset 14 pixels
      // right and down inside it.
      canvas.drawRect(attrPos.toRectF(), shadePaint);

      attrPos.offset(14, 14);

      String attribution = String.format(getString(R.string.special_for), Session.getCurrentUser().getName());

      canvas.drawText(attribution,
              attrPos.left,
              attrPos.top + 20 - 4, textPaint);

      try {
        // Uses a separate file name from the posts loader, so the two tabs do not overwrite each
        // other's image.
        File localImagePath = new File(ULMApplication.getResultsDir(), "likemeter_results_users.jpg");

        FileOutputStream fOut = new FileOutputStream(localImagePath);

        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        fOut.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    protected void reportProgress(Integer... progress) {
      super.onProgressUpdate(progress);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      reportProgress(progress);
    }

    @Override
    protected void onPostExecute(final String result) {
      showImage(result);
    }

    /**
     * Same hand-off as PostsLoader: it marks the fragment loaded, shows the picture, gives the
     * activity a copy if this tab is selected and swaps the spinner for the results.
     */
    protected void showImage(final String result) {
      super.onPostExecute(result);

      loaded = true;
      resultImageView.setImageBitmap(resultBitmap);
      getActivity().invalidateOptionsMenu();

      if (((ResultsActivity)getActivity()).getSelectedTab() == resultType) {
          ((ResultsActivity) getActivity()).setBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));
      }

      if (resultsContainer != null) {
        resultsContainer.setVisibility(View.VISIBLE);
      }

      if (progressContainer != null) {
        progressContainer.setVisibility(View.GONE);
      }
    }
  }
}
