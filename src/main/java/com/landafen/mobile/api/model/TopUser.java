/*
 * Gson model of one top-list entry, made of a nested user (name and avatar) and a nested score.
 */
package com.landafen.mobile.api.model;

/**
 * One result of the top lists: who, and the likes they counted when.
 */
public class TopUser {
    public User user;
    public Score score;

    public static class User {
        public String username;
        public String avatar;
    }

    public static class Score {
        /** Epoch seconds. */
        public long date;
        /**
         * The likes total of this result.
         */
        public long value;
    }
}
