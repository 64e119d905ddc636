/*
 * Callback delivering an index together with the view it concerns.
 */
package com.listeners;

import android.view.View;

public interface IndexViewCallback {

	void onIndexViewEvent(int index, View v);
}
