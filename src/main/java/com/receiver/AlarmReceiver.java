/*
 * Rings or stops one alarm sound depending on the broadcast's action. The ringtone is static, so
 * an OFF broadcast handled by another receiver object can still reach the sound that an ON
 * started.
 */
package com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The clock's alarm: "ON" (sent by AlarmManager at the time set with the alarm hand) rings the
 * alarm sound, "OFF" (sent when the alarm switch is turned off) stops it.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static Ringtone ringtone;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ON".equals(intent.getAction())) {
            // A second ON while the alarm rings reuses the same Ringtone instead of starting
            // another one.
            if (ringtone == null) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // Falls back to the notification sound when no default alarm sound is set.
                if (uri == null) {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
            }
            // getRingtone may return null, and then nothing plays.
            if (ringtone != null) {
                ringtone.play();
            }
        } else if ("OFF".equals(intent.getAction())) {
            if (ringtone != null) {
                ringtone.stop();
                // Cleared so that the next ON builds a fresh Ringtone.
                ringtone = null;
            }
        }
    }
}
