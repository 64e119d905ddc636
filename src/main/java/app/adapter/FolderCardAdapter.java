/*
 * Counts each folder's entries while binding and picks one entry's path to represent the folder.
 * It shows the count in both the grid and the list views of a single card layout and loads that
 * entry's thumbnail with Glide. countFiles writes currentPath and bindFolder reads it right after,
 * so the two share that field and must run in that order for each card. Holders fill in the
 * adapter's context, density and thumbSize when they are created, and bindFolder needs those
 * values, so a holder from createHolder must exist before any bind.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.listeners.IndexViewCallback;
import com.listeners.IntCallback;

import vault.goldclock.FileUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.GlideApp;
import vault.goldclock.R;

/**
 * Binds each FolderItem to a card showing its name, its entry count and a thumbnail of its first
 * or last entry. Grid or list layout follows InitialActivity.singleColumn.
 */
public class FolderCardAdapter extends RecyclerView.Adapter{

    /**
     * Scratch value set by countFiles and read by the rest of the same bindFolder call. It is
     * empty when the folder has no readable entries.
     */
    private String currentPath;
    private IntCallback longClickListener;
    private IndexViewCallback clickListener;
    /**
     * false makes each thumbnail show the last entry listFiles returns; true makes it show the
     * first.
     */
    private boolean ascending=false;
    private List<FolderItem> folders;
    /**
     * Set by each new FolderViewHolder and null until the first holder is created.
     */
    Context context;
    private float density;
    int thumbSize;


