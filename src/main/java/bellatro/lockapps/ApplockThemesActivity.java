/*
 * Shows a grid of lock-screen theme thumbnails listed from the applockThemes asset folder. A tap
 * maps the thumbnail's file name to a lock layout and a full-size background asset, decodes that
 * background at screen size, writes it to lock_bg.jpg in app storage, and stores layoutId,
 * themePos and bgPath in default shared preferences. When the faceDown preference is set, an
 * accelerometer listener is registered in onCreate and onResume and unregistered in onStop; when
 * the device lies face down it launches a saved app, opens a saved URL or goes home. onStop also
 * schedules a one-second check that closes the app's other screens and calls AppUtils.lockApp when
 * a call is active, another package is in front, or the screen is off.
 */
package bellatro.lockapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter.BackgroundAdapter;
import app.adapter.BackgroundItem;
import vault.goldclock.FileUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.R;

public class ApplockThemesActivity extends com.swipebacklayout.SwipeBackActivity implements AdapterView.OnItemClickListener{

	SharedPreferences prefs;
	/**
	 * Created only in onItemClick; saveBackground's onPostExecute relies on that call having set
	 * it first.
	 */
	SharedPreferences.Editor prefsEditor;
	
	ArrayList<BackgroundItem> themeList = new ArrayList<BackgroundItem>();
	BackgroundAdapter themeAdapter;
	DisplayMetrics displayMetrics;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	/**
	 * Latch set by the first face-down reading so the action fires once; onResume clears it.
	 */
	boolean sensorTriggered;
	boolean fromLock;
	/**
	 * Face-down action read from "selectedPos" only when faceDown is on: 0 goes home, 1 launches
	 * the saved package, 2 opens the saved URL; any other value only sets the latch.
	 */
	public int selectedPos;
	int themePos;
	SensorManager sensorManager;
	Sensor sensor;
	String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When true, picking a theme returns RESULT_OK and closes instead of showing a toast.
		fromLock = getIntent().getBooleanExtra("fromLock", false);
		
		setContentView(R.layout.layout_applock_themes);
		
		getSwipeBackLayout().setEdgeTrackingEnabled(com.swipebacklayout.SwipeBackLayout.EDGE_LEFT);
		
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Position of the last chosen theme, defaulting to 0, passed to the adapter so it is
		// marked in the grid.
		themePos = prefs.getInt("themePos", 0);
		
		GridView gridView = (GridView) findViewById(R.id.gridView1);
		
		AssetManager assetManager = getAssets();
		displayMetrics = getResources().getDisplayMetrics();
		
