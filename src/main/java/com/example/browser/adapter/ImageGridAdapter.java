/*
 * Shows a list of TabSnapshot items as a grid of square thumbnails loaded with Glide, each cell
 * carrying a toggle that flips its item's selected flag. Selection lives in the items themselves,
 * alongside a running selectedCount and an allSelected flag. toggleSelectAll, selectItem,
 * clearSelection and the toggle's click handler each update those fields, and getSelectedUrls
 * reads the flags back. Cell size is computed once in the constructor from the screen width, and
 * one LayoutParams object is shared by every holder. Thumbnail clicks and long clicks are passed
 * on by position to the listeners set through setClickListener and setLongClickListener.
 */
package com.example.browser.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.browser.Activity.MainActivity;
import com.example.browser.model.TabSnapshot;
import com.example.browser.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import vault.goldclock.GlideApp;
import vault.goldclock.R;

/**
 * Grid adapter over TabSnapshot items. Each cell is a square thumbnail with a selection toggle,
 * bound to the item's selected flag.
 */
public class ImageGridAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, so selection flags are written straight into the caller's TabSnapshot
     * objects and the caller sees them.
     */
    private List<TabSnapshot> items;

    Context context;
    OnItemClickListener clickListener;
    OnItemLongClickListener longClickListener;
    /**
     * Screen size is read once when the adapter is built. The constructor replaces a width or
     * height below 1 with 720 or 1280.
     */
    int screenWidth = SettingsHelper.screenWidth;
    int screenHeight = SettingsHelper.screenHeight;
    /**
     * Applied to every toggle on each bind. It starts as GONE and changes only through selectItem,
     * so toggles stay hidden until selection mode is entered.
     */
    int checkboxVisibility = View.GONE;
    FrameLayout.LayoutParams layoutParams;
    /**
     * selectedCount is kept in step by the toggle handler, selectItem, toggleSelectAll and
     * clearSelection. itemCount is the size last reported by getItemCount.
     */
    int selectedCount;
    int itemCount;
    /**
     * True when every item is selected. toggleSelectAll flips it, and the toggle handler
     * recomputes it by comparing selectedCount with itemCount.
     */
    boolean allSelected;
    boolean multiSelect;
    Random random;
    /**
     * ARGB colour ints. bindItem picks one at random as the placeholder fill while a thumbnail
     * loads.
     */
    int[] placeholderColors = {-11266746, -7907259, -7921354, -7925197, -13495754,
            -9140842, -8895214, -13474408, -12496285, -15259591,
            -11443580, -15580538};

    public ImageGridAdapter(Context context, List<TabSnapshot> items, boolean multiSelect) {
        this.items = items;
        this.context = context;
        screenWidth = screenWidth < 1 ? 720 : screenWidth;
        screenHeight = screenHeight < 1 ? 1280 : screenHeight;
        // Cells are square, a third of the screen width minus 5 pixels. A 720-pixel screen gives
        // 240 - 5 = 235 pixels. The width is also passed to Glide as the override size, so images
        // are decoded at cell size.
        layoutParams = new FrameLayout.LayoutParams((screenWidth / 3) - 5, (screenWidth / 3) - 5);
        layoutParams.gravity = Gravity.CENTER;
        this.multiSelect = multiSelect;
        random = new Random();
    }

    @Override
    public int getItemCount() {
        // Refreshed on every call. This keeps the cached count current for the select-all logic
        // once RecyclerView has queried it.
        itemCount = items.size();
        return itemCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ImageViewHolder) viewHolder, position);
    }

    /**
     * The progress bar is shown before the load starts, and the Glide listener hides it on success
     * and on failure alike. Returning false from both callbacks leaves Glide to set the loaded
     * image or the error drawable itself.
     */
    public void bindItem(final ImageViewHolder holder, final int position) {
        TabSnapshot item = items.get(position);
        holder.progressBar.setVisibility(View.VISIBLE);

        // The two branches differ only in the error drawable, which is the night variant when
        // night mode is on.
        if (SettingsHelper.isNightMode(MainActivity.instance)) {
            GlideApp.with(context).load(item.url)
                    .override(layoutParams.width, layoutParams.width)
                    .error(R.drawable.night_empty_image)
                    .placeholder(new ColorDrawable(placeholderColors[random.nextInt(placeholderColors.length)]))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);
        } else {
            GlideApp.with(context).load(item.url)
                    .override(layoutParams.width, layoutParams.width)
                    .error(R.drawable.empty_image)
                    .placeholder(new ColorDrawable(placeholderColors[random.nextInt(placeholderColors.length)]))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);
        }

        // The tag carries the bind-time position to the shared toggle handler in ImageViewHolder.
        // It is reset on every bind because holders are recycled across positions.
        holder.checkBox.setTag(position);
        holder.checkBox.setVisibility(checkboxVisibility);
        holder.checkBox.setChecked(item.selected);

        // Both listeners capture the position from this bind and call their listener without a
        // null check. Both listeners must therefore be set before a thumbnail is tapped.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickListener.onItemLongClick(position);
                return true;
            }
        });
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_item_image, parent, false);
        ImageViewHolder vh = new ImageViewHolder(view);
        return vh;
    }

    /**
     * Flips allSelected and writes it into every item. The count is set to itemCount or 0 to
     * match, followed by a full rebind.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (TabSnapshot item : items) {
            item.selected = allSelected;
        }
        selectedCount = allSelected ? itemCount : 0;
        notifyDataSetChanged();
    }

    /**
     * Sets the toggle visibility for all cells, for example VISIBLE to enter selection mode.
     * Passing -1 changes only visibility. Otherwise the item is marked selected and counted only
     * if it was not already selected, so repeated calls do not inflate the count.
     */
    public void selectItem(int position, int visibility) {
        checkboxVisibility = visibility;
        if (position != -1) {
            if (!items.get(position).selected) selectedCount++;
            items.get(position).selected = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Unmarks every item and resets both counters, then rebinds so the toggles show unchecked.
     */
    public void clearSelection() {
        for (TabSnapshot item : items) {
            item.selected = false;
        }
        allSelected = false;
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Returns the URLs of selected items in list order. The list is empty when nothing is selected.
     */
    public ArrayList<String> getSelectedUrls() {
        ArrayList<String> list = new ArrayList<String>();
        for (TabSnapshot snapshot : items) {
            if (snapshot.selected) {
                list.add(snapshot.url);
            }
        }
        return list;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    /**
     * Holds the thumbnail, progress bar and toggle for one cell, and wires the toggle's click
     * handler once per holder.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        ProgressBar progressBar;
        ToggleButton checkBox;

        public ImageViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivAlbumThumb);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Thumbnail, toggle and root view all share the adapter's single LayoutParams, so
            // every cell has the same square size.
            thumbnail.setLayoutParams(layoutParams);

            checkBox = itemView.findViewById(R.id.checkBox1);
            progressBar = itemView.findViewById(R.id.pbLoading);
            checkBox.setLayoutParams(layoutParams);
            // Plays a scale animation on the cell's FrameLayout and flips the flag of the item at
            // the tagged position. It then adjusts the count and recomputes allSelected. No notify
            // call is made, because the ToggleButton already shows its new checked state.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout parent = (FrameLayout) v.getParent();
                    parent.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_btn));
                    int position = (int) v.getTag();
                    boolean isSelected = !items.get(position).selected;
                    items.get(position).selected = isSelected;
                    if (isSelected) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    allSelected = selectedCount == itemCount;
                }
            });
            itemView.setLayoutParams(layoutParams);
        }
    }
}
