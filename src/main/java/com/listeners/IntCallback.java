/*
 * Callback notifying that the current index changed to a new value.
 */
package com.listeners;

public interface IntCallback {

	void onIndexChanged(int currIndex);
}
