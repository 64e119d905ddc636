/*
 * Adapts a list of ApplicationInfo entries for an AdapterView, showing each app's icon and label
 * in rows inflated from layout_appinfo. getView reuses a recycled row when one is passed in, then
 * reloads both values through the stored PackageManager for the row's position.
 */
package app.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import vault.goldclock.R;

/**
 * List adapter showing each installed app's icon and label, both read through the given
 * PackageManager.
 */
public class AppInfoAdapter extends BaseAdapter {

	/** The context. */
	private Context context;

	/** The Installed app list. */
	private List<ApplicationInfo> apps;

	/** The package manager. */
	private PackageManager packageManager;

	/**
	 * Instantiates a new app info adapter.
	 *
	 * @param context the context
	 * @param apps the apps
	 * @param packManager the package manager
	 */
	public AppInfoAdapter(Context context, List<ApplicationInfo> apps,
                           PackageManager packManager) {
		this.context = context;
		// The list is kept by reference, not copied, so later changes to it show up after the
		// owner calls notifyDataSetChanged.
		this.apps = apps;
		// Every icon and label in getView is loaded through this PackageManager.
		this.packageManager=packManager;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return apps.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Returns the ApplicationInfo itself, so callers must cast the Object back.
		return apps.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay with an app if the list changes.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder;
		// Inflates only when no view is recycled; the holder kept in the tag spares repeated
		// findViewById calls.
		if(convertView==null){
			LayoutInflater inflater=LayoutInflater.from(context);
			// With a null root the inflated view has no parent layout params, so the row root's
			// layout_width and layout_height from the XML are not applied and the list gives it
			// default params.
			convertView=inflater.inflate(R.layout.layout_appinfo,null);
			holder=new AppViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.label = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(holder);
		}
		else{
			// Every recycled view reaching this branch came from this method, so its tag is always
			// an AppViewHolder.
			holder=(AppViewHolder) convertView.getTag();
		}

		// position must lie within the list; it is the same index getItem uses.
		ApplicationInfo app = apps.get(position);
		// Icon and label are loaded fresh on every getView; nothing is cached.
		Drawable appIcon = app.loadIcon(packageManager);
		holder.icon.setImageDrawable(appIcon);
		CharSequence appName = app.loadLabel(packageManager);
		holder.label.setText(appName);
		return convertView;
	}

	/**
	 * The Class AppViewHolder.
	 */
	private class AppViewHolder{
		
		/** The icon. */
		ImageView icon;
		
		/** The label. */
		TextView label;

	}

}
