/*
 * Shows HistoryItem titles and urls in a RecyclerView. It brings the list in line with a new one
 * through single-item inserts, removals and moves, so RecyclerView can animate each change.
 * updateItems runs removal, then insertion, then reordering. Each change goes through removeItem,
 * insertItem or moveItem, which edit the shared items list and send the matching notification. Row
 * clicks, long clicks and taps on the action icon go to three listener interfaces. With no
 * long-click listener the action icon becomes a cross and long presses are not consumed.
 */
package com.example.browser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.example.browser.model.HistoryItem;
import com.example.browser.settings.SettingsHelper;

import vault.goldclock.R;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<HistoryItem> items;
    HistoryActionListener actionListener;
    HistoryClickListener clickListener;
    Context context;
    HistoryLongClickListener longClickListener;

    public HistoryAdapter(Context context, ArrayList<HistoryItem> items, HistoryClickListener clickListener, HistoryLongClickListener longClickListener, HistoryActionListener actionListener) {
        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.actionListener = actionListener;
    }

    private void removeMissingItems(List<HistoryItem> newModels) {
        // Walks from the end, so removing index i does not shift the indexes still to be checked.
        // Membership uses contains, so it depends on HistoryItem.equals.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            if (!newModels.contains(this.items.get(i))) {
                removeItem(i);
            }
        }
    }

    private void addMissingItems(List<HistoryItem> newModels) {
        // Each missing model is inserted at its index in newModels. Example: items [A, C] and new
        // [A, B, C]; at i = 1, B is missing and goes in at 1, giving [A, B, C].
        int count = newModels.size();
        for (int i = 0; i < count; i++) {
            HistoryItem model = newModels.get(i);
            if (!this.items.contains(model)) {
                insertItem(i, model);
            }
        }
    }

    private void reorderItems(List<HistoryItem> newModels) {
        // Goes from the last target index down and moves each model found elsewhere. Example:
        // items [A, B] and new [B, A]; at toPosition 1, A is found at 0 and moved to 1, giving [B,
        // A]; at toPosition 0, B is already in place.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            int fromPosition = this.items.indexOf(newModels.get(toPosition));
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_history_item, parent, false));
    }

    public void insertItem(int i, HistoryItem model) {
        // Inserts into the shared list first, then reports the one position to RecyclerView.
        this.items.add(i, model);
        notifyItemInserted(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HistoryViewHolder vh = (HistoryViewHolder) viewHolder;
        HistoryItem item = this.items.get(i);
        // Concatenating with "" shows a null title as the text "null".
        String title = "" + item.title;
        vh.nameView.setText(title);
        vh.urlView.setText(item.url);
    }

    // Brings the list in line with newModels using item-level change notifications.
    public void updateItems(List<HistoryItem> newModels) {
        // Removal runs first, so every remaining item is in newModels. After insertion the list
        // holds exactly the new items, and the move step only has to order them.
        removeMissingItems(newModels);
        addMissingItems(newModels);
        reorderItems(newModels);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Removes, then inserts at toPosition. Moving 0 to 2 in [A, B, C] gives [B, C, A], which
        // matches what notifyItemMoved reports.
        HistoryItem model = this.items.remove(fromPosition);
        this.items.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public HistoryItem removeItem(int position) {
        HistoryItem model = this.items.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public interface HistoryLongClickListener {
        void onHistoryLongClick(HistoryItem historyItem);
    }

    public interface HistoryActionListener {
        void onHistoryAction(HistoryItem historyItem);
    }

    public interface HistoryClickListener {
        void onHistoryClick(HistoryItem historyItem);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView actionIcon;
        private TextView nameView;
        private TextView urlView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            this.actionIcon = (ImageView) itemView.findViewById(R.id.ivAction);
            // Without a long-click listener the action icon is set to the night or day cross.
            // Otherwise it keeps the layout's image.
            if (HistoryAdapter.this.longClickListener == null) {
                if (SettingsHelper.isNightMode(itemView.getContext())) {
                    this.actionIcon.setImageResource(R.drawable.night_cross_arrow);
                } else {
                    this.actionIcon.setImageResource(R.drawable.cross_arrow);
                }
            }
            this.nameView = (TextView) itemView.findViewById(R.id.tvName);
            this.urlView = (TextView) itemView.findViewById(R.id.tvUrl);
            // Night mode is applied once, when the holder is created, not on each bind.
            if (SettingsHelper.isNightMode(HistoryAdapter.this.context)) {
                this.nameView.setTextColor(Color.parseColor("#FFFFFF"));
                this.urlView.setTextColor(Color.parseColor("#FFFFFF"));
                itemView.findViewById(R.id.NightMode_BG).setBackgroundColor(Color.parseColor("#272726"));
                itemView.findViewById(R.id.cardview).setBackgroundColor(Color.parseColor("#CA272726"));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    HistoryAdapter.this.clickListener.onHistoryClick(HistoryAdapter.this.items.get(getAdapterPosition()));
                }
            });
            this.actionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // There is no position check here. A NO_POSITION (-1) index makes get
                        // throw IndexOutOfBoundsException, which is caught and printed.
                        HistoryAdapter.this.actionListener.onHistoryAction(HistoryAdapter.this.items.get(getAdapterPosition()));
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Without a listener the long press returns false and is not consumed.
                    if (HistoryAdapter.this.longClickListener == null) {
                        return false;
                    }
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                    HistoryAdapter.this.longClickListener.onHistoryLongClick(HistoryAdapter.this.items.get(getAdapterPosition()));
                    return true;
                }
            });
        }
    }
}
