/*
 * Binds a list of BookmarkItem objects to RecyclerView cards, picking the card layout by position
 * and loading each tile's icon through GlideApp. onCreateViewHolder and onBindViewHolder hand off
 * to inflateViewHolder and bindViewHolder. The view type from getItemViewType chooses which layout
 * is inflated. Each holder sends item clicks and long clicks to the two listener interfaces,
 * looking up the item by its current adapter position. The bookmarks list belongs to the caller
 * and is replaced only through setBookmarks, which redraws every row.
 */
package com.example.browser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import com.example.browser.model.BookmarkItem;
import com.example.browser.settings.SettingsHelper;

import vault.goldclock.GlideApp;
import vault.goldclock.R;

public class BookmarkAdapter extends RecyclerView.Adapter {

    private ArrayList<BookmarkItem> bookmarks;
    BookmarkClickListener clickListener;
    BookmarkLongClickListener longClickListener;
    Context context;
    /**
     * Icon edge length in pixels, 60dp converted for this context. File and globe icons are
     * requested from Glide at this square size.
     */
    int cardSize;

    public BookmarkAdapter(Context context, ArrayList<BookmarkItem> bookmarks, BookmarkClickListener clickListener, BookmarkLongClickListener longClickListener) {
        this.bookmarks = bookmarks;
        this.context = context;
        this.cardSize = (int) SettingsHelper.dpToPx(60, this.context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * True only for the final index. On an empty list size() - 1 is -1, so no position matches.
     */
    private boolean isLastPosition(int adapterPosition) {
        return adapterPosition == bookmarks.size() - 1;
    }

    @Override
    public int getItemCount() {
        return this.bookmarks.size();
    }

    // The last entry is shown with the "add" card layout.
    @Override
    public int getItemViewType(int position) {
        return isLastPosition(position) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // i is the view type from getItemViewType, so 1 inflates add_item_card and 0 inflates
        // raw_bookmark_item.
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because inflateViewHolder builds a BookmarkViewHolder for both view
        // types.
        bindViewHolder((BookmarkViewHolder) holder, i);
    }

    /**
     * Chooses the icon in three cases. Selected items get the night or day add_more drawable.
     * Items whose icon path is longer than one character load that file. All others show
     * browser_globe. A null entry leaves the holder's views as they already were.
     */
    public void bindViewHolder(BookmarkViewHolder holder, int i) {
        BookmarkItem bookmark = this.bookmarks.get(i);
        if (bookmark != null) {
            if (bookmark.getSelected()) {
                if (SettingsHelper.isNightMode(this.context)) {
                    // The request model is an empty string, so what the view shows comes from
                    // placeholder(). Night mode picks the night variant of the drawable.
                    GlideApp.with(this.context).load("").placeholder(R.drawable.night_add_more).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(holder.iconView);
                } else {
                    GlideApp.with(this.context).load("").placeholder(R.drawable.add_more).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(holder.iconView);
                }
            } else if (bookmark.getIconPath().length() > 1) {
                File img_file = new File(bookmark.getIconPath());
                // The signature is the file's last-modified time. Rewriting the icon file at the
                // same path gives a new cache key, so Glide reloads it instead of reusing the
                // cached image. override() decodes it at cardSize on both sides.
                GlideApp.with(this.context).load(img_file).override(this.cardSize, this.cardSize).signature(new com.bumptech.glide.signature.ObjectKey("" + img_file.lastModified())).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(holder.iconView);
            } else {
                GlideApp.with(this.context).load("").override(this.cardSize, this.cardSize).placeholder(R.drawable.browser_globe).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(holder.iconView);
            }
            // Concatenating with "" turns a null name into the text "null" instead of passing null
            // to setText.
            String name = "" + bookmark.name;
            holder.nameView.setText(name);
            // Text is white in night mode and black otherwise, checked on every bind.
            if (SettingsHelper.isNightMode(this.context)) {
                holder.nameView.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                holder.nameView.setTextColor(Color.parseColor("#000000"));
            }
            // Only unselected items get the colored tile. Selected items keep whatever background
            // backgroundView already has.
            if (!bookmark.getSelected()) {
                GradientDrawable shape = new GradientDrawable();
                // getColor() is used directly as the ARGB fill color of the tile.
                shape.setColor(bookmark.getColor());
                // With the 5dp radius below it draws a rounded rectangle.
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setCornerRadius(SettingsHelper.dpToPx(5, this.context));
                // setBackground exists from API 16. Older releases fall back to
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    holder.backgroundView.setBackground(shape);
                } else {
                    holder.backgroundView.setBackgroundDrawable(shape);
                }
            }
        }
    }

    /**
     * Keeps the given list by reference, then rebinds every row. The last element of the new list
     * becomes the add card.
     */
    public void setBookmarks(ArrayList<BookmarkItem> bookmarks) {
        this.bookmarks = bookmarks;
        notifyDataSetChanged();
    }

    public BookmarkViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ? R.layout.add_item_card : R.layout.raw_bookmark_item, parent, false);
        return new BookmarkViewHolder(v);
    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private FrameLayout backgroundView;
        private TextView nameView;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.ivStoryImage);
            this.backgroundView = (FrameLayout) itemView.findViewById(R.id.flBg);
            this.nameView = (TextView) itemView.findViewById(R.id.tvName);
            // Recomputes cardSize each time a holder is created. It is the same 60dp conversion as
            // in the constructor.
            BookmarkAdapter.this.cardSize = (int) SettingsHelper.dpToPx(60, BookmarkAdapter.this.context);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is NO_POSITION while the holder is being removed or is not yet
                    // laid out, and the click is then ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The item is looked up at click time, so the listener gets whatever now sits
                    // at the holder's position.
                    BookmarkAdapter.this.clickListener.onBookmarkClick(BookmarkAdapter.this.bookmarks.get(getAdapterPosition()));
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                    BookmarkItem bookmarkItem = BookmarkAdapter.this.bookmarks.get(getAdapterPosition());
                    BookmarkAdapter.this.longClickListener.onBookmarkLongClick(bookmarkItem);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    public interface BookmarkLongClickListener {
        void onBookmarkLongClick(BookmarkItem bookmarkItem);
    }

    public interface BookmarkClickListener {
        void onBookmarkClick(BookmarkItem bookmarkItem);
    }
}
