/*
 * Binds rows of a user Cursor to cells showing a name, like count and avatar, using the cursor
 * base class given at construction. Every bind creates an IGUser with IGUser.fromCursor, and the
 * views to fill come from holders made in createHolder.
 */
package com.landafen.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landafen.mobile.IGUser;
import com.landafen.mobile.R;
import com.landafen.mobile.util.ImageLoader;
import com.landafen.mobile.util.IconFont;

public class UserAdapter extends CursorRecyclerAdapter {

    public UserAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The holder cast relies on createHolder being the only source of holders for this
        // adapter.
        this.bindUser((UserViewHolder)holder, cursor);
    }

    public UserViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(view);
    }

    public void bindUser(UserViewHolder holder, Cursor cursor) {
        // Only the name, like count and image URL of the user are shown.
        IGUser user = IGUser.fromCursor(cursor);
        holder.title.setText(user.getName());
        // Applied to the likes view on every bind, before its text is set.
        IconFont.applyIconFont(holder.likes);
        holder.likes.setText(String.format("* %d", user.getLikesCount()));
        // Uses the avatar placeholder, not the post one used by the post adapters.
        ImageLoader.displayImage(holder.avatar, user.getImageUrl(), R.mipmap.avatar_placeholder);
    }

    /**
     * Static, so it holds only the three views found once per inflated item.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public TextView  title;
        public ImageView avatar;
        public TextView  likes;

        public UserViewHolder(View v) {
            super(v);
            title   = (TextView)  v.findViewById(R.id.user_title);
            avatar  = (ImageView) v.findViewById(R.id.user_image);
            likes   = (TextView)  v.findViewById(R.id.user_likes);
        }
    }
}
