/*
 * Backs a grid of Post items that callers fill through add and clear, which do not notify the
 * RecyclerView on their own. bindPost shows the like count when a post is processed and a spinner
 * when it is not, and marks the selected cell through the view's selected state. Each view holder
 * handles its own clicks, updates the adapter's shared selectedPosition, redraws the grid and then
 * calls the optional listener.
 */
package com.landafen.mobile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landafen.mobile.Post;
import com.landafen.mobile.R;
import com.landafen.mobile.util.ImageLoader;
import com.landafen.mobile.util.IconFont;

import java.util.ArrayList;
import java.util.List;

public class GridPostAdapter extends RecyclerView.Adapter {

    private final List<Post> posts = new ArrayList<Post>();
    /**
     * -1 means no cell is selected. It is written only by onClick and read when binding.
     */
    private int selectedPosition = -1;
    private GridPostAdapter.OnItemClickListener listener;

    public GridPostViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_post, parent, false);
        return new GridPostViewHolder(view);
    }

    /**
     * Like add, this changes only the list; the caller must call a notify method for the grid to
     * redraw.
     */
    public void clear() {
        this.posts.clear();
    }

    public void bindPost(GridPostViewHolder holder, int position) {
        // The holder keeps the bound Post so that onClick ignores holders that were never bound.
        holder.post = posts.get(position);

        IconFont.applyIconFont(holder.title);

        holder.title.setText(String.format("* %d", holder.post.getLikesCount()));

        ImageLoader.displayImage(holder.image, holder.post.getImageUrl(), R.mipmap.placeholder_post);

        // Processed posts show the title; the rest show the spinner in its place.
        if (holder.post.isProcessed()) {
            holder.spinner.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.VISIBLE);
        }

        // A recycled view must be reset here, otherwise it would keep the selected state of the
        // item it showed before.
        holder.itemView.setSelected(position == selectedPosition);
    }

    public void add(Post post) {
        this.posts.add(post);
    }

    @Override
    public int getItemCount() {
        return this.posts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindPost((GridPostViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * An inner, non-static class, so clicks read and write the adapter's posts, selectedPosition
     * and listener directly.
     */
    public class GridPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView    image;
        public TextView     title;
        public ProgressBar  spinner;
        public Post         post;

        public GridPostViewHolder(View v) {
            super(v);
            this.image   = (ImageView)   v.findViewById(R.id.post_image);
            this.title   = (TextView)    v.findViewById(R.id.post_title);
            this.spinner = (ProgressBar) v.findViewById(R.id.post_spinner);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != post) {
                // only items before the last one can be selected
                if (getAdapterPosition() < (posts.size() - 1)) {
                    selectedPosition = getAdapterPosition();
                    // refresh the list for the update style to take effect
                    notifyDataSetChanged();
                }

                if (null != listener) {
                    // The item passed comes from selectedPosition, while pos is the clicked
                    // position.
                    listener.onItemClick(v, posts.get(selectedPosition), getAdapterPosition());
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, Post item, int pos);
    }
}
