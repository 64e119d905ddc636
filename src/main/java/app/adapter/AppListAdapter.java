/*
 * Builds the app-lock row list off the main thread as soon as the adapter is constructed, then
 * shows it in a RecyclerView with header and item view types. LoadTask assembles the list, swaps
 * it into items on the main thread and tells the LoadListener that loading ended. Row taps go
 * through RowHolder: headers gather their section, ad rows open their link, and other rows go to
 * the ItemClickListener with their adapter position. items is public and refresh() only
 * renotifies, so callers that change AppItem fields in place must call refresh() to redraw.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bellatro.lockapps.AppItem;
import bellatro.lockapps.AppLockStore;
import vault.goldclock.R;

/**
 * The app-lock list: a "Settings" section with the Wi-Fi and Bluetooth rows (positions 1 and 2),
 * then an "Apps" section with every launchable app but this one. A tap on a section header hands
 * that section's rows to the SelectionListener.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface SelectionListener {
        void onSelectionChanged(View view, int position, ArrayList<AppItem> selectedItems);
    }

    public interface LoadListener {
        void loadAds();

        void onLoadingChanged(boolean isLoading);
    }

    /**
     * Empty until LoadTask finishes, so no rows show at first; the loaded list then replaces this
     * one instead of filling it.
     */
    public List<AppItem> items = new ArrayList<AppItem>();
    private Activity activity;
    private ItemClickListener itemClickListener;
    private SelectionListener selectionListener;
    private LoadListener loadListener;

    public AppListAdapter(Activity activity) {
        this.activity = activity;
        // Loading starts at once on the thread pool. Listeners set right after construction on the
        // main thread are already in place when onPostExecute runs, because that runs as a later
        // main-thread message.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    public AppItem getItem(int position) {
        return items.get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a header and 0 an app or settings row; onCreateViewHolder picks the layout
        // from this value.
        return items.get(position).isHeader ? 1 : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(activity).inflate(viewType == 1 ? R.layout.applist_header : R.layout.applist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        final AppItem item = items.get(position);
        holder.name.setText(item.name);
        // Headers stop after their title, so their icon and lock views are never touched.
        if (item.isHeader)
            return;
        if (item.icon != null)
            holder.icon.setImageDrawable(item.icon);
        else
            holder.icon.setImageResource(R.drawable.ic_appicon);
        // Ad rows get no lock background (0); every other row shows the locked or unlocked
        // drawable according to item.locked.
        holder.lock.setBackgroundResource(item.isAd ? 0 : item.locked ? R.drawable.lock_locked : R.drawable.lock_unlocked);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        ImageView icon;
        ImageView lock;

        RowHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.applist_item_name);
            icon = (ImageView) view.findViewById(R.id.applist_item_icon);
            lock = (ImageView) view.findViewById(R.id.applist_item_image);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes while a layout is pending or after the row was removed; the tap is
            // dropped in that case.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            AppItem item = items.get(position);
            if (item.isHeader) {
                ArrayList<AppItem> section = new ArrayList<AppItem>();
                // Walks forward from the header to the next header or the end of the list, keeping
                // only selectable rows. For example, tapping Settings at 0 checks rows 1 and 2 and
                // stops at the Apps header at 3.
                for (int i = position + 1; i < items.size() && !items.get(i).isHeader; i++) {
                    if (items.get(i).isSelectable())
                        section.add(items.get(i));
                }
                if (selectionListener != null)
                    selectionListener.onSelectionChanged(view, position, section);
            } else if (item.isAd) {
                try {
                    // Any exception, such as no app able to handle the link, is caught and
                    // ignored, so the tap then does nothing.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
                } catch (Exception e) {
                }
            } else if (itemClickListener != null) {
                itemClickListener.onItemClick(view, position);
            }
        }
    }

    /**
     * A header carries only a title: no package key, no icon, and it is never locked.
     */
    private static AppItem header(String title) {
        AppItem item = new AppItem(null, title, null, false);
        item.isHeader = true;
        return item;
    }

    private class LoadTask extends AsyncTask<Void, Void, List<AppItem>> {
        @Override
        protected List<AppItem> doInBackground(Void... params) {
            PackageManager pm = activity.getPackageManager();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            List<String> locked = AppLockStore.getInstance(activity).getLockedApps();
            List<AppItem> list = new ArrayList<AppItem>();
            list.add(header("Settings"));
            // The two settings rows use their preference keys as their package key and read their
            // locked state from those default-preference booleans, which are false when unset.
            list.add(new AppItem("wifiLock", "Wi-Fi", ContextCompat.getDrawable(activity, R.drawable.applock_wifi), prefs.getBoolean("wifiLock", false)));
            list.add(new AppItem("btLock", "Bluetooth", ContextCompat.getDrawable(activity, R.drawable.applock_bluetooth), prefs.getBoolean("btLock", false)));
            list.add(header("Apps"));
            // Only activities that appear in the launcher are queried.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<AppItem> apps = new ArrayList<AppItem>();
            List<String> seen = new ArrayList<String>();
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                String pkg = info.activityInfo.packageName;
                // Skips this app itself and any package already added, since a package with
                // several launcher activities resolves more than once.
                if (pkg.equals(activity.getPackageName()) || seen.contains(pkg))
                    continue;
                seen.add(pkg);
                // The locked state is an exact package match against AppLockStore's list; the
                // label is turned into a String by concatenation.
                apps.add(new AppItem(pkg, "" + info.loadLabel(pm), info.loadIcon(pm), locked.contains(pkg)));
            }
            // Sorts by label ignoring case, so the Apps section is alphabetical while the settings
            // rows keep their fixed order before it.
            Collections.sort(apps, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem a, AppItem b) {
                    return a.name.compareToIgnoreCase(b.name);
                }
            });
            list.addAll(apps);
            return list;
        }

        @Override
        protected void onPostExecute(List<AppItem> result) {
            // Runs on the main thread, so swapping the list and notifying cannot race with
            // binding.
            items = result;
            notifyDataSetChanged();
            if (loadListener != null) {
                // Loading-finished is signalled before loadAds is called.
                loadListener.onLoadingChanged(false);
                loadListener.loadAds();
            }
        }
    }
}
