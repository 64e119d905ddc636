package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import bellatro.lockapps.AppIntruderActivity;
import bellatro.lockapps.StringTransformer;

import vault.goldclock.ChangeIconActivity;
import vault.goldclock.GlideApp;
import vault.goldclock.R;

/**
 * Grid of background images. Downloaded items load from their local path, others from their url.
 * Only the selected position shows a check mark.
 */
public class BackgroundAdapter extends BaseAdapter {

    //Current activity
    private Activity activity;

    // Item list of backgrounds
    private ArrayList<BackgroundItem> items;

    // Check for selected item
    int selectedPosition;

    // display width and height
    DisplayMetrics metrics;
    int screenHeight;
    int screenWidth;

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    /**
     * @param activity Activity
     * @param items Item list
     * @param selectedPosition integer Selected item position
     */
    public BackgroundAdapter(Activity activity, ArrayList<BackgroundItem> items, int selectedPosition) {

        this.activity = activity;
        this.items = items;
        this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Screen size is captured once here; later size changes are not picked up.
        screenHeight =metrics.heightPixels;
        screenWidth=metrics.widthPixels;
        this.selectedPosition=selectedPosition;
    }

    /**
     * Transforms the stored key joined with the icon tag string.
     * @return transformed string
     */
    public static String buildBasePath(){
        String s="";
        // Reads both static fields at call time; the result is not cached.
        s= StringTransformer.transform(
                AppIntruderActivity.storedKey
                        + ChangeIconActivity.tagString
        );
        return s;
    }

    /**
     * Redraws all cells so the old check mark hides and the new one shows.
     */
    public void setSelectedPosition(int position){
        selectedPosition=position;
        notifyDataSetChanged();
    }

    /**
     * FOR: Get adapter item count
     * @return items count
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * FOR: Get current item
     * @param position int position
     * @return current item
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * FOR:Get current item's id
     * @param position int position
     * @return current item's id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class ImageViewHolder{
        ImageView thumbnail;
        ImageView selectedIcon;
        FrameLayout downloadButton;
    }

    /**
     * FOR: Create cell view
     * @param position int position
     * @param convertView View
     * @param parent ViewGroup
     * @return Cell holding item from items ArrayList
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.raw_item, null);
            holder = new ImageViewHolder();
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.iv1);
            holder.selectedIcon = (ImageView)convertView.findViewById(R.id.ivSelected);
            holder.downloadButton=(FrameLayout)convertView.findViewById(R.id.flDownload);

            /*  for thumbnail imageview */
            int w = FrameLayout.LayoutParams.MATCH_PARENT;
            // Thumbnail height is 320/800 (40%) of screen height, e.g. 1920 gives 768. Multiplying
            // first keeps integer precision.
            int h=(screenHeight*320)/800;
            // Set only on inflation; recycled views keep this height.
            holder.thumbnail.setLayoutParams(new FrameLayout.LayoutParams(w, h));

            convertView.setTag(holder);

        }
        else{
            holder = (ImageViewHolder)convertView.getTag();

        }
        BackgroundItem item=(BackgroundItem)getItem(position);
        String source=item.downloaded?item.path:item.url;

        GlideApp.with(activity)
                .load(source)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
                        .withCrossFade()
                ).into(holder.thumbnail);


        // Visibility is set both ways because recycled cells keep their previous state.
        holder.downloadButton.setVisibility((item.downloaded)?View.GONE:View.VISIBLE);

        holder.selectedIcon.setVisibility((position==selectedPosition)?View.VISIBLE:View.GONE);
        return convertView;
    }


}
