/*
 * A full-screen pager shows the image entries of the album held by ViewAlbActivity.adapter.
 * onCreate keeps only image files, records each entry's album position, and picks the page for the
 * album position passed in the "p" extra. PicPagerAdapter loads each page with Glide. The
 * shared-element enter transition stays postponed until the starting page has loaded or failed.
 * Toolbar buttons drive a Timer slideshow, rotation, share, delete and unhide through dialogs,
 * while a handler auto-hides the controls. An accelerometer face-down action and a delayed lock
 * check in onStop work alongside, sharing the static instance fields of this and the album
 * activity.
 */
package vault.goldclock;

import app.adapter.AlbumItem;
import app.adapter.PagerItem;
import app.adapter.PathListAdapter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.customphotoview.PhotoView;
import com.customphotoview.RotateTransformation;
import com.customphotoview.TrickyViewPager;
import com.d.a.AccordionTransformer;
import com.d.a.BackgroundToForegroundTransformer;
import com.d.a.CubeOutTransformer;
import com.d.a.DefaultTransformer;
import com.d.a.DepthPageTransformer;
import com.d.a.FlipHorizontalTransformer;
import com.d.a.FlipVerticalTransformer;
import com.d.a.ForegroundToBackgroundTransformer;
import com.d.a.RotateDownTransformer;
import com.d.a.RotateUpTransformer;
import com.d.a.ScaleInOutTransformer;
import com.d.a.StackTransformer;
import com.d.a.TabletTransformer;
import com.d.a.ZoomInTransformer;
import com.d.a.ZoomOutSlideTransformer;
import com.d.a.ZoomOutTransformer;
import com.quarato.HideCallback;
import com.quarato.HideResult;
import com.quarato.UnhideTask;
import com.swipebacklayout.SwipeBackLayout;
import media.index.MediaIndexer;
import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the pager's page listener and as the single click handler for every toolbar button
 * registered in onCreate.
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class ViewPicActivity extends com.swipebacklayout.SwipeBackActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Starts as a live Timer so onDestroy can cancel it even if no slideshow ran. Each press of
     * play replaces it, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    Timer timer = new Timer();

    /**
     * Replaces whatever mapping the framework proposes with just the given view under its own
     * transition name. The return animation then targets the page now on screen rather than the
     * one that was opened.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void prepareSharedElement(final View sharedView) {
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                names.clear();
                sharedElements.clear();
                names.add(sharedView.getTransitionName());
                sharedElements.put(sharedView.getTransitionName(), sharedView);
            }
        });
    }

    /**
     * Reloads the file with a RotateTransformation at the absolute angle given, with disk caching
     * off so each turn decodes the file again. It then tells the album adapter that the entry at
     * the current page's album position changed. For example, two right turns from 0 pass 90 and
     * then 180.
     */
    private void loadRotatedImage(String path, float rotated, ImageView img) {
        GlideApp.with(this).load(path).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new RotateTransformation(getApplicationContext(), rotated))).transition(DrawableTransitionOptions.withCrossFade()).into(img);
        ViewAlbActivity.adapter.notifyItemChanged(items.get(viewPager.getCurrentItem()).getAlbumPosition());
    }

    /**
     * Waits for the view's next pre-draw, then resumes the postponed enter transition. The
     * listener removes itself first so this runs once. Returning false skips that one draw pass so
     * the transition starts from the laid-out frame.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void startWhenReady(final View myView) {
        myView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                myView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return false;
            }
        });
    }

    /**
     * With true, the navigation and status bars are hidden as well. With false, only the layout
     * flags stay, so the bars show while content is still laid out behind them. IMMERSIVE keeps
     * hidden bars from coming back on ordinary touches.
     */
    private void setFullScreen(boolean fullScreen) {
        if (fullScreen)
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        else
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Ignores any duration the pager asks for and always scrolls over 800 ms. Both swipes that
     * settle and slideshow page changes therefore move at the same pace.
     */
    private class FixedSpeedScroller extends Scroller {

        private int duration = 800;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    /**
     * Set in onCreate and used as the context for Glide requests, animations and dialogs inside
     * the nested classes.
     */
    public static ViewPicActivity instance;
    int itemCount;
    /**
     * currentIndex is a pager index into items, not an album position. interval is in milliseconds
     * after onCreate scales it. startPosition is the album position from the "p" extra.
     */
    int currentIndex = 0, screenWidth, screenHeight, interval, startPosition;
    /**
     * Read from the "selectedPos" preference. The sensor listener treats 0 as go home, 1 as launch
     * a stored package, and 2 as open a stored URL.
     */
    public int faceDownAction;
    FrameLayout bottomBar;
    RelativeLayout topBar;
    SharedPreferences prefs;
    ImageButton playButton, pauseButton;
    String currentPath, urlName;
    TextView nameText;
    int shuffleDelay = 0;
    PicPagerAdapter adapter;
    /**
     * hideScheduled records whether hideControlsRunnable is queued. awaitingResult is true while
     * the document-tree picker is open, so the onStop check does not lock the app.
     * faceDownTriggered makes the face-down action fire only once per resume.
     */
    boolean hideScheduled = false, shuffle, faceDownTriggered, awaitingResult;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    CheckBox shuffleCheck;
    TrickyViewPager viewPager;
    ViewPager.PageTransformer pageTransformer;
    FrameLayout shuffleLayout;
    AlbumItem pendingItem;
    /**
     * Per-page rotation angle in degrees, indexed like items. Each rotate click adds or subtracts
     * 90 from the stored value.
     */
    ArrayList<Float> rotations = new ArrayList<>();
    Random random;
    /**
     * Image-only entries. Each one keeps the album file, its album position and its pager index.
     */
    ArrayList<PagerItem> items = new ArrayList<>();
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Indexed by the "trans" preference. The null in slot 1 means a transformer is picked at
     * random in onCreate.
     */
    ViewPager.PageTransformer[] transformers = {new DefaultTransformer(), null, new AccordionTransformer(), new BackgroundToForegroundTransformer(), new CubeOutTransformer(),
            new DepthPageTransformer(), new FlipHorizontalTransformer(), new FlipVerticalTransformer(), new ForegroundToBackgroundTransformer(),
            new RotateDownTransformer(), new RotateUpTransformer(), new ScaleInOutTransformer(), new StackTransformer(), new TabletTransformer(), new ZoomInTransformer(),
            new ZoomOutSlideTransformer(), new ZoomOutTransformer()};
    TimerTask slideshowTask;
    Handler handler = new Handler();
    /**
     * Hides only when the top bar is visible. hideControls toggles, so calling it on hidden
     * controls would show them instead.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (topBar.getVisibility() == View.VISIBLE) {
                hideControls();
                hideScheduled = false;
            }
        }
    };
    boolean controlsVisible = true;

    /**
     * Builds a new view for each page on demand and keeps no views of its own. getCount follows
     * items directly.
     */
    private class PicPagerAdapter extends PagerAdapter {

        public String transitionName;

        public PicPagerAdapter(Context context) {

        }

        /**
         * Returns nothing, so the pager restores no adapter state across recreation.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * A path ending in "gif" gets a plain ImageView whose tap toggles the controls; any other
         * path gets a PhotoView. The check is case-sensitive, so "a.GIF" goes to PhotoView. Both
         * views get the transition name "img" plus the album position and the tag "iv" plus the
         * pager index. The rotate buttons and finishAfterTransition find pages by that tag.
         */
        @Override
        public Object instantiateItem(final View container, final int position) {
            final String path = items.get(position).getFile().path;
            Object obj;
            if (path.endsWith("gif")) {
                final ImageView gifView = new ImageView(getApplicationContext());
                gifView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                gifView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideControls();
                    }
                });
                if (Build.VERSION.SDK_INT >= 21)
                    gifView.setTransitionName("img" + items.get(position).getAlbumPosition());
                GlideApp.with(ViewPicActivity.instance).load(path).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Only the page whose album position equals startPosition releases the
                        // postponed transition. It does so on failure too, so a bad file cannot
                        // leave the entry animation waiting. Returning false lets Glide apply the
                        // result or error itself.
                        if (Build.VERSION.SDK_INT >= 21 && items.get(position).getAlbumPosition() == startPosition)
                            startWhenReady(gifView);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (Build.VERSION.SDK_INT >= 21 && items.get(position).getAlbumPosition() == startPosition)
                            startWhenReady(gifView);
                        return false;
                    }

                }).into(gifView);
                ((ViewPager) container).addView(gifView);
                gifView.setTag("iv" + position);
                obj = gifView;
            } else {
                final PhotoView subsImg = new PhotoView(instance);
                if (Build.VERSION.SDK_INT >= 21)
                    subsImg.setTransitionName("img" + items.get(position).getAlbumPosition());
                // Memory cache and disk cache are both skipped, so every page load decodes
                // straight from the file.
                GlideApp.with(ViewPicActivity.instance).load(path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (Build.VERSION.SDK_INT >= 21 && items.get(position).getAlbumPosition() == startPosition)
                            startWhenReady(subsImg);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (Build.VERSION.SDK_INT >= 21 && items.get(position).getAlbumPosition() == startPosition)
                            startWhenReady(subsImg);
                        return false;
                    }

                }).into(subsImg);
                ((ViewPager) container).addView(subsImg);
                subsImg.setTag("iv" + position);
                obj = subsImg;
            }
            return obj;
        }

        /**
         * instantiateItem returns the page view itself as the key object, so identity comparison
         * is enough.
         */
        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        public void setTransitionName(String stringExtra) {
            this.transitionName = stringExtra;
        }
    }

    /**
     * Keeps currentIndex in step with swipes and slideshow moves. The name is cut to 15 characters
     * plus "..", so "sunset_over_the_lake.jpg" shows as "sunset_over_the..". nameText can still be
     * null when onCreate's setCurrentItem fires this before the view is looked up.
     */
    @Override
    public void onPageSelected(int pos) {
        currentIndex = pos;
        if (nameText != null)
            try {
                String name = new File(items.get(currentIndex).getFile().path).getName();
                name = name.length() > 15 ? name.substring(0, 15) + ".." : name;
                nameText.setText(name);
            } catch (Exception e) {
                nameText.setText("");
            }
    }

    @Override
    public void onPageScrolled(int pos, float posOffset, int position) {
    }

    @Override
    public void onPageScrollStateChanged(int pos) {
    }

    /**
     * Hands the album position of the visible page back to the caller as "exit_position". The
     * shared element is remapped only when the user paged away from the starting picture;
     * otherwise the default mapping already matches.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void finishAfterTransition() {
        int i = viewPager.getCurrentItem();
        Intent intent = new Intent();
        intent.putExtra("exit_position", items.get(i).getAlbumPosition());
        setResult(RESULT_OK, intent);
        if (startPosition != items.get(i).getAlbumPosition()) {
            prepareSharedElement((View) viewPager.findViewWithTag("iv" + i));
        }
        super.finishAfterTransition();
    }

    /**
     * Toggles the bars. If the top bar is visible, both bars slide out and are set GONE at the
     * end, with full-screen flags on API 19 and later. Otherwise both bars slide in, system UI
     * shows, and a new auto-hide is posted 4500 ms after the slide-in ends.
     */
    public void hideControls() {
        Animation slideToBottom = AnimationUtils.loadAnimation(instance, R.anim.slideto_bottom);
        Animation slideToUp = AnimationUtils.loadAnimation(instance, R.anim.slide_toup);
        Animation topToUp = AnimationUtils.loadAnimation(instance, R.anim.top_to_up_trans);
        Animation topToDown = AnimationUtils.loadAnimation(instance, R.anim.top_to_down_trans);
        topToUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                topBar.setVisibility(View.GONE);
                topBar.setClickable(false);
                bottomBar.setVisibility(View.GONE);
                bottomBar.setClickable(false);
                if (Build.VERSION.SDK_INT >= 19)
                    setFullScreenFlags();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                // Cleared as soon as hiding starts, so the one-second hide posted by onCreate does
                // nothing once controls are already going away.
                controlsVisible = false;
            }
        });
        topToDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                try {
                    // When a hide is already queued it is removed first. Only one runnable stays
                    // pending, and the 4500 ms countdown restarts from this showing.
                    if (hideScheduled) {
                        handler.removeCallbacks(hideControlsRunnable);
                        handler.postDelayed(hideControlsRunnable, 4500);
                        hideScheduled = true;
                    } else {
                        handler.postDelayed(hideControlsRunnable, 4500);
                        hideScheduled = true;
                    }
                } catch (Exception e) {
                    // If queuing the hide throws, the system bars are shown so the screen is not
                    // left in full-screen without controls.
                    showSystemUi();
                }
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                if (Build.VERSION.SDK_INT >= 19)
                    showSystemUi();
                topBar.setVisibility(View.VISIBLE);
                topBar.setClickable(true);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.setClickable(true);
            }

        });
        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.startAnimation(topToUp);
            bottomBar.startAnimation(slideToBottom);
        } else {
            topBar.startAnimation(topToDown);
            bottomBar.startAnimation(slideToUp);
        }
    }

    /**
     * Same flag set as setFullScreen(true), used after the bars finish sliding out.
     */
    public void setFullScreenFlags() {
        viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Keeps only the layout flags, so the bars reappear while the pager stays laid out edge to
     * edge and does not jump.
     */
    public void showSystemUi() {
        viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Builds parallel label and path lists for the restore targets. The first is the original path
     * that MediaIndexer has for this file name, added only when it is longer than 5 characters.
     * Next, and always, comes the Clock folder on primary external storage. Last is the second
     * external files directory with the app-specific part removed, so
     * ".../1A2B-3C4D/Android/data/<package>/files/Clock" becomes ".../1A2B-3C4D/Clock". That entry
     * is dropped if the result still contains the package name.
     */
    private void showRestoreChooser() {
        final AlbumItem item = items.get(currentIndex).getFile();
        MediaIndexer indexer = MediaIndexer.getInstance(getApplicationContext());
        ArrayList<String> values = new ArrayList<>();
        final ArrayList<String> paths = new ArrayList<>();
        String s = indexer.getOriginalPath(new File(item.path).getName());
        if (s != null && s.length() > 5) {
            values.add("Original Path");
            paths.add(s);
        }
        values.add("Clock folder (internal memory)");
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Clock");
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Clock");
        if (externalFilesDirs != null && externalFilesDirs.length > 1) {
            String name = new File(externalFilesDirs[1], "").getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", "");
            if (name.length() > 2 && !name.contains(getPackageName())) {
                values.add("Clock folder (external sdcard)");
                paths.add(name);
            }
        }
        final Dialog restoreDialog = new Dialog(instance,
                R.style.CustomDialogTheme);
        if (restoreDialog.getWindow() != null)
            restoreDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        View restoreView = instance.getLayoutInflater().inflate(
                R.layout.dialog_restore_chooser, null);
        ((TextView) restoreView.findViewById(R.id.textView1)).setTypeface(FileUtils.typeface);
        ListView listView = (ListView) restoreView.findViewById(R.id.lvDirs);
        listView.setAdapter(new PathListAdapter(values, paths, getApplicationContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                restoreDialog.dismiss();
                FileUtils.lastPath = paths.get(arg2);
                if (FileUtils.lastPath == null)
                    FileUtils.lastPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
                boolean removable = false;
                File folder = new File(FileUtils.lastPath);
                if (!FileUtils.lastPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && FileUtils.isScanning)
                    removable = true;
                String treeUri = null;
                if (!removable) {
                    if (!folder.exists())
                        folder.mkdirs();
                    transferPicture(item, removable);
                } else {
                    treeUri = prefs.getString("treeUri", null);
                    if (treeUri != null) {
                        // Makes sure a document folder for the target exists under the granted
                        // tree before transferring. Any exception from the transfer is swallowed.
                        FileUtils.getOrCreateDocumentFile(getApplicationContext(), folder, Uri.parse(treeUri));
                        try {
                            transferPicture(item, removable);
                        } catch (Exception e) {
                        }
                    } else {
                        // no SD card access granted yet: remember the item and ask for the tree
                        pendingItem = item;
                        requestTreeAccess();
                    }
                }
                if (!folder.exists())
                    folder.mkdirs();
            }
        });
        restoreDialog.setContentView(restoreView);
        restoreDialog.show();
    }

    // Swaps the pager's private scroller for one with a fixed page change duration
    private void setFixedScroller() {
        // Replaces the ViewPager's private "mScroller" field by reflection. If the field cannot be
        // found or set, the error is logged and the default scroller stays.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(
                    viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
            Log.e("main", "error of change scroller ", e);
        }
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, deletes the file on a background
     * thread, then closes the viewer. The boolean returned by File.delete is not checked, so the
     * album entry is removed either way.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        AlbumItem item;

        public DeleteTask(AlbumItem item) {
            this.item = item;
        }

        /**
         * Runs inside doInBackground, so only file work belongs here and no view access.
         */
        protected Void deleteFile(Void... files) {
            File f = new File(item.path);
            f.delete();
            return null;
        }

        protected void finishDelete(Void v) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
            }
            // The viewer closes and the album drops the entry at the album position of the page
            // shown when the delete finished.
            finish();
            ViewAlbActivity.instance.removeItem(items.get(currentIndex).getAlbumPosition());
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... files) {
            return deleteFile(files);
        }

        @Override
        protected void onPostExecute(Void v) {
            finishDelete(v);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ViewPicActivity.this);
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Deleting picture...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Shows an SD-card explanation dialog. Accepting opens the system document-tree picker with
     * request code 142 and sets awaitingResult so the onStop lock check stands aside. Declining
     * shows a toast and reopens the restore chooser, so the user can pick an internal target.
     */
    private void requestTreeAccess() {
        AppDialogs.showSdCardDialog(this, new AppDialogs.ChoiceCallback() {
            @Override
            public void onChoice(boolean allowed) {
                if (allowed) {
                    awaitingResult = true;
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(i, 142);
                } else {
                    FileUtils.showToast(getApplicationContext(), "Choose Internal Storage to restore");
                    showRestoreChooser();
                }
            }
        }, true);
    }

    /**
     * Wraps the single path in a list for UnhideTask, passing the removable flag and the album's
     * currentPath. When the task finishes, the callback resets FileUtils.lastPath to the app-name
     * folder on primary storage and closes the viewer. It removes the album entry for the current
     * page only on SUCCESS.
     */
    public void transferPicture(final AlbumItem item, boolean removable) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(item.path);
        UnhideTask hideTask = new UnhideTask(ViewPicActivity.this, paths, removable, new HideCallback() {
            @Override
            public void onHideStarted() {
            }

            @Override
            public void onHideFinished(HideResult result, int totalPaths, int numHidden, ArrayList<String> hiddenPaths, ArrayList<String> failedPaths) {
                FileUtils.lastPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
                finish();
                if (result == HideResult.SUCCESS)
                    ViewAlbActivity.instance.removeItem(items.get(currentIndex).getAlbumPosition());
            }

            @Override
            public void onFileHidden(String fromPath) {
            }
        }, currentPath, "");
        hideTask.execute();
    }

    /**
     * Handles only request 142 with RESULT_OK. If the picked tree is not the root of removable
     * storage, the grant is asked for again. Otherwise the persistable grant is taken with just
     * the read and write bits present on the result. The tree URI and FileUtils.lastName are
     * committed, and the pending item is retried as a removable transfer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        awaitingResult = false;
        if (requestCode == 142 && resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            if (!FileUtils.isRemovableStorageRoot(treeUri)) {
                Toast.makeText(getApplicationContext(), "Grant Failed. Please choose the root directory of SD card", Toast.LENGTH_SHORT).show();
                requestTreeAccess();
            } else {
                int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("treeUri", "" + treeUri);
                editor.putString("extSdCardPath", FileUtils.lastName);
                editor.commit();
                try {
                    transferPicture(pendingItem, true);
                } catch (Exception e) {
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            // Hides visible controls and fades the pager in. Then it starts a fresh Timer and
            // task, which cancel paths rely on because both are single-use once cancelled.
            case R.id.btnPlay:
                if (topBar.getVisibility() == View.VISIBLE) {
                    hideControls();
                }
                Animation fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                viewPager.startAnimation(fadeInAnim);
                timer = new Timer();
                slideshowTask = new TimerTask() {
                    @Override
                    public void run() {
                        ViewPicActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each tick hops to the UI thread. In order mode the index
                                // advances by one until it reaches itemCount; then both task and
                                // timer are cancelled, controls reappear and play is offered
                                // again. Shuffle mode jumps to a random index in the range 0 to
                                // itemCount-1 and does not stop by itself.
                                if (currentIndex >= itemCount) {
                                    currentIndex--;
                                    slideshowTask.cancel();
                                    timer.cancel();
                                    if (topBar.getVisibility() != View.VISIBLE) {
                                        hideControls();
                                    }
                                    playButton.setVisibility(View.VISIBLE);
                                    pauseButton.setVisibility(View.GONE);
                                } else {
                                    if (!shuffle) {
                                        viewPager.setCurrentItem(++currentIndex, true);
                                    } else {
                                        currentIndex = random.nextInt(itemCount);
                                        viewPager.setCurrentItem(currentIndex, true);
                                    }
                                }
                            }
                        });
                    }
                };
                // First move comes after interval, then every interval plus shuffleDelay. With the
                // default preference of 2 that is 1600 ms, or 3600 ms with shuffle on.
                // shuffleDelay is read only here, so toggling shuffle mid-slideshow changes the
                // order but not the period.
                timer.scheduleAtFixedRate(slideshowTask, interval, interval + shuffleDelay);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.btnPause:
                slideshowTask.cancel();
                timer.cancel();
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            // Rotation angles accumulate without wrapping, so four right turns store 360 rather
            // than 0.
            case R.id.flRRight:
                ImageView subsImg = (ImageView) viewPager.findViewWithTag("iv" + currentIndex);
                String path = items.get(currentIndex).getFile().path;
                float rotate = rotations.get(currentIndex);
                float newRotated = rotate + 90;
                rotations.set(currentIndex, newRotated);
                loadRotatedImage(path, newRotated, subsImg);
                break;
            case R.id.flRLeft:
                subsImg = (ImageView) viewPager.findViewWithTag("iv" + currentIndex);
                path = items.get(currentIndex).getFile().path;
                rotate = rotations.get(currentIndex);
                newRotated = rotate - 90;
                rotations.set(currentIndex, newRotated);
                loadRotatedImage(path, newRotated, subsImg);
                break;
            // Stops any slideshow, then reuses the delete dialog layout relabelled as "Unhide".
            // Confirming opens the restore chooser. Cancelling re-enters full screen on API 19 and
            // later.
            case R.id.btnExport:
                stopSlideshow();
                final Dialog backDialog = new Dialog(this, R.style.CustomDialogTheme);
                View backView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
                ((TextView) backView.findViewById(R.id.textView1)).setText("Unhide");
                TextView backtv = (TextView) backView.findViewById(R.id.tv_dialogText);
                backtv.setText("Unhide and restore this picture back to gallery?");
                backtv.setTypeface(FileUtils.typeface);
                backView.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        showRestoreChooser();
                        backDialog.dismiss();
                    }
                });
                backView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        backDialog.dismiss();
                        if (Build.VERSION.SDK_INT >= 19)
                            setFullScreen(true);
                    }
                });
                backDialog.setContentView(backView);
                backDialog.show();
                break;
            // Confirming runs DeleteTask on the file of the page shown at that moment, not when
            // the dialog opened.
            case R.id.btnDelete:
                stopSlideshow();
                final Dialog deleteDialog = new Dialog(this, R.style.CustomDialogTheme);
                View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);
                TextView titleView = (TextView) view.findViewById(R.id.textView1);
                TextView messageView = (TextView) view.findViewById(R.id.tv_dialogText);
                messageView.setTypeface(FileUtils.typeface);
                deleteDialog.setContentView(view);
                view.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        DeleteTask dt = new DeleteTask(items.get(currentIndex).getFile());
                        dt.execute();
                        deleteDialog.dismiss();
                    }
                });
                view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        deleteDialog.dismiss();
                        if (Build.VERSION.SDK_INT >= 19)
                            setFullScreen(true);
                    }
                });
                deleteDialog.show();
                break;
            // Builds a content URI through FileProvider with the fixed authority string and grants
            // the receiver read access. The send intent is sent only after the user confirms the
            // warning dialog.
            case R.id.flShare:
                final Uri imageUri = FileProvider.getUriForFile(this, "vault.goldclock.VidPlayerActivity", new File(items.get(currentIndex).getFile().path));
                View warningView = getLayoutInflater().inflate(R.layout.player_warning_dialog, null);
                TextView tvWarning = (TextView) warningView.findViewById(R.id.tv_dialogText),
                        tvs = (TextView) warningView.findViewById(R.id.textView1);
                tvs.setText("SHARE");
                TextView ptv = (TextView) warningView.findViewById(R.id.tvPlay);
                ptv.setText("SHARE");
                tvWarning.setText("Share picture with other apps?\n\n" +
                        "*For security reasons, this app may close when you share picture outside this app.");
                tvWarning.setTypeface(FileUtils.typeface);
                final Dialog warningDialog = new Dialog(this, R.style.CustomDialogTheme);
                warningDialog.setContentView(warningView);
                warningView.findViewById(R.id.rlIntent).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        warningDialog.dismiss();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Share Picture with"));
                    }
                });
                warningView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        warningDialog.dismiss();
                    }
                });
                warningDialog.show();
                break;
            // Flipping the checkbox runs its change listener, which updates shuffle and
            // shuffleDelay. The missing break just falls into default.
            case R.id.flShuffle:
                shuffleCheck.setChecked(!shuffleCheck.isChecked());
            default:
                break;
        }
    }

    /**
     * Order matters here. The enter transition is postponed before any view exists. prefs must be
     * loaded before the interval and transformer are read. items must be filled before the adapter
     * is set and before setCurrentItem. The slideshow can start only after the play and pause
     * buttons and the bars are found.
     */
    @TargetApi(16)
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            android.support.v4.app.ActivityCompat.postponeEnterTransition(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        currentPath = getIntent().getStringExtra("currentPath");
        setContentView(R.layout.activity_view_picture);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        startPosition = getIntent().getIntExtra("p", 0);
        instance = this;
        random = new Random();
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        interval = prefs.getInt("interval", 2);
        // Converts the stored setting to milliseconds: the default 2 becomes 1600 ms.
        interval *= 800;
        shuffleLayout = (FrameLayout) findViewById(R.id.flShuffle);
        shuffleLayout.setOnClickListener(this);
        shuffleCheck = (CheckBox) findViewById(R.id.btnShuffle);
        shuffleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                FileUtils.showToast(ViewPicActivity.this, "Shuffle Pictures " + (arg1 ? "ON" : "OFF"));
                shuffle = arg1;
                shuffleDelay = arg1 ? 2000 : 0;
            }
        });
        // count runs over every album entry, giving the album position, while imageIndex counts
        // only images, giving the pager index. For an album of [video, image, image] opened at p =
        // 2, items gets album positions 1 and 2 at pager indexes 0 and 1, and currentIndex becomes
        // 1. If p points at a non-image, currentIndex stays 0.
        int count = 0, imageIndex = 0;
        for (AlbumItem item : ViewAlbActivity.adapter.getItems()) {
            if (FileUtils.isImageFile(this, item.path)) {
                if (startPosition == count)
                    currentIndex = imageIndex;
                items.add(new PagerItem(item, count, imageIndex));
                imageIndex++;
            }
            count++;
        }
        rotations = new ArrayList<>();
        // Fills with zero angles for every pager index, so the rotate buttons can read and set any
        // page's entry.
        for (int i = 0; i <= items.size(); i++) {
            rotations.add(0.0f);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnExport).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);
        findViewById(R.id.flRLeft).setOnClickListener(this);
        findViewById(R.id.flRRight).setOnClickListener(this);
        findViewById(R.id.flShare).setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.btnPause);
        pauseButton.setOnClickListener(this);
        itemCount = items.size();
        viewPager = (TrickyViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        int trans = prefs.getInt("trans", 0);
        pageTransformer = transformers[trans];
        if (pageTransformer != null)
            viewPager.setPageTransformer(true, pageTransformer);
        else {
            // slot 1 holds no transformer, so a random pick skips it
            int rand = random.nextInt(transformers.length - 1);
            // There are 17 slots, so nextInt(16) gives 0 to 15. Zero stays 0 and 1 to 15 shift to
            // 2 to 16, which reaches every non-null slot. A random pick is made on each creation.
            if (rand >= 1)
                rand++;
            viewPager.setPageTransformer(true, transformers[rand]);
        }
        adapter = new PicPagerAdapter(this);
        viewPager.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            adapter.setTransitionName(getIntent().getStringExtra(
                    "TRANSITION"));
        setFixedScroller();
        // Restores the pager's lock state only when the activity is recreated with a saved bundle.
        if (icicle != null) {
            boolean isLocked = icicle.getBoolean("isLocked", false);
            viewPager.setLocked(isLocked);
        }
        viewPager.setCurrentItem(currentIndex);
        nameText = (TextView) findViewById(R.id.tv_imagename);
        topBar = (RelativeLayout) findViewById(R.id.rlTop);
        bottomBar = (FrameLayout) findViewById(R.id.rlBottom);
        try {
            String name = new File(items.get(currentIndex).getFile().path).getName();
            name = name.length() > 15 ? name.substring(0, 15) + ".." : name;
            nameText.setText(name);
        } catch (Exception e) {
            nameText.setText("");
        }
        // A "play" extra starts the slideshow through the same click path as the play button.
        if (getIntent().getBooleanExtra("play", false))
            onClick(playButton);
        if (Build.VERSION.SDK_INT >= 19)
            setFullScreen(false);
        // Face-down watching is set up only when the preference is on, using the first
        // accelerometer. If there is none, the exception is swallowed and no listener exists.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                faceDownAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        // One second after creation the controls are hidden unless something already started
        // hiding them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controlsVisible) {
                    hideControls();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any slideshow still scheduled so its task does not touch a destroyed activity.
        timer.cancel();
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Clearing the flag here lets the face-down action fire again after the user returns. The
        // listener is re-registered because onStop removed it.
        faceDownTriggered = false;
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        super.onResume();
    }

    @Override
    protected void onStart() {
        awaitingResult = false;
        super.onStart();
    }

    private void stopSlideshow() {
        if (pauseButton.getVisibility() == View.VISIBLE) {
            try {
                if (slideshowTask != null) {
                    slideshowTask.cancel();
                }
            } catch (Exception e) {
            }
            try {
                if (timer != null) {
                    timer.cancel();
                }
            } catch (Exception e) {
            }
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception e) {
        }
        // The check runs once, one second after stopping, on its own Timer that cancels itself. A
        // call in progress or another package in front locks the app with false and finishes the
        // other activities, unless a picker result is pending. A screen that is off locks with
        // true whatever awaitingResult holds.
        if (telephonyManager != null) {
            // re-lock shortly after leaving unless the app is still in front
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (AppUtils.isCallActive(telephonyManager) ||
                                (!AppUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))) {
                            if (!awaitingResult) {
                                try {
                                    InitialActivity.instance.finish();
                                    ViewAlbActivity.instance.finish();
                                } catch (Exception e) {
                                }
                                AppUtils.lockApp(ViewPicActivity.this, false);
                            }
                        }
                        if (!AppUtils.isScreenOn(powerManager)) {
                            try {
                                InitialActivity.instance.finish();
                                ViewAlbActivity.instance.finish();
                            } catch (Exception e) {
                            }
                            AppUtils.lockApp(ViewPicActivity.this, true);
                        }
                    } catch (Exception e) {
                    }
                    timer.cancel();
                }
            };
            timer.schedule(task, 1000);
        }
        super.onStop();
    }

    // Face-down detection: gravity on the z axis close to -9.8 triggers the configured action
    private SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // z is acceleration along the screen's normal. Lying face up reads near +9.8 and
                // matches the empty branch. Face down reads near -9.8 and falls in the range from
                // -10 to -9.
                float z = event.values[2];
                if (z > 9 && z < 10);
                else if (z > -10 && z < -9) {
                    // The action fires once; onResume clears faceDownTriggered when the user
                    // comes back.
                    if (!faceDownTriggered) {
                        faceDownTriggered = true;
                        // Each action reads its target from preferences at trigger time. A null
                        // package or URL is handed on as is, and any exception is swallowed.
                        if (faceDownAction == 1) {
                            String pkgName = prefs.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(), getPackageManager(), pkgName);
                        }
                        if (faceDownAction == 2) {
                            urlName = prefs.getString("URL_Name", null);
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
                            startActivity(browser);
                        }
                        if (faceDownAction == 0) {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Accuracy changes are ignored, since only the z reading is used.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