		try {
			// Grid positions follow this listing and themePos is stored as a position, so changing
			// the asset folder can shift which thumbnail is marked.
			String[] filenames = assetManager.list("applockThemes");
			
			for(String filename: filenames){
				themeList.add(new BackgroundItem("file:///android_asset/applockThemes/"+filename, null, true));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		themeAdapter = new BackgroundAdapter(this, themeList, themePos);
		gridView.setAdapter(themeAdapter);
		
		gridView.setOnItemClickListener(this);
		
		// Errors here, such as get(0) on a device with no accelerometer, are swallowed and the
		// screen works without the face-down action.
		try{
			if(prefs.getBoolean("faceDown", false)){
				selectedPos = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		    }
		}catch(Exception e){}
	}
	
	

	/**
	 * Writes the bitmap as JPEG at quality 100 to lock_bg.jpg in the files directory on a
	 * background thread, replacing any earlier file, then records bgPath as the asset path
	 * Bgs/name on the main thread; the IOException is caught inside doInBackground, so bgPath is
	 * written either way.
	 */
	void saveBackground(final Bitmap bitmap, final String name){

		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try
				{
				   String path = getFilesDir() +"/" + "lock_bg.jpg";
				   File file = new File(path);

				   FileOutputStream out = new FileOutputStream(file);
				   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				   out.close();
				}
				catch (IOException e)
				{
				   e.printStackTrace();
				}

				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Uses the editor from onItemClick, which has already committed layoutId and
				// themePos; bgPath gets its own commit after the file is written.
				prefsEditor.putString("bgPath", "file:///android_asset/Bgs/" + name);
				prefsEditor.commit();
		
			}
			
		}.execute();
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	private SensorEventListener sensorListener
    = new SensorEventListener()
    {        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
        	
        	
        	try{
        		
        		// z is acceleration along the axis out of the screen in m/s², near -9.8 when the
        		// screen faces the floor; z = -9.5 fires the action, while 9.5 or -8 does not.
        		float z = event.values[2];
        		// react once when the device is turned face down
            	if ( !(z > 9 && z < 10) && z > -10 && z < -9 && !sensorTriggered) {
            		
            		// Set before acting, so if launching throws, for example on a null saved
            		// package or URL, the catch below swallows it and nothing retries until
            		// onResume.
            		sensorTriggered = true;
            		if(selectedPos == 1){

		        		String packageName = prefs.getString("Package_Name", null);
		        		FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
            		}
		           			
		        	if(selectedPos == 2){
		        		url = prefs.getString("URL_Name", null);
		        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    			startActivity(intent);
		        	}		        		
            		
		        	if (selectedPos == 0 ){
		        		// NEW_TASK is set because the intent leaves this app for the launcher.
		        		Intent startMain = new Intent(Intent.ACTION_MAIN);
		            	startMain.addCategory(Intent.CATEGORY_HOME);
		            	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	startActivity(startMain);
		        	}	
             }
        	}catch(Exception e){}
           
        }
    };

    
    protected void onPause() {
    	// Applies the exit animation on every pause, not only when finishing.
    	overridePendingTransition(0, R.anim.activity_exit_anim);
		super.onPause();
    };
    
    protected void onResume() {
    	
    	// Re-arms the latch and re-registers the listener that onStop removed, so face-down works
    	// again after returning.
    	sensorTriggered = false;
    	try{
	    	if(sensorManager!= null)
	         sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    	}catch(Exception e){}
	       
	        
	    super.onResume();
    };
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    protected void onStop() {
    	
    	 	try{
    	         
    	         // Stops sensor readings while the screen is not visible.
    	         if(sensorManager != null)
    		        sensorManager.unregisterListener(sensorListener);
    	 	}catch(Exception e){}
    	 	
	         if(telephonyManager != null ){
	        	 
	        	 // shortly after leaving, close the app screens on a call, another app in front or the screen turned off
	        	 final Timer timer = new Timer();
	        	 TimerTask task = new TimerTask() {
	 				public void run()  {
	 				 // Everything shares one try, so the first exception ends the run, including
	 				 // the screen-off check; a screen that was never opened is skipped.
	 				 try {
	 					if(AppUtils.isCallActive(
	 							telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())){
							
							if(ApplockSettingActivity.instance != null)
							  ApplockSettingActivity.instance.finish();
							
							if(InitialActivity.instance != null)
							  InitialActivity.instance.finish();
							try{
							  // Unlike the other screens this instance has no null check; its own
							  // try keeps a null here from skipping lockApp.
							  ListApplicationActivity.instance.finish();
							}catch(Exception e){
								
							}
							// Leaving for a call or another app closes this screen; a screen turned
							// off also brings the clock to the front.
							AppUtils.lockApp(ApplockThemesActivity.this,false);
						}
	 					 
	 					// Checked even after the first branch ran, so a call with the screen off
	 					// calls lockApp twice, first with false and then with true.
	 					if(!AppUtils.isScreenOn(powerManager)) {
	 						if(ListApplicationActivity.instance != null)
	 						  ListApplicationActivity.instance.finish();
							if(ApplockSettingActivity.instance != null)
							  ApplockSettingActivity.instance.finish();
							if(InitialActivity.instance != null)
							  InitialActivity.instance.finish();
							AppUtils.lockApp(ApplockThemesActivity.this, true);
							ApplockThemesActivity.this.finish();
							
	 					}
	 				 } catch(Exception e) {
							e.printStackTrace();
					 }			
	 				 // Reached after a caught exception too, so the Timer thread always ends after
	 				 // one run.
	 				 timer.cancel();
	 			}
	 		};
	 		
	 		// Runs once, 1000 ms after onStop, on the Timer's own thread, then ends it.
	 		timer.schedule(task, 1000);
	         }
    	super.onStop();
    	
    	
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes themeList directly because the adapter was built from the same list.
		BackgroundItem themeItem = themeList.get(position);
		
		prefsEditor = prefs.edit();

		int layoutId = 0;
		
		String filePath = themeItem.path;
		
		// Only the file name selects the theme; the directory part of the path is ignored.
		String name = new File(filePath).getName();
		
		Bitmap theme = null;
		
		// Each known thumbnail name picks a lock layout and a Bgs asset decoded sampled to the
		// screen's pixel width and height; for example "c_bubble_thumb.png" gives lock_themebubble
		// and Bgs/bubble0.jpg.
		switch(name){			
			case "a_glass_thumb.jpg":
				layoutId = R.layout.lock_themepolygon;
				theme = FileUtils.decodeAssetSampled(this, "Bgs/polygon0.jpg", displayMetrics.widthPixels, displayMetrics.heightPixels);
				saveBackground(theme, "polygon0.jpg");
				break;
			case "b_christmas_thumb.jpg":
				layoutId = R.layout.lock_themechristmas;
				theme = FileUtils.decodeAssetSampled(this, "Bgs/christmas0.jpg", displayMetrics.widthPixels, displayMetrics.heightPixels);
				saveBackground(theme, "christmas0.jpg");
				break;
			case "c_bubble_thumb.png":
				layoutId = R.layout.lock_themebubble;
				theme = FileUtils.decodeAssetSampled(this, "Bgs/bubble0.jpg", displayMetrics.widthPixels, displayMetrics.heightPixels);
				saveBackground(theme, "bubble0.jpg");
				break;
			case "d_metalic_thumb.png":
				layoutId = R.layout.lock_thememetalic;
				theme = FileUtils.decodeAssetSampled(this, "Bgs/metalic0.jpg", displayMetrics.widthPixels, displayMetrics.heightPixels);
				saveBackground(theme, "metalic0.jpg");
				break;				
			case "e_casino_thumb.jpg":
				layoutId = R.layout.lock_themecasino;
				theme = FileUtils.decodeAssetSampled(this, "Bgs/casino0.jpg", displayMetrics.widthPixels, displayMetrics.heightPixels);
				saveBackground(theme, "casino0.jpg");
				break;
			case "f_pink_thumb.jpg":
				layoutId = R.layout.lock_themepink;
				theme = FileUtils.decodeAssetSampled(this, "Bgs/pink0.jpg", displayMetrics.widthPixels, displayMetrics.heightPixels);
				saveBackground(theme, "pink0.jpg");
				break;
			default:
				// Unknown names return before anything is saved, so the previous theme and
				// highlight remain.
				Toast.makeText(getApplicationContext(), "Theme unavailable", Toast.LENGTH_LONG).show();
				return;
		}
		// Committed on the main thread, possibly before the background write of lock_bg.jpg
		// finishes.
		prefsEditor.putInt("layoutId", layoutId);
		prefsEditor.putInt("themePos", position);
		themePos = position;
		// Moves the adapter's highlight to the new choice.
		themeAdapter.setSelectedPosition(themePos);
		prefsEditor.commit();
		
		if(fromLock){
			// Tells the caller a theme was applied.
			setResult(RESULT_OK);
			finish();
		}else{
			Toast.makeText(getApplicationContext(), "Applock Theme changed", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// The toolbar's up arrow acts as back; the call still falls through to super.
			onBackPressed();
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	
}
