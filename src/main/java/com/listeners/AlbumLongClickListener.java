package com.listeners;

public interface AlbumLongClickListener {
	
	public void onPositionChanged(int currentPosition);

}
