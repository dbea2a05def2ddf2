/*
 * Holds one user's identity strings and counters and moves them between Android components as a
 * Parcelable. Instances come from a database cursor, from a bare name, or from a Parcel written by
 * writeToParcel. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them: four strings, then a two-element long array, then two ints.
 */
package com.landafen.mobile;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Objects of this class represent an instagram user.
 * 
 */
public class IGUser implements Parcelable {

    protected String id;
    protected String name;
    protected String userName;
    protected String imageUrl;

    protected Long likesCount;

    private Long mediaCount;

    private int followers;
    private int unfollowers;

    /**
     * Lets the framework rebuild users, and arrays of users, from a Parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<IGUser> CREATOR = new Creator<IGUser>() {

        @Override
        public IGUser createFromParcel(Parcel source) {
            return new IGUser(source);
        }

        @Override
        public IGUser[] newArray(int size) {
            return new IGUser[size];
        }
    };

    /**
     * Leaves userName null and zeroes the media, follower and unfollower counts; likesCount is
     * kept exactly as passed.
     */
    public IGUser(String id, String name, String imageUrl, Long likesCount) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.likesCount = likesCount;
        this.mediaCount = 0l;
        this.followers = 0;
        this.unfollowers = 0;
    }

    /**
     * Uses the name as both display name and user name; id stays null, and likesCount and
     * mediaCount start at 0.
     */
    public IGUser(String name) {
        this.name = name;
        this.userName = name;
        this.imageUrl = null;
        this.likesCount = 0l;
        this.mediaCount = 0l;
    }

    public IGUser(Parcel in) {
        // The array length and the slot order (id, name, userName, imageUrl) must match the array
        // built in writeToParcel, or values land in the wrong fields.
        String[] data = new String[4];
        in.readStringArray(data);

        this.id = data[0];
        this.name = data[1];
        this.userName = data[2];
        this.imageUrl = data[3];

        // Index 0 is likesCount and index 1 is mediaCount, mirroring writeToParcel.
        long[] stats = new long[2];
        in.readLongArray(stats);

        this.likesCount = stats[0];
        this.mediaCount = stats[1];
        this.followers = in.readInt();
        this.unfollowers = in.readInt();
    }
    
    /**
     * Reads columns by name, so the cursor must include id, name, image and likes_count; userName
     * is not read and stays null.
     */
    public static IGUser fromCursor(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String image = cursor.getString(cursor.getColumnIndex("image"));
        Long likesCount = cursor.getLong(cursor.getColumnIndex("likes_count"));
        
        return new IGUser(id, name, image, likesCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Long getLikesCount() {
        return likesCount;
    }

    public Long getMediaCount() {
        return mediaCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMediaCount(Long mediaCount) {
        this.mediaCount = mediaCount;
    }

    public void setLikesCount(Long likesCount) {
        this.likesCount = likesCount;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getFollowers() {
        return this.followers;
    }

    public int getUnfollowers() {
        return this.unfollowers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] strings = { this.id, this.name, this.userName, this.imageUrl };
        dest.writeStringArray(strings);
        // Unboxes both Long counters into a primitive array, so both must be non-null when the
        // user is written.
        long[] vals = { this.likesCount, this.mediaCount };
        dest.writeLongArray(vals);
        dest.writeInt(this.followers);
        dest.writeInt(this.unfollowers);
    }
}
