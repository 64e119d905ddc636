package com.listeners;

import java.util.ArrayList;

public interface AppListCallback {
	
	public void onItemsUpdated(ArrayList<?> apps);
	public void onUpdateFinished();

}
