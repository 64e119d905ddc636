/*
 * Shows a stored photo over other apps, together with the time, the name and icon of the app
 * involved, and buttons to open the app, rate it or close. The data comes from the default
 * SharedPreferences keys filePath, fileTime, appName and appPackage. onCreate checks overlay
 * permission and the showSelfie flag, then after 500 ms reads those keys and builds the dialog. It
 * clears the keys so each photo appears once. Tapping the photo opens a zoomable second dialog.
 * Any key press, the close buttons, Home or Recents, and screen-off all end in stopSelf, and
 * onDestroy tears down both dialogs, the HomeKeyWatcher and the receiver.
 */
package bellatro.lockapps.update;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.customphotoview.PhotoView;

import java.io.File;

import vault.goldclock.GlideApp;
import vault.goldclock.R;

public class ShowSelfieService extends Service {

	SharedPreferences prefs;
	private View selfieView;
	private Dialog selfieDialog;
	private HomeKeyWatcher screenWatcher;
	String filePath, appName, appPackage, fileTime;
	Dialog photoDialog;
	/**
	 * Runs the delayed showSelfie. onDestroy clears it, so the call cannot fire after the service
	 * stops.
	 */
	Handler handler = new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Turning the screen off closes the overlay, and onDestroy unregisters this receiver.
		registerReceiver(screenOffReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// stopSelf only requests a stop, so execution continues. clearPendingSelfie has already
		// set showSelfie to false in memory through apply, so the else branch below runs and
		// nothing is shown.
		if (!AppLockLauncher.hasOverlayPermission(this)) {
			clearPendingSelfie();
			stopSelf();
		}
		if (prefs.getBoolean("showSelfie", false)) {
			// Reading the keys is deferred by 500 ms rather than done inside onCreate.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showSelfie();
				}
			}, 500);
		} else {
			stopSelf();
		}
	}

	@SuppressWarnings("deprecation")
	public static Spanned htmlToSpanned(String text) {
		// API 24 and later take an explicit legacy mode. Older versions use the deprecated
		// single-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		}else{
			return Html.fromHtml(text);
		}
	}

	void showSelfie() {
		filePath = prefs.getString("filePath", "");
		fileTime = prefs.getString("fileTime", "");
		appName = prefs.getString("appName", "");
		appPackage = prefs.getString("appPackage", "");
		// If any key is empty there is nothing to show, so the service stops without clearing
		// anything.
		if (fileTime.equals("") || filePath.equals("") || appName.equals("")
				|| appPackage.equals("")) {
			stopSelf();
			return;
		}
		Bitmap bmp=null;
		// The icon is used only when it is a BitmapDrawable. An unknown package or another
		// drawable type is caught, leaving bmp null and the icon view unchanged.
		try {
			bmp = ((BitmapDrawable) getPackageManager().getApplicationInfo(appPackage, 0)
					.loadIcon(getPackageManager())).getBitmap();
		} catch (Exception e) {
		}
		selfieView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.show_selfie_layout, null);
		selfieView.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stopSelf();
					}
				});
		final ImageView selfie = (ImageView) selfieView
				.findViewById(R.id.iv_selfie);
		// Hides the rate row once the rate image has been tapped, since that tap writes showRate
		// false.
		if(!prefs.getBoolean("showRate",true))
			selfieView.findViewById(R.id.llRate).setVisibility(View.GONE);
		FrameLayout rl = (FrameLayout) selfieView.findViewById(R.id.setting);
		TextView tv = (TextView) selfieView.findViewById(R.id.tv_text);
		TextView tvt = (TextView) selfieView.findViewById(R.id.tv_time);
		Button close = (Button) selfieView.findViewById(R.id.close);
		ImageView ivic = (ImageView) selfieView.findViewById(R.id.iv_icon);
		// Glide loads the photo file asynchronously with a cross-fade.
		GlideApp.with(this).load(new File(filePath))
				.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(selfie);
		if(bmp!=null)
			ivic.setImageBitmap(bmp);
		tvt.setText("".concat(fileTime));
		tv.setText(htmlToSpanned("This person snooped on your  <font color='#00A000'>"
				+ appName + "</font>"));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		// If no launch intent exists, it is null, so the call throws. The catch still stops the
		// service.
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent LaunchIntent = getPackageManager()
							.getLaunchIntentForPackage("vault.goldclock");
					LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(LaunchIntent);
					stopSelf();
				} catch (Exception ex) {
					stopSelf();
				}
			}
		});
		showSelfieDialog();
		selfieView.findViewById(R.id.imageView1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears showRate before opening the store page, so the row stays hidden
						// on later photos. NEW_TASK is required to start an activity from a
						// service.
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("showRate", false);
						edit.apply();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ getPackageName()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						stopSelf();

					}
				});
		selfie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFullImage();
			}
		});
		// The keys are cleared only after the dialog is built. The fields keep filePath for
		// showFullImage, while the next start finds empty keys and stops.
		clearPendingSelfie();
	}

	public void clearPendingSelfie() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("filePath", "");
		edit.putString("fileTime", "");
		edit.putString("appName", "");
		edit.putString("appPackage", "");
		edit.putBoolean("showSelfie", false);
		edit.apply();
	}

	void showSelfieDialog() {
		// Reuses a dialog that is already showing instead of stacking a second one.
		if (selfieDialog == null || !selfieDialog.isShowing()) {
			selfieDialog = new Dialog(this,
					android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			selfieDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			selfieDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_PHONE);
			selfieDialog.getWindow().setLayout(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			selfieDialog.setContentView(selfieView);
			selfieDialog.getWindow().setGravity(Gravity.CENTER);
			selfieDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			selfieDialog.getWindow().setWindowAnimations(
					android.R.style.Animation_Toast);
			// Every key event, down or up, is consumed. It first closes an open photo dialog, and
			// otherwise stops the service.
			selfieDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keycode,
									 KeyEvent e) {
					if (photoDialog != null && photoDialog.isShowing()) {
						photoDialog.dismiss();
					} else
						stopSelf();
					return true;
				}
			});
			selfieDialog.show();
			// The watcher is created and registered only when the dialog is actually shown, and
			// onDestroy unregisters it only if it exists.
			screenWatcher = new HomeKeyWatcher(getApplicationContext());
			screenWatcher.setCallback(new HomeKeyWatcher.HomeKeyCallback() {
				@Override
				public void onHomeKey() {
					stopSelf();
				}

				@Override
				public void onRecentApps() {
					stopSelf();
				}
			});
			screenWatcher.register();
			// Focus lets key events reach the dialog's key listener.
			selfieView.setFocusable(true);

			selfieView.setFocusableInTouchMode(true);

			selfieView.requestFocus();
		}
	}

	public void showFullImage() {
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.show_image_view, null);
		final PhotoView ivPhoto = (PhotoView) view.findViewById(R.id.image);
		GlideApp.with(this).load(new File(filePath))
				.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(ivPhoto);
		// Each call builds a new dialog, and the field keeps the latest one so onKey and onDestroy
		// can dismiss it.
		photoDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		photoDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		photoDialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		photoDialog.setContentView(view);
		photoDialog.getWindow().setGravity(Gravity.CENTER);
		photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		photoDialog.getWindow().setWindowAnimations(
				android.R.style.Animation_Toast);
		photoDialog.show();
		view.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						photoDialog.dismiss();
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending showSelfie if the service stops within the 500 ms delay.
		handler.removeCallbacksAndMessages(null);
		// Any exception is printed, and it skips the teardown steps that follow it.
		try {
			if (selfieDialog != null && selfieDialog.isShowing())
				selfieDialog.dismiss();
			if (photoDialog != null && photoDialog.isShowing()) {
				photoDialog.dismiss();
			}
			if (screenWatcher != null)
				screenWatcher.unregister();
			unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only ACTION_SCREEN_OFF is registered, so the check always holds for intents from
			// that registration.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				stopSelf();
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
