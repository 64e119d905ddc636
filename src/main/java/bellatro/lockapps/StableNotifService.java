/*
 * Posts a foreground notification with the same builder settings and id that BellaTroService uses,
 * then at once drops foreground state and stops itself. BellaTroService starts it only below API
 * 25.
 */
package bellatro.lockapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import vault.goldclock.ClockActivity;
import vault.goldclock.R;

public class StableNotifService extends Service {

    /**
     * A plain startService call, so each launch runs onStartCommand once.
     */
    public static void launch(Context context) {
        context.startService(new Intent(context, StableNotifService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setPriority(NotificationCompat.PRIORITY_MIN);
        b.setSmallIcon(R.drawable.ic_transparent);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
            b.setShowWhen(false);
        try{
            b.setOngoing(true);
            startForeground(15639874, b.build());
        }catch(Exception e){
            // fall back to a notification with title, text and content intent
            Intent locker=new Intent(this, ClockActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                    locker, 0);
            b.setContentTitle("Gallery Lock");
            b.setContentText("Your apps are protected");
            b.setWhen(System.currentTimeMillis());
            b.setContentIntent(pIntent);
            b.setOngoing(true);
            startForeground(15639874, b.build());
        }
        // stopForeground(true) takes away the notification this service just posted, and stopSelf
        // ends the service in the same call.
        stopForeground(true);
        stopSelf();
        // START_NOT_STICKY means the service is not recreated after its process is killed, since
        // its work is finished within this one call.
        return START_NOT_STICKY;
    }

}
