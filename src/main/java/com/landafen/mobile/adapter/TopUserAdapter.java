/*
 * Shows a list of TopUser entries with a rank, username, relative date, score and avatar. The
 * caller sets the list with setUsers and then notifies; a null list shows no rows.
 */
package com.landafen.mobile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landafen.mobile.R;
import com.landafen.mobile.api.model.TopUser;
import com.landafen.mobile.util.DateHelper;
import com.landafen.mobile.util.ImageLoader;
import com.landafen.mobile.util.IconFont;

import java.util.List;

public class TopUserAdapter extends RecyclerView.Adapter {

    /**
     * Stored as passed by setUsers; the adapter reads this same list object on each bind.
     */
    private List<TopUser> users;

    public TopUserViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top, parent, false);
        return new TopUserViewHolder(view);
    }

    public void bindUser(TopUserViewHolder holder, int position) {
        holder.bind(users.get(position), position);
    }

    public void setUsers(List<TopUser> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        // Null before the first setUsers call, counted as zero rows.
        return (null != users) ? users.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindUser((TopUserViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class TopUserViewHolder extends RecyclerView.ViewHolder {

        public TextView position;
        public TextView username;
        public TextView date;
        public TextView count;
        public ImageView avatar;

        public TopUserViewHolder(View v) {
            super(v);
            position = (TextView) v.findViewById(R.id.top_position);
            username = (TextView) v.findViewById(R.id.top_username);
            date = (TextView) v.findViewById(R.id.top_date);
            count = (TextView) v.findViewById(R.id.top_count);
            avatar = (ImageView) v.findViewById(R.id.top_avatar);

            // Applied once per holder, since the count view is reused across binds.
            IconFont.applyIconFont(count);
        }

        public void bind(TopUser user, int pos) {
            // The rank starts at 1 and is padded to two digits: position 0 shows "01" and position
            // 11 shows "12".
            position.setText(String.format("%02d", pos + 1));
            username.setText(user.user.username);
            // score.date is multiplied by 1000 before DateHelper.getRelativeTime, so a value of 5
            // becomes 5000.
            date.setText(DateHelper.getRelativeTime(user.score.date * 1000));
            // %,d inserts digit grouping for the default locale, so 1234567 shows as "1,234,567"
            // where a comma is the separator.
            count.setText(String.format("* %,d", user.score.value));
            ImageLoader.displayImage(avatar, user.user.avatar, R.mipmap.placeholder_post);
        }
    }
}
