/*
 * Callback signalling that files were moved, identified by a string tag.
 */
package com.listeners;

public interface MoveListener {

	void onFilesMoved(String tag);
}
