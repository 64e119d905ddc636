/*
 * Callback marking the start of a folder load and its end with results.
 */
package com.listeners;

import java.util.ArrayList;

public interface FolderListener {

	public void onLoadFinished(ArrayList<?> list);
	
	public void onLoadStarted();
}
