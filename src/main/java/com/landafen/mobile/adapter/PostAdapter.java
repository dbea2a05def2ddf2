/*
 * Binds rows of a post Cursor to cells that show an image and a like count, using the cursor base
 * class given at construction. Each bind creates a Post with Post.fromCursor and fills a holder
 * that onCreateViewHolder made through createHolder.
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

import com.landafen.mobile.Post;
import com.landafen.mobile.R;
import com.landafen.mobile.util.ImageLoader;
import com.landafen.mobile.util.IconFont;

public class PostAdapter extends CursorRecyclerAdapter {

    private int selectedPosition = 0;

    public PostAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Each bind builds a new Post from the cursor instead of keeping earlier results.
        this.bindPost((PostViewHolder)holder, cursor);
    }

    public PostViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(view);
    }

    public void bindPost(PostViewHolder holder, Cursor cursor) {
        // Only the like count and image URL of the Post are shown.
        Post post = Post.fromCursor(cursor);
        // The icon font is applied before the text is set, on every bind.
        IconFont.applyIconFont(holder.title);
        holder.title.setText(String.format("* %d", post.getLikesCount()));
        // The post placeholder is shown while the image loads or if it fails.
        ImageLoader.displayImage(holder.image, post.getImageUrl(), R.mipmap.placeholder_post);
    }

    /**
     * Static, so it holds no adapter reference, only the two views found once per inflated item.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView  title;

        public PostViewHolder(View v) {
            super(v);
            image   = (ImageView) v.findViewById(R.id.post_image);
            title   = (TextView)  v.findViewById(R.id.post_title);
        }
    }
}
