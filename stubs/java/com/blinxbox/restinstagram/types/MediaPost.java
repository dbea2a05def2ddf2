/*
 * Replacement for the Instagram REST client library, which can't be had here: a post as the API's
 * JSON gives it, read by Gson.
 */
package com.blinxbox.restinstagram.types;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class MediaPost {
    private String id;
    private String link;
    @SerializedName("created_time")
    private long createdTime;
    private Images images;
    private Likes likes;

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    /** created_time is in epoch seconds. */
    public Date getCreatedTime() {
        return new Date(createdTime * 1000);
    }

    public Images getImages() {
        return images;
    }

    public Likes getLikes() {
        return likes;
    }

    public static class Images {
        private Image thumbnail;

        public Image getThumbnail() {
            return thumbnail;
        }
    }

    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Likes {
        private int count;

        public int getCount() {
            return count;
        }
    }

    public static class User {
        private String id;
        private String username;
        @SerializedName("profile_picture")
        private String profilePicture;

        public String getId() {
            return id;
        }

        public String getUserName() {
            return username;
        }

        public String getProfilePicture() {
            return profilePicture;
        }
    }
}
