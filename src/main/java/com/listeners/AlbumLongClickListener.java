/*
 * Callback reporting the position of a long-pressed album item.
 */
package com.listeners;

public interface AlbumLongClickListener {
	
	public void onItemLongClick(int currentPosition);

}
