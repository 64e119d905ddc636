/*
 * Lists intruder captures in a RecyclerView, optionally framed by a header row and a rate footer.
 * With hasHeader set there are items.size() + 2 rows and each item row maps to list index position
 * - 1; without it there is neither header nor footer and positions equal indices. Rows are
 * inflated by view type in onCreateViewHolder and filled in onBindViewHolder, and an item tap
 * opens ExpandIntruderActivity with that capture's details.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import bellatro.lockapps.AppIntruderActivity;

import vault.goldclock.ExpandIntruderActivity;
import vault.goldclock.GlideApp;
import vault.goldclock.R;

public class IntruderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Controls header and footer together; hideHeader turns both off.
     */
    boolean hasHeader;
    Context context;
    private ArrayList<IntruderItem> items;

    public IntruderAdapter(Context c, ArrayList<IntruderItem> list, boolean header) {
        items = list;
        context = c;
        hasHeader = header;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * The footer follows the last item: with 3 items and a header it sits at position 4.
     */
    private boolean isFooterPosition(int position) {
        return position == items.size() + 1;
    }

    @Override
    public int getItemCount() {
        if (hasHeader) {
            return items.size() + 2;
        }

        return items.size();
    }

    // 0: header, 2: rate footer, 1: intruder item
    @Override
    public int getItemViewType(int position) {
        // Without a header every row is type 1.
        return hasHeader ? isHeaderPosition(position) ? 0 : isFooterPosition(position) ? 2 : 1 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder vh;
        View v;
        if (type == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.intruder_header, parent, false);
            vh = new HeaderHolder(v);
        } else if (type == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.intruder_rate_item, parent, false);
            vh = new RateHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.intr_rawitem, parent, false);
            vh = new IntruderItemHolder(v);
        }
        return vh;
    }

    /**
     * The shared list has already lost the item, so only the row (after the header) goes.
     */
    public void removeItem(int pos) {
        notifyItemRemoved(hasHeader ? pos + 1 : pos);
    }

    /**
     * Drops both header and footer and redraws all rows, since every item position shifts by one.
     */
    public void hideHeader() {
        hasHeader = false;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        // The header has no per-position data to bind.
        if (h instanceof HeaderHolder) {

        } else if (h instanceof RateHolder) {
            // Both the button and the surrounding layout open the app's store details page through
            // ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK lets this start from a context that may not be
            // an Activity.
            RateHolder holder = (RateHolder) h;
            holder.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            holder.rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

        } else if (h instanceof IntruderItemHolder) {
            IntruderItemHolder holder = (IntruderItemHolder) h;
            // Shifts past the header to reach the list index.
            IntruderItem item = items.get(hasHeader ? pos - 1 : pos);
            holder.titleText.setText("This guy is trying to break in your " + item.appName + " security. we catch him.");
            holder.timeView.setText(item.time);
            GlideApp.with(context).load(item.path).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(holder.thumbnail);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView1);
        }
    }

    class RateHolder extends RecyclerView.ViewHolder {
        Button rateButton;
        View rateLayout;
        TextView titleView;

        public RateHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView1);
            rateButton = (Button) itemView.findViewById(R.id.button1);
            rateLayout = itemView.findViewById(R.id.llRate);
        }
    }

    public class IntruderItemHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView timeView;
        ImageView thumbnail;

        public IntruderItemHolder(View itemView) {
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.tvTitle);
            timeView = (TextView)itemView.findViewById(R.id.tvTime);
            thumbnail = (ImageView)itemView.findViewById(R.id.imageView);
            // The index is recomputed at tap time from getAdapterPosition. settingOpened is set on
            // the static AppIntruderActivity.instance before launching, so that instance must
            // exist, and the same instance applies the enter animation.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos;
                    if (hasHeader) {
                        pos = getAdapterPosition() - 1;
                    } else {
                        pos = getAdapterPosition();
                    }
                    IntruderItem item = items.get(pos);
                    Intent intent = new Intent(context, ExpandIntruderActivity.class);
                    intent.putExtra("path", item.path);
                    intent.putExtra("time", item.time);
                    intent.putExtra("appName", item.appName);
                    intent.putExtra("pos", pos);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppIntruderActivity.instance.settingOpened = true;
                    context.startActivity(intent);
                    AppIntruderActivity.instance.overridePendingTransition(R.anim.activity_enter_animation,
                            android.R.anim.fade_out);
                }
            });
        }
    }
}
