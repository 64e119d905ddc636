/*
 * Sets the static ImageListActivity.cancelled flag to true on every broadcast it receives,
 * whatever its action or extras.
 */
package com.example.browser.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.browser.Activity.ImageListActivity;

public class PhotoCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ImageListActivity.cancelled = true;
    }
}
