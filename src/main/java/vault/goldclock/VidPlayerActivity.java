/*
 * Full-screen player for one hidden video whose path arrives in the intent, with a toolbar that
 * fades with the player controls and buttons to share the file, open it in another player or
 * unhide it. Unhiding goes through showRestoreChooser, which may detour through requestTreeAccess
 * and onActivityResult for SD-card write access, before restoreVideo hands the file to UnhideTask
 * and closes the screen. An optional accelerometer listener runs a saved action when the phone is
 * laid face down. onStop schedules a check that locks the app once the user has left it, and
 * awaitingTreeResult keeps the folder picker from counting as leaving.
 */
package vault.goldclock;

import app.adapter.PathListAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZenlaVex.MyVideoPlayer;
import com.custompicturesgallery.ScreenUtils;
import com.quarato.HideCallback;
import com.quarato.HideResult;
import com.quarato.UnhideTask;
import com.swipebacklayout.SwipeBackLayout;

import media.index.MediaIndexer;

import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VidPlayerActivity extends com.swipebacklayout.SwipeBackActivity implements OnClickListener {
	MyVideoPlayer videoPlayer;
	String videoPath;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	SensorManager sensorManager;
	Sensor sensor;
	/**
	 * Latch for the face-down action: it is set on the first face-down reading and cleared in
	 * onResume.
	 */
	boolean sensorTriggered;
	/**
	 * Face-down action read from prefs: 0 opens the home screen, 1 launches the saved package, 2
	 * opens the saved URL.
	 */
	public int selectedPos;
	String urlName;
	/**
	 * True while the SD-card folder picker is open, so the lock check scheduled in onStop does not
	 * lock the app during that trip.
	 */
	boolean awaitingTreeResult;
	SharedPreferences prefs;
	/**
	 * Copied from the rateCount preference in onResume; when it is above 4, leaving the player
	 * shows an interstitial ad.
	 */
	private int rateCount;
	/**
	 * Album folder of the video, passed on to UnhideTask.
	 */
	String currentPath;
	/**
	 * Position of this video in the album list, removed from that list after a successful unhide.
	 */
	int index;
	FrameLayout toolbar;
	private Animation fadeInAnim;
	private Animation fadeOutAnim;
	/**
	 * Kept so that showUsageDialog does not stack a second copy over one that is already showing.
	 */
	Dialog howToDialog;
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor s, int i) {

		}

		@Override
		public void onSensorChanged(SensorEvent se) {
			try {
				// Device lying face down: run the configured action once
				float z = se.values[2];
				// A z reading between 9 and 10 (screen facing up) does nothing; only the band from
				// -10 to -9 on the far side of gravity triggers.
				if (z > 9 && z < 10){

				}
				else if(z > -10 && z < -9){
					// The latch is cleared in onResume, so the action fires once each time the
					// user comes back, not again while the phone stays face down.
					if (!sensorTriggered)
					{
						sensorTriggered = true;
						// Each branch reads its target from prefs when it fires, so a value saved
						// elsewhere takes effect without reopening the player.
						if (selectedPos == 1)
						{
							String pkgName = prefs.getString("Package_Name", null);
							FileUtils.launchApp(getApplicationContext(),getPackageManager(),pkgName);
						}
						if (selectedPos == 2)
						{
							urlName = prefs.getString("URL_Name", null);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
							startActivity(i);
						}
						if (selectedPos == 0)
						{
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The bars get a translucent black and the layout extends under them, which is why the
		// toolbar gets a top margin further down.
		if(Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(Color.parseColor("#99000000"));
			getWindow().setNavigationBarColor(Color.parseColor("#99000000"));
		}
		if(Build.VERSION.SDK_INT >= 16)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		index = getIntent().getIntExtra("index", 0);
		currentPath = getIntent().getStringExtra("currentPath");
		setContentView(R.layout.layout_movie_player);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		toolbar = (FrameLayout) findViewById(R.id.toolbar);
		// The 26 dp top margin keeps the toolbar clear of the status bar, which the
		// stable/fullscreen layout flags let content draw under.
		if(Build.VERSION.SDK_INT>=16) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, ScreenUtils.dpToPx(this, 26), 0, 0);
			toolbar.setLayoutParams(params);
		}
		final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		videoPlayer = (MyVideoPlayer) findViewById(R.id.videoView1);
		videoPlayer.setWindow(getWindow());
		videoPath = getIntent().getStringExtra("videoPath");
		String name = new File(videoPath).getName();
		// Long names are cut to 15 characters plus an ellipsis: "my_long_video_name.mp4" shows as
		// "my_long_video_n...".
		tvTitle.setText(name.length()>15?(name.substring(0,15)+"..."):name);
		videoPlayer.setPlayerListener(new MyVideoPlayer.PlayerListener() {
			@Override
			public void onStatusChanged(int status, int errorCode) {
				// Status 0 with error code 111 gets a silent reload and restart. Every other
				// status change opens a dialog that offers an external player or closes the
				// screen.
				if (status == 0
						&& errorCode == 111) {
					// reload the video and retry playback
					videoPlayer.setWindow(getWindow());
					videoPlayer.setVideo(videoPath, "", VidPlayerActivity.this);
					videoPlayer.start();
				} else {
					View view = getLayoutInflater().inflate(R.layout.player_warning_dialog,null);
					((TextView)view.findViewById(R.id.tv_dialogText)).setTypeface(FileUtils.typeface);
					final Dialog playerDialog = new Dialog(VidPlayerActivity.this,R.style.CustomDialogTheme);
					playerDialog.setContentView(view);
					view.findViewById(R.id.rlIntent).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							playerDialog.dismiss();
							// The file is handed over as a FileProvider content URI rather than a
							// path, and the read grant flag lets the receiving app open it.
							Uri mVideoURI = FileProvider.getUriForFile(VidPlayerActivity.this, "vault.goldclock.VidPlayerActivity", new File(videoPath));
							Intent videoClient = new Intent();
							videoClient.setAction(Intent.ACTION_VIEW);
							videoClient.setDataAndType(mVideoURI, "video/*");
							videoClient.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(videoClient);
							Toast.makeText(VidPlayerActivity.this, videoPath, Toast.LENGTH_SHORT).show();
						}
					});
					view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							playerDialog.dismiss();
							finish();
						}
					});
					playerDialog.show();
				}
			}

			@Override
			public void onControlsHidden() {
				toolbar.startAnimation(fadeOutAnim);

			}

			@Override
			public void onControlsShown() {
				toolbar.startAnimation(fadeInAnim);

			}
		});
		videoPlayer.setVideo(videoPath, "", this);
		videoPlayer.start();
		// Both fade animations end by setting the toolbar's visibility, so the toolbar stays
		// hidden or shown once the animation finishes instead of reverting.
		fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_dialog);
		fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				toolbar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_dialog);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				toolbar.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		// The accelerometer is only looked up when the faceDown preference is on; otherwise
		// sensorManager stays null, and onResume and onStop use that to skip the listener. An
		// empty sensor list makes get(0) throw, which is caught here.
		try {
			if (prefs.getBoolean("faceDown", false)) {
				selectedPos = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {}
		findViewById(R.id.btnShare).setOnClickListener(this);
		findViewById(R.id.btnUnhide).setOnClickListener(this);
		findViewById(R.id.btnOpenWith).setOnClickListener(this);
		// The dialog appears only while the flag is still true, and showUsageDialog clears it.
		if(prefs.getBoolean("showVideoDialog", true))
			showUsageDialog();
	}
	void showUsageDialog(){
		// The flag is committed before the dialog is built, so a screen closed before the dialog
		// is dismissed still won't show it again.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("showVideoDialog", false);
		edit.commit();
		if(howToDialog==null || !howToDialog.isShowing()) {
			View layout = LayoutInflater.from(VidPlayerActivity.this).inflate(R.layout.video_how_to_use_dialog, null);
			howToDialog = new Dialog(VidPlayerActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			howToDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			howToDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			howToDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			howToDialog.setContentView(layout);
			howToDialog.getWindow().setGravity(Gravity.CENTER);
			howToDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			howToDialog.getWindow().setWindowAnimations(R.style.ServiceDialogAnimation);
			layout.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					howToDialog.dismiss();
				}
			});
			howToDialog.show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Any returned result ends the wait for the picker, so the next onStop lock check applies
		// normally again.
		awaitingTreeResult = false;
		if(requestCode == 142){
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = resultIntent.getData();
				if (FileUtils.isRemovableStorageRoot(treeUri)) {
					int takeFlags = resultIntent.getFlags();
					// Only the read and write grant bits of the returned flags are kept for
					// takePersistableUriPermission, which keeps access after restarts.
					takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
					SharedPreferences.Editor editor = prefs.edit();
					// showRestoreChooser looks up this saved tree URI before writing straight to
					// the SD card.
					editor.putString("treeUri", treeUri + "");
					editor.putString("extSdCardPath",FileUtils.lastName);
					editor.commit();
					// With access granted, the restore is retried at once as an external-storage
					// restore.
					try{ restoreVideo(videoPath, true); } catch (Exception e) { }
				}
				else {
					// A folder that is not the SD card root is refused and the picker is offered
					// again.
					Toast.makeText(getApplicationContext(),"Grant Failed. Please choose the root directory of SD card",Toast.LENGTH_SHORT).show();
					requestTreeAccess();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
	@Override
	public void onBackPressed() {
		// In landscape, Back only returns to portrait; a second press in portrait stops playback
		// and leaves.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			videoPlayer.stop();
			if (rateCount > 4) {
				MyApplication.getInstance().showInterstitialAd(getApplicationContext());
			}
			super.onBackPressed();
		}
	}
	@Override
	public void onClick(View view) {
		// Playback pauses before any of the three dialogs opens.
		if(videoPlayer!=null && videoPlayer.isPlaying())
			videoPlayer.pause();
		switch (view.getId()){
			case R.id.btnShare:{
				View v =  getLayoutInflater().inflate(R.layout.player_warning_dialog,null);
				final TextView tvDialogText = (TextView)v.findViewById(R.id.tv_dialogText);
				TextView tvTitle = (TextView)v.findViewById(R.id.textView1);
				tvTitle.setText("SHARE");
				((TextView)v.findViewById(R.id.tvPlay)).setText("SHARE");
				tvDialogText.setText("Share video with other apps?\n\n*For security reasons, this app will be close when you share video outside this app.");
				tvDialogText.setTypeface(FileUtils.typeface);
				final Dialog d = new Dialog(this,R.style.CustomDialogTheme);
				d.setContentView(v);
				v.findViewById(R.id.rlIntent).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Playback is stopped before the share sheet opens; moving to another app
						// leads to the lock check scheduled in onStop.
						if(videoPlayer!=null)
							videoPlayer.stop();
						d.dismiss();
						Uri mVideoURI = FileProvider.getUriForFile(VidPlayerActivity.this, "vault.goldclock.VidPlayerActivity", new File(videoPath));
						Intent videoClient = new Intent();
						// ACTION_SEND carries the content URI in EXTRA_STREAM with a generic video
						// type, and the chooser lets the user pick the target app.
						videoClient.setAction(Intent.ACTION_SEND);
						videoClient.putExtra(Intent.EXTRA_STREAM, mVideoURI);
						videoClient.setType("video/*");
						videoClient.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(videoClient, "Share Video with"));
					}
				});
				v.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();
				break;
			}
			case R.id.btnUnhide:{
				final Dialog delDialog = new Dialog(this,R.style.CustomDialogTheme);
				View delView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
				delDialog.setContentView(delView);
				((TextView)delView.findViewById(R.id.textView1)).setText("Unhide");
				((TextView)delView.findViewById(R.id.textView1)).setTypeface(FileUtils.typeface);
				((TextView)delView.findViewById(R.id.tv_dialogText)).setText("Unhide and restore this video back to gallery?");
				((TextView)delView.findViewById(R.id.tv_dialogText)).setTypeface(FileUtils.typeface);
				delView.findViewById(R.id.rlDelete).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Playback stops before the destination list opens, because a restore ends
						// by finishing this screen.
						if(videoPlayer!=null)
							videoPlayer.stop();
						showRestoreChooser();
						delDialog.dismiss();
					}
				});
				delView.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						delDialog.dismiss();
					}
				});
				delDialog.show();
				break;
			}
			case R.id.btnOpenWith:{
				View v =  getLayoutInflater().inflate(R.layout.player_warning_dialog,null);
				final TextView tvDialogText = (TextView)v.findViewById(R.id.tv_dialogText);
				TextView tvTitle = (TextView)v.findViewById(R.id.textView1);
				tvTitle.setText("Play video with..");
				((TextView)v.findViewById(R.id.tv_dialogText)).setText("Play video with other video player installed in phone?\n\n*For security reasons, this app will be close when you play video outside this app.");
				tvDialogText.setTypeface(FileUtils.typeface);
				final Dialog d = new Dialog(this,R.style.CustomDialogTheme);
				d.setContentView(v);
				v.findViewById(R.id.rlIntent).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(videoPlayer!=null)
							videoPlayer.stop();
						d.dismiss();
						Uri mVideoURI = FileProvider.getUriForFile(VidPlayerActivity.this, "vault.goldclock.VidPlayerActivity", new File(videoPath));
						Intent videoClient = new Intent();
						videoClient.setAction(Intent.ACTION_VIEW);
						videoClient.setDataAndType(mVideoURI, "video/*");
						videoClient.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(videoClient, "Play Video with"));
					}
				});
				v.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				d.show();

				break;
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// Applies the exit animation whenever the screen pauses, not only when it finishes.
		overridePendingTransition(0, R.anim.activity_exit_anim);
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Re-arms the face-down action each time the player comes back to the front.
		sensorTriggered = false;
	try{
		// Registers again after onStop unregistered it; sensorManager is only non-null when
		// onCreate found the faceDown preference on.
		if (sensorManager != null)
		sensorManager.registerListener(sensorListener,sensor, SensorManager.SENSOR_DELAY_NORMAL);
	} catch (Exception e) {}
		if(prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// Re-read on each resume so the ad threshold in onBackPressed sees the latest stored
		// count.
		rateCount = prefs.getInt("rateCount", 0);
		super.onResume();
	}
	@Override
	protected void onStart() {
		// Clears a picker flag that may have been left set, so a normal later stop is checked for
		// locking.
		awaitingTreeResult = false;
		super.onStart();
	}
	@Override
	protected void onStop() {
	try {
		videoPlayer.stop();
		if (sensorManager!=null) {
			sensorManager.unregisterListener(sensorListener);
		}
	} catch (Exception e) {}

		if(telephonyManager!=null) {
			// A one-shot timer runs the check a second after stopping, by which time the app now
			// in front can be seen.
			final Timer timer = new Timer();
			TimerTask t = new TimerTask() {
				@Override
				public void run() {
					try {
						// lockApp is called with false when a call is active or another package is
						// in front, unless the SD-card picker opened. The start and album
						// activities are finished first.
						if ((AppUtils.isCallActive(telephonyManager) || !AppUtils.getForegroundPackage(VidPlayerActivity.this.getApplicationContext()).equals(VidPlayerActivity.this.getPackageName())) && !awaitingTreeResult) {
							try {InitialActivity.instance.finish();ViewAlbActivity.instance.finish();}catch(Exception e){}
							AppUtils.lockApp(VidPlayerActivity.this, false);
						}
						// A screen that has turned off calls lockApp with true, whether or not the
						// picker is open.
						if (!AppUtils.isScreenOn(powerManager)) {
							try{InitialActivity.instance.finish();ViewAlbActivity.instance.finish();}catch(Exception e){}
							AppUtils.lockApp(VidPlayerActivity.this, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The timer is cancelled after its single run, which also ends its thread.
					timer.cancel();
				}
			};
			timer.schedule(t, 1000L);
		}
		super.onStop();
	}
	/**
	 * Builds two lists in step, display names and target folders, so a tapped row's position picks
	 * its folder from paths.
	 */
	private void showRestoreChooser() {
		MediaIndexer indexer = MediaIndexer.getInstance(getApplicationContext());
		ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> paths = new ArrayList<String>();
		String originalPath = indexer.getOriginalPath(new File(videoPath).getName());
		// The original location is offered only if the indexer knows one longer than 5 characters.
		if(originalPath!=null && originalPath.length()>5) {
			names.add("Original Path");
			paths.add(originalPath);
		}
		names.add("Clock folder (internal memory)");
		// The internal Clock folder is always offered.
		paths.add(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Clock");
		File[] externalMount = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Clock");
		if(externalMount!=null && externalMount.length > 1) {
			// The second entry of getExternalFilesDirs is the removable volume, so removing the
			// app-specific part turns "/storage/sd/Android/data/<package>/files/Clock" into
			// "/storage/sd/Clock".
			String path = new File(externalMount[1], "").getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", "");
			// A path that still contains the package name, or is 2 characters or shorter, is not
			// offered.
			if (path.length() > 2 && !path.contains(getPackageName())) {
				names.add("Clock folder (external sdcard)");
				paths.add(path);
			}
		}
		final Dialog d = new Dialog(this,R.style.CustomDialogTheme);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_restore_chooser, null);
		((TextView)layout.findViewById(R.id.textView1)).setTypeface(FileUtils.typeface);
		ListView lvDirs = (ListView) layout.findViewById(R.id.lvDirs);
		lvDirs.setAdapter(new PathListAdapter(names,paths,getApplicationContext()));
		lvDirs.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				d.dismiss();
				FileUtils.lastPath = paths.get(position);
				if(FileUtils.lastPath==null)
					FileUtils.lastPath = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name);
				File f = new File(FileUtils.lastPath);
				boolean directExt = false;
				// Only a folder outside primary storage, chosen while FileUtils.isScanning is set,
				// is written through the document tree instead of plain file access.
				if((!FileUtils.lastPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))&& FileUtils.isScanning)
					directExt = true;
				if(directExt)
				{
					String treeUri = prefs.getString("treeUri",null);
					// Without a saved tree URI there is no write access yet, so the user is asked
					// for it and the restore waits for onActivityResult.
					if(treeUri!=null)
					{
						FileUtils.getOrCreateDocumentFile(getApplicationContext(), f, Uri.parse(treeUri));
						try{ restoreVideo(videoPath, directExt); } catch (Exception e) { }
					}
					else {
						requestTreeAccess();
					}
				}
				else {
					// The target folder in primary storage is created if missing before the
					// restore runs.
					if(!f.exists())
					{
						f.mkdirs();
					}
					restoreVideo(videoPath, directExt);
				}
			}
		});
		d.setContentView(layout);
		d.show();
	}
	private void requestTreeAccess() {
		AppDialogs.showSdCardDialog(this, new AppDialogs.ChoiceCallback() {
			@Override
			public void onChoice(boolean choice) {
				if (choice) {
					// Set before the picker opens so that the onStop lock check, which runs as
					// this screen stops, leaves the app unlocked.
					awaitingTreeResult = true;
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					// Request code 142 is the one onActivityResult matches on.
					startActivityForResult(intent, 142);
				} else {
					FileUtils.showToast(VidPlayerActivity.this.getApplicationContext(), "Choose Internal Storage to restore");
					// Declining reopens the destination list so the user can pick an internal
					// folder.
					showRestoreChooser();
				}
			}
		}, true);
	}
	public void restoreVideo(String path, boolean external){
		ArrayList<String> list = new ArrayList<String>();
		// The task takes a list, so this one video is wrapped in a single-element list.
		list.add(path);
		UnhideTask mUnhider = new UnhideTask(this, list, external,
				new HideCallback() {
					@Override
					public void onHideStarted() {
					}
					@Override
					public void onFileHidden(String path) {
					}
					@Override
					public void onHideFinished(HideResult result, int totalFiles, int totalFilesHidden,
											   ArrayList<String> duplicateList, ArrayList<String> duplicatePositionList) {
						// Resets the shared restore target to the app-named folder in primary
						// storage for later restores.
						FileUtils.lastPath = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name);
						if(result == HideResult.SUCCESS)
							ViewAlbActivity.instance.removeItem(index);
						// The screen closes whatever the result.
						finish();
					}
				}, currentPath,"");
		mUnhider.execute();
	}
}
