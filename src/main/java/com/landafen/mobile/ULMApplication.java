/*
 * Application subclass that builds the shared objects (analytics tracker, DataStore, Random,
 * config and image loader) once in onCreate. It serves them through static getters, which return
 * null before onCreate runs. getResultsDir picks the folder where result and cover images are
 * kept.
 */
package com.landafen.mobile;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.google.android.gms.analytics.Tracker;
import com.landafen.mobile.adapter.DataStore;
import com.landafen.mobile.util.Analytics;
import com.landafen.mobile.util.ImageLoader;

import java.io.File;
import java.util.Random;

public class ULMApplication extends Application{

  private static Tracker tracker;

  private static DataStore database;

  private static Random random;

  private static ULMConfig config;

  private static Context context;

  public static Context getContext() {
    return context;
  }

  public static void setConfig(ULMConfig mConfig){
    config = mConfig;
  }


  /**
   * Gets the default {@link Tracker} for this {@link Application}.
   * @return tracker
   */
  synchronized public static Tracker getTracker() {
    return tracker;
  }

  public static DataStore getDatabase(){
    return database;
  }

  public static Random getRandom() {
    return random;
  }

  public static ULMConfig getConfig() {
    return config;
  }

  public static File getResultsDir(){
    // Tries Likemeter/results on external storage and creates it if missing. If creation fails, a
    // private app directory named results is used instead, so callers always get a directory
    // object back.
    File resultsDirectory = new File(Environment.getExternalStorageDirectory() + "/Likemeter/results");
    boolean success = true;
    if (!resultsDirectory.exists()) success = resultsDirectory.mkdirs();
    if (!success) {
      ContextWrapper cw = new ContextWrapper(ULMApplication.getContext());
      resultsDirectory = cw.getDir("results", MODE_PRIVATE);
    }

    return resultsDirectory;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The context is stored first because the later steps, and the fallback in getResultsDir, use
    // it.
    context = getApplicationContext();
    com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(ImageLoader.initImageLoader(context));
    tracker = Analytics.createTracker(this);
    database = new DataStore(context);
    random = new Random();
    config = new ULMConfig(context);
  }

  @Override
  public void onTerminate() {
    // The store is closed before the base class finishes termination.
    database.close();
    super.onTerminate();
  }

}