    public FolderCardAdapter(List<FolderItem> dataSet, boolean ascending, IntCallback longClick, IndexViewCallback clickListener){
        folders=dataSet;
        this.ascending=ascending;
        longClickListener=longClick;
        this.clickListener=clickListener;
        this.notifyDataSetChanged();
    }
    /**
     * Returns the number of entries in the directory at name and sets currentPath to one of them.
     * Any failure yields 0 and an empty currentPath.
     */
    private int countFiles(String name) {
        int count=0;
        try {


            File file = new File(name);
            // Throws if listFiles() returns null (not a directory) or an empty array, so an empty
            // folder goes to the catch and counts as 0.
            currentPath = file.listFiles()[0].getAbsolutePath();
            // Counts every entry, subfolders included.
            count = file.list().length;
            // When not ascending, the representative entry is the last one listFiles() returns
            // instead of the first.
            if (ascending == false)
                currentPath = file.listFiles()[count - 1].getAbsolutePath();
            else
                currentPath = file.listFiles()[0].getAbsolutePath();
        }

        catch (Exception e){
            // Resetting both values here keeps bindFolder on its empty-folder branch for any
            // failure, even one that happens after currentPath was already set.
            currentPath="";
            count=0;
        }
        return count;
    }



    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, because every card uses the same layout.
        return this.createHolder(parent, viewType);
    }
    @SuppressLint("ResourceType")
    public void bindFolder(final FolderViewHolder holder, int position) {
        FolderItem item=folders.get(position);
        String name = item.name;
        String path = item.path;
        // Cleared on each bind so no earlier folder's path carries over to this card.
        currentPath="";

        // Stays the empty-folder placeholder unless the count turns out to be above 0.
        int folderIcon = R.drawable.folder_empty_placeholder;


    // Must run before the count > 0 branch, which reads the currentPath this call sets.
    int count = countFiles(path);

        holder.albumNameView.setText(name);
        // The same count in both layouts' formats, e.g. "(3)" and "3 Files".
        holder.itemCountView.setText("("+count+")");
        holder.folderNameView.setText(name);
        holder.fileCountView.setText(String.valueOf(count).concat(" Files"));

        // Read on every bind, so switching the flag needs a rebind to take effect.
        if (InitialActivity.singleColumn) {
            holder.gridContainer.setVisibility(View.GONE);
            holder.listContainer.setVisibility(View.VISIBLE);
            // Layout params are changed in place on recycled holders, so both branches set width
            // and height of both views.
            holder.thumbnail.getLayoutParams().width = thumbSize;
            holder.thumbnail.getLayoutParams().height = thumbSize;
            holder.thumbContainer.getLayoutParams().width = thumbSize;
            holder.thumbContainer.getLayoutParams().height = thumbSize;

        } else {

            holder.gridContainer.setVisibility(View.VISIBLE);
            holder.listContainer.setVisibility(View.GONE);
            holder.thumbContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // 160dp converted to pixels with rounding, e.g. density 2.0 gives 320.
            holder.thumbContainer.getLayoutParams().height = (int) (160 * density + 0.5f);
            holder.thumbnail.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.thumbnail.getLayoutParams().height = (int) (160 * density + 0.5f);

        }
        if (count > 0) {
            // Picks the folder icon from the type of the representative entry's name.
            folderIcon = FileUtils.getFolderIcon(FileUtils.getFileType(context, new File(currentPath).getName()));

            // The signature keys the image on the entry's last-modified time, so a changed file
            // gets a new cache key. The disk cache is turned off, so only Glide's memory cache
            // applies.
            GlideApp.with(context)
                    .load(currentPath)
                    .placeholder(folderIcon)
                    .error(folderIcon)
                    .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(new File(currentPath).lastModified())))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);
        } else {

            // Clears any image left from a previously bound folder before the empty-folder load.
            holder.thumbnail.setImageResource(0);

            // With no entry to show, the card ends up showing folderIcon, which is given as both
            // the placeholder and the error image.
            GlideApp.with(context)
                    .load("")
                    .placeholder(folderIcon)
                    .error(folderIcon)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);
        }
        // for onClick events
        holder.itemView.setTag(position);
    }
    @Override
    @SuppressLint("ResourceType")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder of this adapter comes from createHolder, so the cast holds.
        this.bindFolder((FolderViewHolder)viewHolder, position);
    }


    /**
     * Rebinds everything so each thumbnail switches between the first and last entry.
     */
    public void setAscending(boolean ascending){
        this.ascending=ascending;
        this.notifyDataSetChanged();
    }

    /**
     * Public so FolderAdapter can build the same cards; the inflated view is not attached to
     * parent.
     */
    public FolderViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_recycle_item_folder, parent, false);
        FolderViewHolder viewHolder = new FolderViewHolder(v);

        return viewHolder;
    }
    
    /**
     * Non-static, so creating a holder fills the adapter's context, density and thumbSize fields
     * that bindFolder reads.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder{
        ImageView thumbnail;
        RelativeLayout gridContainer;
        FrameLayout frameContainer;
        TextView albumNameView;
        TextView folderNameView;
        TextView fileCountView;
        TextView itemCountView;
        LinearLayout thumbContainer;
        LinearLayout listContainer;
        
        FolderViewHolder(View itemView){
            super(itemView);
            
            thumbnail = (ImageView) itemView.findViewById(R.id.ivAlbumThumb);
            thumbContainer=(LinearLayout)itemView.findViewById(R.id.linear_layout1);
            listContainer=(LinearLayout)itemView.findViewById(R.id.linear_layout2);
            gridContainer = (RelativeLayout) itemView.findViewById(R.id.relative_layout);
            frameContainer = (FrameLayout) itemView.findViewById(R.id.frame_layout);
            albumNameView = (TextView) itemView.findViewById(R.id.tvAlbumName);
            folderNameView = (TextView) itemView.findViewById(R.id.tv_folder_name);
            fileCountView = (TextView) itemView.findViewById(R.id.tv_files_total);
            itemCountView = (TextView) itemView.findViewById(R.id.tv_count);


            // Every new holder overwrites these adapter-wide fields, so bindFolder uses the values
            // from the most recently created holder.
            context=itemView.getContext();
            density=context.getResources().getDisplayMetrics().density;
            // 100dp square for list mode, e.g. density 3.0 gives 300 pixels.
            thumbSize = (int) (100*density+0.5f);

          itemView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  int index = getAdapterPosition();

                  // Fall back to the tagged position when the adapter position is unavailable
                  if(index<0)index=(Integer)v.getTag();

                  clickListener.onIndexViewEvent(index, v);
              }
          });
          itemView.setOnLongClickListener(new View.OnLongClickListener() {
              @Override
              public boolean onLongClick(View v) {
                  int index = getAdapterPosition();

                  // Fall back to the tagged position when the adapter position is unavailable
                  if(index<0)index=(Integer)v.getTag();

                  longClickListener.onIndexChanged(index);
                  // Returning true consumes the long press, so no click follows it.
                  return true;
              }
          });

        }
    }

}
