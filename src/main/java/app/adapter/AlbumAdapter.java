/*
 * Backs a RecyclerView grid of vault files, sizing each cell from the static
 * ViewAlbActivity.viewMode and loading thumbnails or file-type icons through Glide. Holders are
 * built in createItemHolder, and the holder constructor also fills the adapter-wide screen size,
 * density and spacing that bindItem reads, so binding relies on at least one holder having been
 * created. Selection state is each AlbumItem's selected flag plus the selectedCount, selectAll and
 * totalCount fields; checkbox clicks, selectItem and toggleSelectAll keep them in step and report
 * the count to the SelectionListener. Item taps go to the AlbumClickListener unless checkboxes are
 * showing, in which case they toggle the checkbox instead.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.listeners.AlbumClickListener;
import com.listeners.AlbumLongClickListener;
import com.listeners.ThumbnailTarget;
import com.quarato.FileType;

import vault.goldclock.FileUtils;
import vault.goldclock.GlideApp;
import vault.goldclock.R;
import vault.goldclock.ViewAlbActivity;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AlbumItem> items;
    /**
     * Number of items whose selected flag is set. It is moved by hand at each toggle rather than
     * recounted, and both getSelected methods skip their scan when it is below 1.
     */
    private int selectedCount;
    private AlbumClickListener clickListener;
    private AlbumLongClickListener longClickListener;
    /**
     * A View visibility constant used directly as every checkbox's visibility; View.VISIBLE also
     * means a tap toggles selection instead of opening the item.
     */
    private int selectionMode = View.GONE;
    private Context context;
    /**
     * True when every item is selected; toggleSelectAll flips it, and a checkbox click sets it
     * whenever selectedCount equals totalCount.
     */
    boolean selectAll;
    /**
     * Spacing, display, screen size and density are filled in by the AlbumItemHolder constructor,
     * not here: spacing is 9 px and screenSize is the default display size in pixels.
     */
    private int spacing;
    private Display display;
    private Point screenSize;
    private float density;
    /**
     * Cell size of the row being bound, in pixels; bindItem resets both to 0 and they feed Glide's
     * override.
     */
    private int itemWidth;
    private int itemHeight;
    private SelectionListener selectionListener;
    /**
     * Snapshot of items.size() taken in the constructor and by updateTotalCount; toggleSelectAll
     * and the select-all check compare against it rather than the live list size.
     */
    int totalCount;

    public interface SelectionListener {
        void onSelectionChanged(int n);
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show up here; totalCount
     * then has to be refreshed with updateTotalCount.
     */
    public AlbumAdapter(Context c, ArrayList<AlbumItem> list, AlbumClickListener listener, AlbumLongClickListener longClickListener) {

        items = list;
        clickListener = listener;
        this.longClickListener = longClickListener;
        totalCount = items.size();
        this.context = c;
        setup();
    }

    /**
     * Formats the file's last-modified time as day/month/year. A missing file has lastModified 0
     * and still formats, so only an exception gives the empty string.
     */
    private String getFileDate(String path) {
        String date = "";
        try {
            File f = new File(path);
            date = new SimpleDateFormat("dd/MM/yyyy").format(f.lastModified());
        } catch (Exception e) {

            date = "";
        }

        return date;
    }

    /**
     * Returns formatSize of the file length; a missing file has length 0 and so shows 0 B.
     */
    private String getFileSize(String path) {
        String size = "";
        try {
            Long length = new File(path).length();
            size = formatSize(length);
        } catch (Exception e) {

            size = "";
        }
        return size;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    /**
     * Picks the 1024-based unit from the base-1024 logarithm, then prints at most one decimal.
     * Example: for 1536 the log ratio is about 1.06, so digitGroups is 1 and 1536 / 1024 prints as
     * 1.5 kB. Sizes of 0 or less return early because log10 gives no usable exponent there; the
     * unit table ends at TB, so inputs are expected below 1024^5 bytes.
     */
    public String formatSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024d));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024d, digitGroups)) + " " + units[digitGroups];
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Sizes the cell for the current view mode, then wires clicks, tags, icons, Glide loads, text
     * and checkbox state for position i. A viewMode outside 0 to 4 leaves the frame, thumbnail and
     * placeholder at whatever sizes the recycled holder last had, with itemWidth and itemHeight at
     * 0.
     */
    public void bindItem(final AlbumItemHolder holder, int i) {

        final AlbumItem item = items.get(i);

        // Cell size depends on the album's current layout mode
        this.itemWidth = 0;
        this.itemHeight = 0;
        // Mode 0: a fixed 100 dp square minus spacing, with the layout shown. At density 2,
        // (int)(200.5) = 200, minus 9 gives 191 px; the thumbnail is then 191 - 9 - 7 = 175 wide
        // and 191 - 9 - 3 = 179 tall.
        if (ViewAlbActivity.viewMode == 0) {
            if (holder.layout.getVisibility() == View.GONE) {
                holder.layout.setVisibility(View.VISIBLE);
            }
            this.itemWidth = ((int) (100 * this.density + 0.5f)) - this.spacing;
            holder.frame.getLayoutParams().width = this.itemWidth;
            this.itemHeight = ((int) (100 * this.density + 0.5f)) - this.spacing;
            holder.frame.getLayoutParams().height = this.itemHeight;
            holder.thumbnail.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            holder.thumbnail.getLayoutParams().height = (this.itemHeight - this.spacing) - 3;
            holder.placeholder.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            holder.placeholder.getLayoutParams().height = (this.itemHeight - this.spacing) - 3;
        } else if (ViewAlbActivity.viewMode == 1) {
            if (holder.layout.getVisibility() == View.VISIBLE) {
                holder.layout.setVisibility(View.GONE);
            }
            this.itemWidth = (this.screenSize.x / 2) - this.spacing;
            holder.frame.getLayoutParams().width = this.itemWidth;
            holder.thumbnail.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            holder.placeholder.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            if (item.getHeight() == 0) {
                // A height not yet given is drawn once, as AlbumItem draws it, and kept in the item.
                int h = AlbumItem.randomHeight();
                items.get(i).setHeight(h);
                this.itemHeight = (int) ((h * this.density) + 0.5f);
                holder.frame.getLayoutParams().height = this.itemHeight;
                holder.thumbnail.getLayoutParams().height = (this.itemHeight - this.spacing) - 5;
                holder.placeholder.getLayoutParams().height = (this.itemHeight - this.spacing) - 5;
            } else {
                // Same rounding from the stored dp height: 150 dp at density 3 gives (int)(450.5)
                // = 450 px, and the thumbnail 450 - 9 - 5 = 436 px tall.
                this.itemHeight = (int) ((item.getHeight() * this.density) + 0.5f);
                holder.frame.getLayoutParams().height = this.itemHeight;
                holder.thumbnail.getLayoutParams().height = (this.itemHeight - this.spacing) - 5;
                holder.placeholder.getLayoutParams().height = (this.itemHeight - this.spacing) - 5;
            }
        } else if (ViewAlbActivity.viewMode == 2) {
            if (holder.layout.getVisibility() == View.VISIBLE) {
                holder.layout.setVisibility(View.GONE);
            }
            this.itemWidth = this.screenSize.x - this.spacing - 5;
            holder.frame.getLayoutParams().width = this.itemWidth;
            this.itemHeight = ((int) ((190 * this.density) + 0.5f)) - this.spacing;
            holder.frame.getLayoutParams().height = this.itemHeight;
            holder.thumbnail.getLayoutParams().width = (this.itemWidth - this.spacing) - 3;
            holder.thumbnail.getLayoutParams().height = (this.itemHeight - this.spacing) - 7;
            holder.placeholder.getLayoutParams().width = (this.itemWidth - this.spacing) - 3;
            holder.placeholder.getLayoutParams().height = (this.itemHeight - this.spacing) - 7;
        } else if (ViewAlbActivity.viewMode == 3) {
            if (holder.layout.getVisibility() == View.VISIBLE) {
                holder.layout.setVisibility(View.GONE);
            }
            this.itemWidth = (this.screenSize.x / 2) - this.spacing;
            holder.frame.getLayoutParams().width = this.itemWidth;
            this.itemHeight = (this.screenSize.x / 2) - this.spacing;
            holder.frame.getLayoutParams().height = this.itemHeight;
            holder.thumbnail.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            holder.thumbnail.getLayoutParams().height = (this.itemHeight - this.spacing) - 3;
            holder.placeholder.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            holder.placeholder.getLayoutParams().height = (this.itemHeight - this.spacing) - 3;
        } else if (ViewAlbActivity.viewMode == 4) {
            if (holder.layout.getVisibility() == View.VISIBLE) {
                holder.layout.setVisibility(View.GONE);
            }
            this.itemWidth = (this.screenSize.x / 3) - this.spacing;
            holder.frame.getLayoutParams().width = this.itemWidth;
            this.itemHeight = (this.screenSize.x / 3) - this.spacing;
            holder.frame.getLayoutParams().height = this.itemHeight;
            holder.thumbnail.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            holder.thumbnail.getLayoutParams().height = (this.itemHeight - this.spacing) - 3;
            holder.placeholder.getLayoutParams().width = (this.itemWidth - this.spacing) - 7;
            holder.placeholder.getLayoutParams().height = (this.itemHeight - this.spacing) - 3;
        }

        // setTransitionName exists only from API 21; a name unique per position lets a
        // shared-element transition find this thumbnail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.thumbnail.setTransitionName("img" + i);
        }
        // In selection mode a tap goes through performClick, so the checkbox listener's toggle and
        // count logic is the only path. Otherwise the adapter position is read at tap time, so it
        // stays current even if rows moved after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode == View.VISIBLE) {
                    holder.checkBox.performClick();
                } else {
                    clickListener.onItemClick(holder.itemView.getContext(), holder.frame, holder.thumbnail, holder.getAdapterPosition());
                }
            }
        });

        // These position tags are the fallback for the long-click and checkbox handlers when
        // getAdapterPosition returns a negative value.
        holder.itemView.setTag(i);
        holder.thumbnail.setTag("iv" + i);

        String path = item.path;
        String name = new File(path).getName();
        // The file type is judged from the file name alone.
        FileType fileType = FileUtils.getFileType(context, name);
        if (fileType == FileType.VIDEO) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }


        // Photos and videos: the placeholder view shows the type icon and the thumbnail loads the
        // file itself at cell size. The signature keys the load on the last-modified time so an
        // edited file gets a new cache key, the disk cache is off, and thumbnail(0.5f) shows a
        // half-size pass first.
        if (fileType == FileType.VIDEO || fileType == FileType.PHOTO) {
            holder.nameFrame.setVisibility(View.GONE);
            int iconRes = FileUtils.getFileIcon(fileType);
            holder.placeholder.setVisibility(View.VISIBLE);
            GlideApp.with(context).load("").placeholder(iconRes).error(iconRes).transition(DrawableTransitionOptions.withCrossFade()).into(holder.placeholder);
            holder.thumbnail.setVisibility(View.VISIBLE);
            GlideApp.with(context).load(item.path).placeholder(iconRes).
                    override(itemWidth, itemHeight).error(iconRes).
                    signature(new ObjectKey(new File(path).lastModified() + "")).
                    diskCacheStrategy(DiskCacheStrategy.NONE).listener(new ThumbnailTarget(context, holder)).thumbnail(0.5f)
                    .transition(DrawableTransitionOptions.withCrossFade()).into(holder.thumbnail);
        } else {

            // Other types show the name frame and only the type icon in the thumbnail; the
            // placeholder view is hidden.
            holder.nameFrame.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.placeholder.setVisibility(View.GONE);
            int resId = FileUtils.getFileIcon(fileType);
            GlideApp.with(context).load("").override(itemWidth, itemHeight).placeholder(resId).
                    error(resId).diskCacheStrategy(DiskCacheStrategy.NONE).transition(DrawableTransitionOptions.withCrossFade()).into(holder.thumbnail);
        }

        holder.nameText.setText(name);
        holder.titleText.setText(name);
        holder.sizeText.setText(getFileSize(path));
        holder.dateText.setText(getFileDate(path));
        // setChecked does not fire the checkbox's OnClickListener, so rebinding never changes
        // selectedCount.
        holder.checkBox.setVisibility(selectionMode);
        holder.checkBox.setTag(Integer.valueOf(i));
        holder.checkBox.setChecked(item.selected);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((AlbumItemHolder) viewHolder, i);
    }

    public AlbumItemHolder createItemHolder(ViewGroup viewGroup, int i) {
        return new AlbumItemHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.raw_recycle_view_item_images, viewGroup, false));
    }


    /**
     * Collects selected items in list order. The scan is skipped when selectedCount is below 1, so
     * the result depends on the counter as well as the flags.
     */
    public ArrayList<AlbumItem> getSelectedItems() {
        ArrayList<AlbumItem> selectedItems = new ArrayList<AlbumItem>();
        if (selectedCount >= 1) {
            for (AlbumItem item : items) {
                if (item.selected) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }


    /**
     * Same rule as getSelectedItems, returning paths instead of items.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selectedPaths = new ArrayList<String>();
        if (selectedCount >= 1) {
            for (AlbumItem item : items) {
                if (item.selected) {
                    selectedPaths.add(item.path);
                }
            }
        }
        return selectedPaths;
    }


    /**
     * Flips select-all for the whole list and sets the count to totalCount or 0 without
     * recounting. Requires a SelectionListener to have been set.
     */
    public void toggleSelectAll() {
        selectAll = !selectAll;
        for (AlbumItem item : items) {
            item.selected = selectAll;
        }
        if (selectAll) {
            selectedCount = totalCount;
        } else {
            selectedCount = 0;
        }
        selectionListener.onSelectionChanged(selectedCount);
        notifyDataSetChanged();
    }


    /**
     * Sets checkbox visibility for all rows, resets the counter to 0 and reports it; item flags
     * are left unchanged. Requires a SelectionListener to have been set.
     */
    public void setSelectionMode(int mode) {
        this.selectionMode = mode;
        selectedCount = 0;
        selectionListener.onSelectionChanged(selectedCount);
        notifyDataSetChanged();
    }


    /**
     * Clears every flag, leaves selection mode and zeroes the count; unlike the other selection
     * methods it does not notify the SelectionListener.
     */
    public void clearSelection() {
        for (AlbumItem item : items) {
            item.selected = false;
        }
        selectAll = false;
        selectionMode = View.GONE;
        selectedCount = 0;
        notifyDataSetChanged();
    }


    /**
     * Marks one item selected, adds one to the count and turns selection mode on, then redraws all
     * rows so every checkbox appears.
     */
    public void selectItem(int pos) {
        items.get(pos).setSelected(true);
        this.selectedCount++;
        this.selectionMode = View.VISIBLE;
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChanged(this.selectedCount);
        }
        notifyDataSetChanged();
    }

    /**
     * Call after the backing list changes size, so select-all totals match the list.
     */
    public void updateTotalCount() {
        totalCount = items.size();
    }


    public ArrayList<AlbumItem> getItems() {
        return items;
    }


    /**
     * Zeroes only the counter; item flags and the listener are untouched.
     */
    public void resetSelectedCount() {
        this.selectedCount = 0;
    }


    /**
     * Called from the constructor; it only requests a full redraw.
     */
    public void setup() {
        notifyDataSetChanged();
    }


    public class AlbumItemHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView placeholder;
        RelativeLayout layout;
        TextView nameText;
        TextView titleText;
        TextView sizeText;
        TextView dateText;
        CheckBox checkBox;
        public FrameLayout frame;
        public ImageView playIcon;
        public FrameLayout nameFrame;

        /**
         * Looks up the row views and also overwrites the adapter-wide context, density, display,
         * screen size and spacing. The item view's context must be an Activity for the cast that
         * reads the display.
         */
        AlbumItemHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.ivAlbumThumb);
            this.placeholder = (ImageView) itemView.findViewById(R.id.ivPlaceHolder);
            this.layout = (RelativeLayout) itemView.findViewById(R.id.relative_layout1);
            this.frame = (FrameLayout) itemView.findViewById(R.id.flMain);
            context = itemView.getContext();
            playIcon = (ImageView) itemView.findViewById(R.id.ivPlaybtn);
            nameFrame = (FrameLayout) itemView.findViewById(R.id.flFileName);
            nameText = (TextView) itemView.findViewById(R.id.tvFileName);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            sizeText = (TextView) itemView.findViewById(R.id.tv_size);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
            density = context.getResources().getDisplayMetrics().density;
            display = ((Activity) context).getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            spacing = 9;

            // A long press acts only outside selection mode; it returns false, so the event is not
            // marked as consumed.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectionMode != View.VISIBLE) {
                        int pos = AlbumItemHolder.this.getAdapterPosition();
                        if (pos < 0) {
                            pos = ((Integer) v.getTag()).intValue();
                        }
                        longClickListener.onItemLongClick(pos);
                    }
                    return false;
                }
            });

            // Animates the checkbox's parent, which must be a FrameLayout, then flips the item's
            // flag and moves the count by one. Example: with totalCount 5 and 4 selected, checking
            // the fifth gives selectedCount 5, so selectAll becomes true and the next
            // toggleSelectAll clears everything.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout f = (FrameLayout) v.getParent();
                    f.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_button));
                    int pos = AlbumItemHolder.this.getAdapterPosition();
                    if (pos < 0) {
                        pos = ((Integer) v.getTag()).intValue();
                    }
                    boolean isChecked = !items.get(pos).selected;
                    items.get(pos).setSelected(isChecked);
                    if (isChecked) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    selectAll = selectedCount == totalCount;
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedCount);
                    }
                }
            });
        }
    }
}
