/*
 * Supplies rows for an adapter-based list of search engines, built from the parallel names and
 * icons arrays. The row at selectedIndex is marked. getView reuses the passed-in view when there
 * is one and sets the name with the app typeface. In night mode it also takes the text color from
 * MainActivity.instance. It then shows or hides the selection marker.
 */
package com.example.browser.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.browser.Activity.MainActivity;
import com.example.browser.settings.SettingsHelper;

import vault.goldclock.R;

@SuppressLint("NewApi")
public class EngineAdapter extends BaseAdapter {
    private Activity activity;
    int selectedIndex;
    private String[] names;
    private int[] icons;

    public EngineAdapter(Activity activity, String[] names, int[] icons, int selectedIndex) {
        this.activity = activity;
        this.names = names;
        this.icons = icons;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Changing the index redraws all rows, so the marker moves to the new position.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count comes from icons, so names needs at least as many entries or getView throws
        // ArrayIndexOutOfBoundsException.
        return this.icons.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, boxed as an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflates only when there is no view to reuse, and with no parent.
            view = this.activity.getLayoutInflater().inflate(R.layout.engine_item_layout, null);
        }

        TextView nameView = (TextView) view.findViewById(R.id.tvName);
        nameView.setTypeface(SettingsHelper.loadAppTypeface(MainActivity.instance));
        // Typeface and night check use MainActivity.instance, not the activity passed to the
        // constructor.
        if (SettingsHelper.isNightMode(MainActivity.instance)) {
            nameView.setTextColor(MainActivity.instance.getResources().getColor(R.color.night_text));
        }
        nameView.setText(this.names[position]);
        ImageView iv = (ImageView) view.findViewById(R.id.ivIcon);
        if (position == this.selectedIndex) {
            // Only the selected row shows the marker, and hidden markers take no space.
            view.findViewById(R.id.ivSelected).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ivSelected).setVisibility(View.GONE);
        }
        iv.setImageResource(this.icons[position]);
        return view;
    }
}
