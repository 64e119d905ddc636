package com.listeners;

public interface MoveListener {

	void onStringSelected(String tag);
}
