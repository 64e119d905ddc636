/*
 * Shows paired name and path strings in a ListView-style list, reusing row views through a holder
 * kept in each row's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import vault.goldclock.R;

/**
 * Row i pairs names.get(i) with paths.get(i). getCount uses only names, so paths must be at least
 * as long as names.
 */
public class PathListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<String> names;
    ArrayList<String> paths;

    /**
     * Keeps both lists by reference, so later edits to them show up after a data change
     * notification.
     */
    public PathListAdapter(ArrayList<String> names, ArrayList<String> paths, Context context) {
        this.paths = paths;
        this.names = names;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.names.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View child, ViewGroup parent) {
        // A recycled row already carries its PathHolder in its tag, so view lookups by id happen
        // only when a row is first inflated.
        PathHolder holder;
        if (child == null) {
            holder = new PathHolder();
            child = this.inflater.inflate(R.layout.list_item_with_path_layout, null);
            holder.nameView = (TextView) child.findViewById(R.id.textView1);
            holder.pathView = (TextView) child.findViewById(R.id.textView2);
            child.setTag(holder);
        } else {
            holder = (PathHolder) child.getTag();
        }
        holder.nameView.setText(this.names.get(pos));
        holder.pathView.setText(this.paths.get(pos));
        return child;
    }

    class PathHolder {
        TextView nameView;
        TextView pathView;

        PathHolder() {
        }
    }
}
