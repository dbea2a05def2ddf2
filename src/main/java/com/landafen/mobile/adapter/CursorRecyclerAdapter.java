/*
 * Adapts a cursor to a RecyclerView. Binding by position moves the cursor to that row, then passes
 * the positioned cursor to the subclass's cursor-based bind. The cursor is set once at
 * construction and is never closed here.
 */
package com.landafen.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * One item a cursor row; a null cursor gives no items.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter {

    private final Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so a null cursor (count 0) never
        // reaches this line.
        cursor.moveToPosition(position);
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }
}
