/*
 * Callback delivering a view and an index, in the opposite argument order to IndexViewCallback.
 */
package com.listeners;

import android.view.View;

public interface ViewIndexCallback {

	void onViewIndexEvent(View v, int index);
}
