/*
 * Lets a GridView show the same folder cards as FolderCardAdapter by creating and binding a fresh
 * holder on every getView call. The card adapter is built with null click callbacks, so the cards'
 * own tap handling is switched off here.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The folder cards of FolderCardAdapter for a GridView; the GridView's item click handles the taps.
 */
public class FolderAdapter extends BaseAdapter {
    private List<FolderItem> folders;
    private FolderCardAdapter cards;

    public FolderAdapter(Activity activity, List<FolderItem> folders, boolean oldFirst) {
        this.folders = folders;
        cards = new FolderCardAdapter(folders, oldFirst, null, null);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderCardAdapter.FolderViewHolder holder = cards.createHolder(parent, 0);
        cards.bindFolder(holder, position);
        // The holder registered its own click and long-click listeners. Making the view
        // non-clickable afterwards keeps it from taking the touches, so the GridView's item click
        // receives them instead.
        holder.itemView.setClickable(false);
        holder.itemView.setLongClickable(false);
        return holder.itemView;
    }
}
