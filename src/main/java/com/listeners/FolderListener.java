package com.listeners;

import java.util.ArrayList;

public interface FolderListener {

	public void onListChanged(ArrayList<?> list);
	
	public void onRefresh();
}
