/*
 * Shows a bar-shaped overlay along the bottom of the screen for about 3.5 seconds and then stops
 * itself. onCreate builds and attaches the view, and onStartCommand picks its icon from the
 * "showIcon" extra. The timer thread's stop request leads to onDestroy, which removes the view.
 * barHeight and windowManager are static, so other classes can read them.
 */
package bellatro.lockapps;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import bellatro.lockapps.update.ShowSelfieService;
import vault.goldclock.R;

public class Temporary_view_Service extends Service {

    public static int barHeight;
    public static WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    ImageView iconView;
    public View navBarView;
    DisplayMetrics displayMetrics;
    int screenWidth;
    int screenHeight;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    private void showNavBar(){


        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Bar height in pixels, from the bar_size dimension resource.
        barHeight = getResources().getDimensionPixelSize(R.dimen.bar_size);
        layoutParams = new WindowManager.LayoutParams();
        navBarView= LayoutInflater.from(this).inflate(R.layout.temporary_nav_bar,null);
        iconView = (ImageView)navBarView.findViewById(R.id.imageView1);
     
   
      
        TextView tvTemp = (TextView) navBarView.findViewById(R.id.textView1);
        // The text comes from the tempvalue string resource, converted through
        // ShowSelfieService.htmlToSpanned.
        tvTemp.setText(ShowSelfieService.htmlToSpanned(getResources().getString(R.string.tempvalue)));
      
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Full width, wrapped height and anchored at the bottom, drawn as a system overlay with a
        // transparent pixel format and no layout limits.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        windowManager.addView(navBarView, layoutParams);
        
        
    
        // stop the service after 3.5 seconds
        new Thread(){
        	public void run() {
        		try {
					// Sleeping on a separate thread keeps the main thread free. The finally block
					// makes the stop happen even if the sleep is interrupted.
					sleep(3500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		finally{
        			 // stopService is posted to the view's thread, the main thread, where
        			 // onDestroy then removes the view.
        			 navBarView.post(new Runnable(){
        				 
        	
					
        			 @Override
                     public void run() {
        				 
        				 Temporary_view_Service.this.stopService(new Intent(getApplicationContext(),Temporary_view_Service.class));
        			 }
        			 });
        		}
        			
        	};
        	
        }.start();
       
    }

    private void hideNavBar(){
        try{
            // Exceptions are swallowed, for example when the view was never added.
            windowManager.removeView(navBarView);

        }catch(Exception e){}
    }

    public void initAndShow(){
        windowManager = (WindowManager)getSystemService( WINDOW_SERVICE);
        showNavBar();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAndShow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideNavBar();

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
     // A null intent arrives on a sticky restart, and then the icon is left as it is.
     if(intent== null){
    	 
    		return super.onStartCommand(intent, flags, startId);
    		}
    	 
    	 
        final boolean showIcon = intent.getBooleanExtra("showIcon",false);
        // showIcon true gives ic_appicon. False, or a missing extra, gives scroll_find.
        final Drawable icon = showIcon ?  ContextCompat.getDrawable(Temporary_view_Service.this, R.drawable.ic_appicon) : ContextCompat.getDrawable(Temporary_view_Service.this, R.drawable.scroll_find);
        // iconView exists here because onCreate, which inflates it, always runs before the first
        // onStartCommand.
        iconView.post(new Runnable() {
            @Override
            public void run() {
                iconView.setImageDrawable(icon);
            }
        });
        return START_STICKY;
    }
}
