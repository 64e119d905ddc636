/*
 * Callback reporting a loaded list of any element type, or a failure.
 */
package com.listeners;

import java.util.ArrayList;

public interface AppListCallback {
	
	public void onListLoaded(ArrayList<?> apps);
	public void onFailure();

}
