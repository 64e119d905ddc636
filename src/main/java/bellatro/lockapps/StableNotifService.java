package bellatro.lockapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.a.ac;

import vault.goldclock.ClockActivity;
import vault.goldclock.R;

public class StableNotifService extends Service {

    public static void launch(Context context) {
        context.startService(new Intent(context, StableNotifService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ac.b_2 b = new ac.b_2(this);
        b.b(-2);
        b.a(R.drawable.ic_transparent);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
            b.a(false);
        try{
            b.b(true);
            startForeground(15639874, b.a());
        }catch(Exception e){
            // fall back to a notification with title, text and content intent
            Intent locker=new Intent(this, ClockActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                    locker, 0);
            b.a("Gallery Lock");
            b.b("Your apps are protected");
            b.a(System.currentTimeMillis());
            b.a(pIntent);
            b.b(true);
            startForeground(15639874, b.a());
        }
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

}
