/*
 * Callback reporting the new total count whenever a selection changes.
 */
package com.listeners;

public interface SelectionListener {

	public void onSelectionChanged(int total);
}
