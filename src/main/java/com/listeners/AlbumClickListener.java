/*
 * Callback for a tap on an album item, passing its context, views and position.
 */
package com.listeners;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface AlbumClickListener {

	public void onItemClick(Context context, View v,ImageView imView, int position);
}
