/*
 * Lists the keypad click sounds as a single-choice list, stores the chosen raw resource id under
 * "keypad_sound" and plays it once as a preview through a SoundPool. List position, soundResIds
 * index and the name list line up, with position 0 meaning no sound. When the activity stops, a
 * one-shot timer checks a second later whether a call is active, another app is in front, or the
 * screen is off. If so, it closes the app's open settings screens and shows the lock.
 */
package bellatro.lockapps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vault.goldclock.InitialActivity;
import vault.goldclock.R;

public class SoundsListActivity extends com.swipebacklayout.SwipeBackActivity implements AdapterView.OnItemClickListener {
	
	SoundPool soundPool;
	/**
	 * The index matches the list position. The 0 at index 0 stands for "None" and is never loaded.
	 */
	int[] soundResIds = { 0, R.raw.tap1, R.raw.tap2, R.raw.tap3, R.raw.tap4,
			R.raw.tap5, R.raw.tap6, R.raw.tap7, R.raw.tap8, R.raw.tap9,
			R.raw.tap10 };

	SharedPreferences.Editor prefEditor;
	/**
	 * Preview volume as a fraction of the music stream, computed once in onCreate.
	 */
	float volume;
	int loadedSoundId;
	/**
	 * Stream of the current preview, stopped before the next preview and on destroy.
	 */
	int playingStreamId;
	TelephonyManager telephonyManager;
	PowerManager powerManager;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void initSoundPoolModern() {
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		// At most six simultaneous streams, tagged as game sonification.
		soundPool = new SoundPool.Builder().setAudioAttributes(attributes)
				.setMaxStreams(6).build();
	}

	@SuppressWarnings("deprecation")
	protected void initSoundPoolLegacy() {

		// Pre-Lollipop constructor: up to 10 streams on the music stream, with quality 0.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tap_list);
		getSwipeBackLayout().setEdgeTrackingEnabled(com.swipebacklayout.SwipeBackLayout.EDGE_LEFT);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView listView = (ListView) findViewById(R.id.listView1);
		ArrayList<String> keypadSoundNames = new ArrayList<String>();

		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The cast happens before the division, so the result is a fraction: a volume of 7 out of
		// 15 gives about 0.47, and 0 gives silence.
		volume = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			initSoundPoolModern();
		else
			initSoundPoolLegacy();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With no saved value the default is tap7, which sits at index 7 and so checks "Click 7".
		int savedSoundId = pref.getInt("keypad_sound", R.raw.tap7);// default
																	// tap7
		int selectedPosition = 0;
		// Counts positions up to the first entry equal to the saved id.
		for (int keypadSoundId : soundResIds) {
			if (savedSoundId == keypadSoundId)
				break;
			selectedPosition++;
		}

		keypadSoundNames.add("None");
		keypadSoundNames.add("Click 1");
		keypadSoundNames.add("Click 2");
		keypadSoundNames.add("Click 3");
		keypadSoundNames.add("Click 4");
		keypadSoundNames.add("Click 5");
		keypadSoundNames.add("Click 6");
		keypadSoundNames.add("Click 7");
		keypadSoundNames.add("Click 8");
		keypadSoundNames.add("Click 9");
		keypadSoundNames.add("Click 10");

		prefEditor = pref.edit();
		listView.setAdapter(new ArrayAdapter<String>(
				getApplicationContext(),
				R.layout.checked_textview, keypadSoundNames));
		listView.setItemChecked(selectedPosition, true);
		listView.setOnItemClickListener(this);

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sounds, menu);
		return true;
	}

	@Override
	protected void onDestroy() {

		if (soundPool != null) {
			soundPool.autoPause();
			soundPool.stop(playingStreamId);
			soundPool.release();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The raw id is saved even for "None", where it is 0.
		int soundId = soundResIds[position];
		prefEditor.putInt("keypad_sound", soundId);
		prefEditor.commit();

		// Any running preview is paused and stopped first, so picking "None" silences it.
		soundPool.autoPause();
		soundPool.stop(playingStreamId);

		if (position == 0) // None
			return;

		loadedSoundId = soundPool.load(this, soundId, 1);

		// Playback waits for the load to finish, then plays with priority 1, no loop and normal
		// rate.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {

				playingStreamId = soundPool.play(loadedSoundId, volume, volume,
						1, 0, 1);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		if (id == R.id.rate) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the Play Store page for this app's own package.
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
			startActivity(intent);
			result = true;
		} else if (id == android.R.id.home){
			onBackPressed();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.activity_exit_anim);
		super.onPause();
	}
	
	
	
	@Override
	protected void onStop() {
	if (telephonyManager != null) {

		// One-shot timer: the task runs once after 1000 ms and then cancels its own timer.
		final Timer timer = new Timer();
		TimerTask ts = new TimerTask() {

			@Override
			public void run() {
				try {

					// A call in progress or another app in front counts as leaving the app. The
					// open activity instances are finished and lockApp is called with false.
					if (AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
						try {
								if (ListApplicationActivity.instance != null)
									ListApplicationActivity.instance.finish();
								if (ApplockSettingActivity.instance != null)
									ApplockSettingActivity.instance.finish();
								if (InitialActivity.instance != null)
									InitialActivity.instance.finish();
						} catch (Exception ddd) {

						}
						AppUtils.lockApp(SoundsListActivity.this, false);
					}
					// Screen turned off: same clean-up, but lockApp is called with true.
					if (!AppUtils.isScreenOn(powerManager)) {
						try {
								if (ListApplicationActivity.instance != null)
									ListApplicationActivity.instance.finish();
								if (ApplockSettingActivity.instance != null)
									ApplockSettingActivity.instance.finish();
								if (InitialActivity.instance != null)
									InitialActivity.instance.finish();
						} catch (Exception ddd) {

						}
						AppUtils.lockApp(SoundsListActivity.this, true);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				timer.cancel();
			}
		};
		timer.schedule(ts, 1000);

	}
	super.onStop();
}
	
	

}
