/*
 * Parcelable app settings (client id, share text, user tagging flag and country), plus the Period
 * enum passed with calculation requests. Defaults come from string resources. writeToParcel and
 * the Parcel constructor must keep the same field order, or values would be read into the wrong
 * fields.
 */
package com.landafen.mobile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class ULMConfig implements Parcelable{

  public enum Period {
      ALL(0),
      LAST_WEEK(1),
      LAST_MONTH(2),
      THIS_YEAR(3),
      LAST_YEAR(4),
      THIS_MONTH(5);

      private int value;

      Period(int value)
      {
          this.value = value;
      }

      public static Period fromIndex(int v)
      {
          // Looks up by position, so indexes must lie in 0..5. Each value equals its position, so
          // the lookup round-trips with getValue; for example, fromIndex(5) gives THIS_MONTH,
          // whose getValue is 5.
          return values()[v];
      }

      public int getValue()
      {
          return this.value;
      }
  }

  String clientId; //Instagram client id
  Boolean tagUsers; //Whether to tag friend on share
  String shareText; //The share text
  String country;

  /**
   * Besides the resource strings, new configs start with tagging on and an empty country.
   */
  public ULMConfig(Context context){
    this.clientId = context.getString(R.string.ig_client_app);
    this.tagUsers = true;
    this.shareText = context.getString(R.string.share_text);
    this.country = "";
  }

  /**
   * Reads in write order: clientId, shareText, tagUsers as 1 or 0, country.
   */
  public ULMConfig(Parcel in) {
    clientId = in.readString();
    shareText = in.readString();
    tagUsers = in.readInt() == 1;
    country = in.readString();
  }

  public static final Creator<ULMConfig> CREATOR = new Creator<ULMConfig>() {
    @Override
    public ULMConfig createFromParcel(Parcel in) {
      return new ULMConfig(in);
    }

    @Override
    public ULMConfig[] newArray(int size) {
      return new ULMConfig[size];
    }
  };

  public String getClientId() {
    return clientId;
  }

  public void setTagUsers(Boolean tagUsers) {
    this.tagUsers = tagUsers;
  }

  public void setShareText(String shareText) {
    this.shareText = shareText;
  }

  public String getShareText() {
    return this.shareText;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(clientId);
    dest.writeString(shareText);
    // tagUsers is unboxed here, so it must be non-null; true is written as 1 and false as 0.
    dest.writeInt(tagUsers ? 1 : 0);
    dest.writeString(country);
  }
}
