/*
 * Shows message entries in an Android list, one two-column row per entry with the message and its
 * timestamp. Every ListAdapter call goes to an inner ArrayAdapter that holds the entries, so
 * adding, clearing and data-change observers all pass through it. getView builds its own rows and
 * reuses recycled ones through a cached holder.
 */
package com.misarex.app.ui.uiviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import misarex.com.machremote.R;

public class MessageListAdapter implements ListAdapter {

    /**
     * Holds one row's two text views, so a recycled row can be refilled without searching its view
     * tree again.
     */
    private static class ViewHolder {
        TextView messageView;
        TextView timestampView;
    }

    /**
     * Backing list handed to the inner ArrayAdapter; entries change only through add, addAll and
     * clear, which all go through that adapter.
     */
    private final List<MessageItem> items = new ArrayList<>();

    private final ArrayAdapter<MessageItem> adapter;

    /**
     * The resource id is kept only by the inner ArrayAdapter; getView draws rows from its own
     * fixed two-column layout.
     */
    public MessageListAdapter(Context context, int textViewResourceId) {
        adapter = new ArrayAdapter<>(context, textViewResourceId, items);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    /**
     * Builds a new list by position, so callers can change it without touching the entries on
     * screen.
     */
    public List<MessageItem> getItems(){
        List<MessageItem> result = new ArrayList<>();
        for (int i=0; i < adapter.getCount(); i++) {
            result.add(adapter.getItem(i));
        }
        return result;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // ArrayAdapter uses the position as the id, so an entry's id shifts when earlier entries
        // are removed.
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @SuppressWarnings({"RedundantSuppression", "ConstantConditions"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;
        final MessageListAdapter.ViewHolder holder;
        // With no row to recycle, one is inflated without attaching it, because the list attaches
        // it itself, and its holder is stored as the tag for later reuse.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) adapter.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.listview_layout_2_cols, parent, false);

            // cache references to the child views to avoid the overhead of repeated lookups
            holder = new MessageListAdapter.ViewHolder();
            holder.messageView = row.findViewById(R.id.msg);
            holder.timestampView = row.findViewById(R.id.timestamp);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (MessageListAdapter.ViewHolder) row.getTag();
        }

        MessageItem item = (MessageItem) getItem(position);

        // For a null entry the texts are not set, so a recycled row keeps the texts it last
        // showed.
        if(item != null) {
            holder.messageView.setText(item.getMessage());
            holder.timestampView.setText(item.getTimestamp());
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    /**
     * The inner ArrayAdapter notifies registered observers after add, addAll and clear by default,
     * so the list redraws without an extra call.
     */
    public void add(MessageItem item) {
        adapter.add(item);
    }

    public void addAll(List<MessageItem> items) {
        adapter.addAll(items);
    }

    public void clear() {
        adapter.clear();
    }

    // POJO
    public static class MessageItem {
        /**
         * All three values are fixed at construction; getView shows only the message and
         * timestamp, not the id.
         */
        private final long id;
        private final String message;
        private final String timestamp;

        public MessageItem(long id, String message, String timestamp) {
            this.id = id;
            this.message = message;
            this.timestamp = timestamp;
        }

        public long getId() {
            return this.id;
        }
        public String getMessage() {
            return this.message;
        }
        public String getTimestamp() {
            return this.timestamp;
        }
    }
}
