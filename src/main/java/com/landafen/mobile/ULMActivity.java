/*
 * Base activity that gives subclasses a share intent carrying the share text, tagged user names
 * and a results image written to the media store. It also offers a storage permission check and
 * shows a toast when permission request 0 is refused.
 */
package com.landafen.mobile;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

public class ULMActivity extends AppCompatActivity {

  /**
   * Define our query types for better readability
   */
  public enum ResultsType
  {
      ResultsPosts(0),
      ResultsUsers(1);

      private int value;

      ResultsType(int value)
      {
          this.value = value;
      }

      public static ResultsType fromIndex(int value)
      {
          // Looks up by declaration position, not by value. The two agree because each value
          // matches its position, and an index outside 0..1 throws.
          return values()[value];
      }

      public int getValue()
      {
          return this.value;
      }
  }

  /**
   * inputImage may be null, in which case likemeter_results.jpg from the results directory is
   * used.
   */
  public Intent createShareIntent(Bitmap inputImage){
    Intent sharingIntent = new Intent();
    sharingIntent.setAction(Intent.ACTION_SEND);
    sharingIntent.setType("image/*");
    ULMConfig config = ULMApplication.getConfig();
    String shareString = config.getShareText();
    if (config.tagUsers) {
      // With tagging on, each listed user is appended as " @name", so share text "Hi" with users
      // ann and bob gives "Hi @ann @bob".
      List<IGUser> users = ULMApplication.getDatabase().listUsers(Long.valueOf(8L));
      if (users != null && users.size() > 0) {
        for (IGUser user : users) {
          shareString = shareString.concat(String.format(" @%s", user.getName()));
        }
      }
    }

    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);

    Bitmap imageToLoad = inputImage;
    try {
      if (imageToLoad == null) {
        File resultsFile = new File(ULMApplication.getResultsDir(), "likemeter_results.jpg");
        FileInputStream input = new FileInputStream(resultsFile);
        imageToLoad = BitmapFactory.decodeStream(input);
        input.close();
      }
      if (imageToLoad != null) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // The image is written into a new MediaStore entry, and that entry's content URI is what
        // gets shared.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        OutputStream outstream = getContentResolver().openOutputStream(uri);
        imageToLoad.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
        outstream.close();
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
      }
    } catch (Exception e) {
      // Any failure, such as a missing results file, turns the share into text only, since the
      // text extra is already set.
      sharingIntent.setType("text/plain");
    }

    return sharingIntent;
  }

  public boolean hasStoragePermission(){
    // Only checks the permission and never requests it.
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
    // Request code 0 is the only one handled. A grant needs no action, while a denial or a
    // cancelled request shows an error toast.
    switch (requestCode) {
      case 0: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        } else {
          Toast.makeText(this, getString(R.string.err_perm_fail), Toast.LENGTH_LONG).show();
        }
        return;
      }
    }
  }
}
