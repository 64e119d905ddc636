/*
 * Device admin receiver that shows a toast when the app's admin rights are granted or removed.
 * onDisableRequested returns the warning text the system shows before the user confirms removal.
 */
package com.welletia;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyAdmin extends DeviceAdminReceiver {
	
	void showToast(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return "DEACTIVATION uninstall protection cause less secure App.";
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		showToast(context, "App Uninstall Protection Deactivated");
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		showToast(context, "App Uninstall Protection Activated");
	}
}
