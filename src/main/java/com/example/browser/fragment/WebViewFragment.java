/*
 * Hosts every browser tab as a WebView stacked inside one container, where each WebView's view id
 * equals the id of its TabItem in MainActivity.tabs, and keeps the progress bar, favicon, search
 * text, bookmark button and media counters in step with whichever tab is current. openNewTab
 * builds each WebView with a per-tab chrome client and a BrowserWebViewClient. Their page-start,
 * progress, title and finish callbacks update that shared UI and then call injectPageScript, whose
 * JavaScript reports src and href values back through alert(). onJsAlert parses those reports into
 * MainActivity.mediaItems and detectedVideos, which feed the video dialog, the media action dialog
 * and downloads via DownloadActivity.DownloadStartTask. State is shared through static singletons
 * (instance, MainActivity.instance, HomeFragment.instance), so onCreateView must have run before
 * any other method here is used.
 */
package com.example.browser.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.browser.Activity.DownloadActivity;
import com.example.browser.Activity.MainActivity;
import com.example.browser.model.BookmarkItem;
import com.example.browser.model.DownloadTask;
import com.example.browser.model.SessionItem;
import com.example.browser.model.TabItem;
import com.example.browser.model.TabSnapshot;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.SettingsHelper;
import com.example.browser.settings.web.BrowserChromeClient;
import com.example.browser.settings.web.BrowserWebView;
import com.example.browser.widget.DensityUtils;
import com.example.browser.widget.ShimmerProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppUtils;
import vault.goldclock.InitialActivity;
import vault.goldclock.ManageSpaceActivity;
import vault.goldclock.R;

public class WebViewFragment extends Fragment implements View.OnClickListener {
    /**
     * Single-URI upload callback used only on API 19 and below: onActivityResult hands it the
     * camera URI or the picked URI for request code 1, then clears it.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Pending multi-URI callback from onShowFileChooser, held until onActivityResult answers
     * request code 1. An older pending callback is always answered with null before it is
     * replaced, so a page is never left waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Holds a "file:" URI string for the temp JPEG given to the camera intent; onActivityResult
     * returns it when the chooser reports RESULT_OK with no data.
     */
    private String cameraImagePath;
    /**
     * Returned by the older upload path when RESULT_OK arrives without data; starts null.
     */
    private Uri cameraUri = null;
    /**
     * Static handle to the fragment whose view was created last, assigned in onCreateView and read
     * by the chrome client and by onPageStarted.
     */
    public static WebViewFragment instance;
    public View rootView;
    /**
     * Title of the current tab's page, written by onReceivedTitle; toggleBookmark does nothing
     * while this is null.
     */
    public String pageTitle = null;
    public ImageView faviconView;
    /**
     * Last favicon accepted for the current tab; toggleBookmark saves it as the bookmark's PNG and
     * derives the bookmark colour from it.
     */
    Bitmap pageIcon;
    BookmarkDatabase bookmarkDb;
    public RelativeLayout webContainer;
    LinearLayout topBar;
    public FrameLayout refreshButton;
    public FrameLayout stopButton;
    Animation zoomInAnimation;
    /**
     * When true, the next page start with a new URL plays the new-window animation instead of the
     * page-load one, and the flag is reset to false.
     */
    public Boolean pendingNewWindow = false;
    /**
     * URL of the last page start that played a transition; further starts for the same URL skip
     * the animation and the hide step.
     */
    String lastUrl;
    public TextView searchText;
    /**
     * Progress state for the current tab: loadingStarted is set when the bar first jumps to 79,
     * reached80Percent after one mid-load value above 80 is shown, both are cleared when progress
     * reaches 100, which also sets pageFullyLoaded; onPageStarted clears pageFullyLoaded again.
     */
    public boolean loadingStarted = false;
    public boolean reached80Percent = false;
    public boolean pageFullyLoaded = false;
    public ShimmerProgressBar progressBar;
    public LinearLayout progressContainer;
    public VideoListAdapter videoAdapter;
    /**
     * Every video URL reported by the page scripts, across all tabs; an entry is unique per pair
     * of video URL and tab id.
     */
    public ArrayList<SessionItem> detectedVideos = new ArrayList<>();
    /**
     * Copies of the detectedVideos entries for the current tab and its present page URL, rebuilt
     * each time showVideoDialog opens. Selection in the dialog changes these copies only.
     */
    public ArrayList<SessionItem> dialogVideos = new ArrayList<>();
    /**
     * Handed, together with loadingView, to each tab's BrowserChromeClient when the tab is
     * created.
     */
    public View nonVideoView;
    public View loadingView;
    Dialog videoDialog = null;
    public FloatingActionButton downloadFab;
    /**
     * Last value passed to updateProgress; the final fill to 100 starts counting from here.
     */
    public int progressValue = 0;

    // Set every 10 seconds so the next touch re-runs the page script
    Boolean checkPending = false;
    /**
     * Runs on the Timer's background thread and only raises the flag; each tab's touch listener
     * reads it on the UI thread, injects the page script and lowers it again.
     */
    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            checkPending = true;
        }
    };
    /**
     * Created in onCreateView and scheduled at a fixed rate, first after 10 000 ms and then every
     * 10 000 ms.
     */
    Timer pollTimer;

    /**
     * Shows a three-row chooser for a media URL: open it in the current tab, download it into the
     * lockerVault/Downloads folder under the app's files directory, or pick a destination first.
     * type changes only the wording: 342 gives image labels, 64 audio labels and any other value
     * (callers pass 541) video labels. The row position, not its label, picks the action, so the
     * three lists below must keep this order.
     */
    private void showMediaActionDialog(final String url, final int type) {
        ArrayList<String> list = new ArrayList();
        if (type == 342) {
            list.add("View image");
        } else {
            if (type == 64) {
                list.add("Play audio");
            } else {
                list.add("Play video");
            }
        }
        if (type == 342) {
            list.add("Save " + "image");
        } else {
            if (type == 64) {
                list.add("Save " + "audio");
            } else {
                list.add("Save " + "video");
            }
        }
        if (type == 342) {
            list.add("Save " + "image to..");
        } else {
            if (type == 64) {
                list.add("Save " + "audio to..");
            } else {
                list.add("Save " + "video to..");
            }
        }

        // The dialog and inflater come from MainActivity.instance rather than this fragment's
        // activity, so this works whenever that static is set.
        final Dialog dialog = new Dialog(MainActivity.instance, R.style.CustomDialogTheme);
        View v = MainActivity.instance.getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        TextView tvHeader = (TextView) v.findViewById(R.id.textView1);
        tvHeader.setText("Select Action");

        ListView lv = (ListView) v.findViewById(R.id.lvDirs);
        lv.setAdapter(new ChooserAdapter(list));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialog.dismiss();
                // i is the row position in the order the labels were added: 0 open, 1 save, 2 save
                // to.
                switch (i) {
                    case 0:
                        // View
                        BrowserWebView browserWebView = (BrowserWebView) webContainer.findViewById(MainActivity.instance.currentTabId);
                        // Loads the media URL in the tab whose WebView id equals currentTabId,
                        // replacing its page.
                        browserWebView.loadUrl(url);
                        break;
                    case 1:
                        // Save
                        String destinationPath1 = MainActivity.instance.getFilesDir().getAbsolutePath() + "/lockerVault/Downloads";
                        File downloadsDir = new File(destinationPath1);
                        // File.mkdir creates only the last folder, so this relies on lockerVault
                        // already existing; when the folder is made, InitialActivity is told about
                        // the new path before the download starts.
                        if (!downloadsDir.exists()) {
                            downloadsDir.mkdir();
                            InitialActivity.instance.onFolderCreated(destinationPath1);
                        }
                        // The task receives the URL and the target folder as its two execute
                        // arguments.
                        new DownloadActivity.DownloadStartTask().execute(url, destinationPath1);
                        break;
                    case 2:
                        // Save to...
                        AppDialogs.showDestinationChooser(MainActivity.instance, null, false, new AppDialogs.FolderChooserListener() {
                            @Override
                            public void onFolderChosen(String destinationPath) {
                                // An existing folder chosen in the dialog starts the download
                                // directly.
                                new DownloadActivity.DownloadStartTask().execute(url, destinationPath);
                            }

                            @Override
                            public void onFolderCreated(String destinationPath) {
                                // A folder created inside the dialog is first reported to
                                // InitialActivity, then the same download starts there.
                                InitialActivity.instance.onFolderCreated(destinationPath);
                                new DownloadActivity.DownloadStartTask().execute(url, destinationPath);
                            }
                        }, null, false, false);
                        break;
                }
            }
        });
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Takes the text after the last dot, lower-cases it and looks it up in the image_types array
     * resource.
     */
    public static boolean isImageFile(Context context, String path) {
        // With no dot, lastIndexOf gives -1 and the whole string is compared. For "photo.JPG?x=1"
        // the extension is "jpg?x=1", so a query string makes the lookup fail.
        String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
        List<String> extensions = new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.image_types)));
        if (extensions.contains(extension)) {
            return true;
        }

        return false;
    }

    /**
     * Same extension rule as isImageFile, checked against the audio_types array.
     */
    public static boolean isAudioFile(Context context, String path) {
        String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
        List<String> extensions = new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.audio_types)));
        if (extensions.contains(extension)) {
            return true;
        }

        return false;
    }

    /**
     * Plain substring test, so it also matches ".mp4" before a query, e.g. "/v.mp4?t=3", which the
     * extension-based video check misses; callers try it after the other checks.
     */
    public static boolean isMp4Url(String path) {
        if (path.contains(".mp4")) {
            return true;
        }
        return false;
    }

    /**
     * Same extension rule as isImageFile, checked against the video_types array; callers pass both
     * bare file names and whole URLs.
     */
    public static boolean isVideoFile(Context context, String path) {
        String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
        List<String> extensions = new ArrayList(Arrays.asList(context.getResources().getStringArray(R.array.video_types)));
        if (extensions.contains(extension)) {
            return true;
        }

        return false;
    }

    /**
     * Creates an empty, uniquely named JPEG in the shared Pictures folder: prefix "JPEG_", a
     * yyyyMMdd_HHmmss timestamp and "_", then a random part added by createTempFile, then ".jpg".
     * Any I/O failure is thrown to the caller.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    /**
     * Confirms removing the current tab's URL from the bookmarks. On REMOVE the stored icon file
     * is deleted, and only if that delete succeeds are the bookmark button and the current tab's
     * bookmarked flag reset; the database row is removed and the home list reloaded in every case.
     */
    private void showRemoveBookmarkDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogThemeb);
        View v = getActivity().getLayoutInflater().inflate(R.layout.exit_dialogb, null);
        dialog.setContentView(v);
        TextView tv_dialogText = (TextView) v.findViewById(R.id.tv_dialogText);
        TextView tvOk = (TextView) v.findViewById(R.id.tvOk);
        tvOk.setText("REMOVE");
        tvOk.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        tvOk.setTextColor(getResources().getColor(R.color.deep_grey_dark));
        tv_dialogText.setText("Remove from bookmarks?");
        tv_dialogText.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));

        // Night mode recolours the dialog background and all three texts; the cancel text is set
        // here and its typeface below, so both apply.
        if (SettingsHelper.isNightMode(getActivity())) {
            v.findViewById(R.id.LLMain).setBackgroundResource(R.drawable.night_edit_text_bg);
            tvOk.setTextColor(getResources().getColor(R.color.night_text));
            tv_dialogText.setTextColor(getResources().getColor(R.color.night_text));
            TextView tvCancel = (TextView) v.findViewById(R.id.tvCancel);
            tvCancel.setTextColor(getResources().getColor(R.color.night_text));
        }

        TextView tvCancel = (TextView) v.findViewById(R.id.tvCancel);
        tvCancel.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        v.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The URL comes from the current tab's WebView, so removal always targets the page
                // on screen.
                BrowserWebView browserWebView = (BrowserWebView) webContainer.findViewById(MainActivity.instance.currentTabId);
                String pageUrl = browserWebView.getUrl();
                // The icon path is read before removeBookmark, while the row that holds it still
                // exists.
                String imagePath = bookmarkDb.getBookmarkImagePath(pageUrl);
                File bookmarkImage = new File(imagePath);
                if (bookmarkImage.exists()) {
                    if (bookmarkImage.delete()) {
                        MainActivity.instance.bookmarkButton.setBackground(null);
                        if (SettingsHelper.isNightMode(WebViewFragment.this.getActivity())) {
                            MainActivity.instance.bookmarkButton.setImageResource(R.drawable.night_bookmark_unpress);
                        } else {
                            MainActivity.instance.bookmarkButton.setImageResource(R.drawable.bookmark_unpress);
                        }
                        // Only the TabItem whose id equals currentTabId is changed; other tabs
                        // showing the same URL keep their flag.
                        for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                            TabItem tab = MainActivity.instance.tabs.get(i);
                            if (tab.getTabId() == MainActivity.instance.currentTabId) {
                                tab.setBookmarked(false);
                            }

                        }
                    }
                }
                // Runs whether or not the icon file existed or could be deleted.
                bookmarkDb.removeBookmark(pageUrl);
                // Refresh the bookmark list
                HomeFragment.instance.loadBookmarks();
            }
        });
        dialog.show();
    }

    /**
     * Convert Picture to Bitmap
     */
    public Bitmap pictureToBitmap(PictureDrawable pictureDrawable) {
        // The bitmap is as wide as the screen with a 1:1.3 aspect: a 1080 px wide screen gives
        // 1080 x 830 (1080 / 1.3 = 830.77, truncated by the cast).
        int width = getResources().getDisplayMetrics().widthPixels;
        double height = width / 1.3;
        // RGB_565 uses 2 bytes per pixel, so the 1080 x 830 case takes 1 792 800 bytes; picture
        // content below the bitmap height is clipped.
        Bitmap bitmap = Bitmap.createBitmap(width, (int) height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    /**
     * Clean image URL from Google
     */
    public String cleanImageUrl(String url) {
        String url2 = "";
        try {
            url2 = URLDecoder.decode(url, "UTF-8");
            // split always returns at least one element here, and the loop leaves after its first
            // pass, so url2 becomes pairs[0].
            String[] pairs = url2.split("&");
            for (String pair : pairs) {
                url2 = pair;
                break;
            }
            url2 = url2.replace("/imgres?imgurl=", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure returns the text "Not Decode", which has no image extension, so
            // onJsAlert drops it.
            url2 = "Not Decode";
        }
        return url2;
    }

    /**
     * Returns the mediaItems whose id equals currentTabId, in list order; this is the same filter
     * the photo counter in onJsAlert uses.
     */
    public ArrayList<TabSnapshot> getTabLinks() {
        ArrayList<TabSnapshot> requiredLinks = new ArrayList<>();
        for (int i = 0; i < MainActivity.instance.mediaItems.size(); i++) {
            if (MainActivity.instance.mediaItems.get(i).id == MainActivity.instance.currentTabId) {
                requiredLinks.add(MainActivity.instance.mediaItems.get(i));
            }

        }
        return requiredLinks;
    }

    /**
     * Keeps progressValue equal to what the bar shows, so onProgressChanged can continue the fill
     * from it.
     */
    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        this.progressValue = progress;
    }

    /**
     * Waits one second, then runs a script in the page that reports back through alert(), which
     * the chrome client's onJsAlert intercepts instead of showing. The script is chosen by a
     * substring of the page URL.
     */
    public void injectPageScript(final WebView webView) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getUrl is read when the delayed task runs, so a navigation during that second
                // changes which script is chosen. Google pages send every href as JSON and hook
                // every anchor to alert "Clicked".
                if (webView.getUrl().contains("google")) {
                    webView.loadUrl("javascript:var srcNodeList = document.querySelectorAll('[href]');\n" +
                            "var arr = [];for (var i = 0; i < srcNodeList.length; i++) {\n" +
                            "  var item = srcNodeList[i];\n" +
                            "           subitem = {};" +
                            "           subitem ['href'] = item.getAttribute('href');" +
                            "           arr.push(subitem);" +
                            "}jsonString = JSON.stringify(arr);alert(jsonString);var " +
                            "z = document.getElementsByTagName('a');" +
                            "for(var i = 0; i < z.length; i++){" +
                            "var c = z[i].addEventListener('click', function(){alert('Clicked')}, false);" +
                            "}");
                } else if (webView.getUrl().contains("facebook")) {
                    // Facebook pages: each element of the first class list gets its index as id,
                    // and a click alerts the data-store attribute of the element at the same index
                    // in the second class list.
                    webView.loadUrl("javascript:var vclick = document.getElementsByClassName('_1o0y');var vtag = document.getElementsByClassName('_53mw');var varr = [];for(var i = 0; i < vclick.length; i++){var vurl = vtag[i].getAttribute('data-store');varr.push(vurl);vclick[i].id = i;vclick[i].addEventListener('click', function(){ var b=this.id; alert(varr[b]); }, false);}");
                } else {
                    // Every other page sends src and href values together; href values are stored
                    // under the "src" key too, so onJsAlert reads both with optString("src").
                    // Anchors are hooked to alert "Clicked".
                    webView.loadUrl("javascript:var srcNodeList = document.querySelectorAll('[src]');var arr = [];for (var i = 0; i < srcNodeList.length; i++) {  var item = srcNodeList[i];           subitem = {};           subitem ['src'] = item.getAttribute('src');           arr.push(subitem);}var hrefNodeList = document.querySelectorAll('[href]');for (var h = 0; h < hrefNodeList.length; h++) {   var itemh = hrefNodeList[h];   subitem = {};   subitem ['src'] = itemh.getAttribute('href');   arr.push(subitem);}jsonString = JSON.stringify(arr);alert(jsonString);var z = document.getElementsByTagName('a');for(var i = 0; i < z.length; i++){   z[i].addEventListener('click', function(){alert('Clicked');}, false);}");
                }

            }
        }, 1000);
    }

    /**
     * Recolours the fragment's own views and injects a style into every open tab, then rebuilds
     * the progress bar. The night style inverts html and inverts img and video again with a 180°
     * hue turn, so media ends up close to its real colours, and forces a black body; the day style
     * injects zero inversion and a white body.
     */
    public void applyNightMode(Boolean nightMode) {
        if (nightMode) {
            rootView.findViewById(R.id.nonVideoLayout).setBackgroundColor(getResources().getColor(R.color.night_bg));
            rootView.findViewById(R.id.BTNRefresh).setBackgroundResource(R.drawable.night_refresh);
            rootView.findViewById(R.id.BTNCancle).setBackgroundResource(R.drawable.night_cance_searchl);
            rootView.findViewById(R.id.TVSearch).setBackgroundColor(getResources().getColor(R.color.night_bg));
            webContainer.setBackgroundColor(getResources().getColor(R.color.night_bg));
            // Each WebView is found in the container by its TabItem id; after the style is
            // injected the tab's cache is cleared.
            for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                BrowserWebView iWebView = (BrowserWebView) webContainer.findViewById(MainActivity.instance.tabs.get(i).getTabId());
                iWebView.loadUrl("javascript:!function(d){d.head.appendChild(d.createElement(\"style\")).innerText" +
                        "=\"html,img,video{-webkit-filter:invert(1)hue-rotate(180deg);filter:invert(1)" +
                        "hue-rotate(180deg)}body{background:#000000}\"}(document);" +
                        "document.getElementsByTagName('body')[0].setAttribute('style', 'background-color: black;');");
                iWebView.clearCache(true);
            }
        } else {
            rootView.findViewById(R.id.nonVideoLayout).setBackgroundColor(getResources().getColor(R.color.colorAccent));
            rootView.findViewById(R.id.BTNRefresh).setBackgroundResource(R.drawable.refresh);
            rootView.findViewById(R.id.BTNCancle).setBackgroundResource(R.drawable.cance_searchl);
            rootView.findViewById(R.id.TVSearch).setBackgroundResource(R.drawable.edit_text_bg);
            webContainer.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                // In day mode a failure for one tab is swallowed so the remaining tabs still get
                // the style.
                try {
                    BrowserWebView iWebView = (BrowserWebView) webContainer.findViewById(MainActivity.instance.tabs.get(i).getTabId());
                    iWebView.loadUrl("javascript:!function(d){d.head.appendChild(d.createElement(\"style\")).innerText=\"" +
                            "html,img,video{-webkit-filter:invert(0)hue-rotate(0deg);" +
                            "filter:invert(0)hue-rotate(0deg)}body{background:#FFFFFF}\"}(document);" +
                            "document.getElementsByTagName('body')[0].setAttribute('style', 'background-color: white;');");
                    iWebView.clearCache(true);
                } catch (Exception e) {

                }
            }
        }
        // The old bar is discarded and a new ShimmerProgressBar, 4 dp tall and bottom-aligned like
        // the one from onCreateView, takes the progressBar field; code holding the old bar must
        // read the field again.
        progressContainer.removeAllViews();
        progressBar = new ShimmerProgressBar(getActivity());
        RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(4));
        lpView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        progressContainer.addView(progressBar, lpView);
    }

    /**
     * Compares url only and ignores the tab id, so an image already recorded for one tab is not
     * added again for another.
     */
    public boolean containsLink(ArrayList<TabSnapshot> list, String url) {
        for (TabSnapshot object : list) {
            if (object.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A match needs both the same video URL and the same tab id, so one video seen on two tabs is
     * stored twice.
     */
    public boolean containsVideo(ArrayList<SessionItem> list, String url, int index) {
        for (SessionItem object : list) {
            if (object.getVideoUrl().equals(url) && object.getTabId() == index) {
                Log.d("zxczxc" + object.getVideoUrl(), url);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a tab: bumps lastTabId and uses it as both the WebView's view id and the TabItem id,
     * configures the WebView, attaches the clients, adds it on top of the container and inserts
     * the TabItem at the front of MainActivity.tabs as the current tab. The new view loads
     * nothing; callers load a URL afterwards.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void openNewTab() {
        MainActivity.instance.lastTabId++;

        // The favicon view shows the globe until onReceivedIcon delivers a real icon.
        pageIcon = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.browser_globe);
        if (pageIcon != null) {
            ImageView favicon = (ImageView) rootView.findViewById(R.id.ivWebIcon);
            favicon.setImageBitmap(pageIcon);
        }

        final BrowserWebView webView = new BrowserWebView(getActivity());
        // Network images stay off for this view until BrowserWebViewClient.onPageFinished switches
        // them back on.
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // The view id is the tab id; every findViewById(currentTabId) in this class relies on it.
        webView.setId(MainActivity.instance.lastTabId);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setLightTouchEnabled(true);
        // Night mode paints the WebView itself black before any page style is injected.
        if (SettingsHelper.isNightMode(getActivity())) {
            webView.setBackgroundColor(Color.parseColor("#000000"));
        }
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new BrowserWebViewClient());

        // Returning false leaves every touch to the WebView; the listener only adds a script
        // injection to the first touch after the timer raised the flag.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (checkPending) {
                    injectPageScript(webView);
                    checkPending = false;
                }

                return false;
            }
        });

        // Built per tab with this tab's WebView and the shared layout views, so the overrides
        // below can refer to the outer webView as well as their view argument.
        BrowserChromeClient webChromeClient = new BrowserChromeClient(nonVideoView, topBar, MainActivity.instance.bottomBar, MainActivity.instance.videoLayout, loadingView, webView) {
            // Handles a page opening a new window: hides the opener, takes the link target from
            // the opener's last hit test, opens a fresh tab that becomes current, marks it off the
            // home page with that URL and loads it 200 ms later. super is still called and its
            // value returned.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                view.setVisibility(View.GONE);
                final String url = view.getHitTestResult().getExtra();
                openNewTab();
                // findViewById on rootView reaches the new WebView because the container is inside
                // rootView and openNewTab has already moved currentTabId to it.
                final BrowserWebView targetWebView = (BrowserWebView) rootView.findViewById(MainActivity.instance.currentTabId);
                webContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                targetWebView.setVisibility(View.VISIBLE);
                targetWebView.startAnimation(zoomInAnimation);
                // Only the new tab's TabItem is updated, so the tab list shows its URL before the
                // page starts loading.
                for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                    TabItem tab = MainActivity.instance.tabs.get(i);
                    if (MainActivity.instance.currentTabId == tab.getTabId()) {
                        tab.setOnHomePage(false);
                        tab.setUrl(url);

                    }

                }
                // The load is posted 200 ms after the zoom-in animation starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        targetWebView.loadUrl(url);
                    }
                }, 200);
                return super.onCreateWindow(view, dialog, userGesture, resultMsg);
            }

            // Receives the page scripts' reports. Google pages: each href is cleaned and kept in
            // mediaItems if it has an image extension and contains "http". Other pages: each src
            // value goes to detectedVideos when it has a video extension, otherwise to mediaItems
            // when it has an image extension and contains "http". Parse errors are printed and the
            // counting below still runs. The alert is always confirmed and true returned, so no
            // dialog appears.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.e("msg", message);
                try {
                    if (url.contains("google")) {
                        JSONArray jsonArray = new JSONArray(message);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            String imageUrl = jsonObject.optString("href");
                            String cleanUrl = cleanImageUrl(imageUrl);
                            if (WebViewFragment.isImageFile(getActivity(), cleanUrl) && cleanUrl.contains("http")) {
                                // cleanImageUrl runs a second time for the duplicate check; for a
                                // URL with no "&" and no prefix it only percent-decodes it again.
                                if (!containsLink(MainActivity.instance.mediaItems, cleanImageUrl(cleanUrl))) {
                                    TabSnapshot imageItem = new TabSnapshot(
                                            cleanUrl,
                                            webView.getId()
                                    );
                                    MainActivity.instance.mediaItems.add(imageItem);
                                }
                            }
                        }
                    } else {
                        JSONArray jsonArray = new JSONArray(message);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            String imageUrl = jsonObject.optString("src");
                            if (WebViewFragment.isVideoFile(getActivity(), imageUrl)) {
                                // view.getId() is this tab's id, so duplicates are judged per tab.
                                if (!containsVideo(detectedVideos, imageUrl, view.getId())) {
                                    SessionItem newVideo = new SessionItem();
                                    newVideo.setVideoUrl(imageUrl);
                                    newVideo.setTabId(view.getId());
                                    newVideo.setUrl(view.getUrl());
                                    newVideo.setSelected(false);
                                    detectedVideos.add(newVideo);
                                }
                                // The download button is shown for every video value, even one
                                // already recorded.
                                downloadFab.setVisibility(View.VISIBLE);

                            } else {
                                if (WebViewFragment.isImageFile(MainActivity.instance, imageUrl) && imageUrl.contains("http")) {
                                    if (!containsLink(MainActivity.instance.mediaItems, imageUrl)) {
                                        TabSnapshot imageItem = new TabSnapshot(
                                                imageUrl,
                                                webView.getId()
                                        );
                                        MainActivity.instance.mediaItems.add(imageItem);
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The photo counter counts all mediaItems of the current tab, whichever tab sent
                // this alert.
                int imgCounter = 0;
                for (int i = 0; i < MainActivity.instance.mediaItems.size(); i++) {
                    if (MainActivity.instance.mediaItems.get(i).id == MainActivity.instance.currentTabId) {
                        imgCounter++;
                    }
                }
                MainActivity.instance.photosCounter.setText(imgCounter + "");

                // The video counter counts only the current tab's videos recorded with the same
                // page URL as this view; if none match, the download button is hidden.
                int videoCounter = 0;
                for (int i = 0; i < instance.detectedVideos.size(); i++) {
                    if (instance.detectedVideos.get(i).getTabId() == MainActivity.instance.currentTabId && instance.detectedVideos.get(i).getUrl().equals(view.getUrl())) {
                        videoCounter++;
                    }
                }
                MainActivity.instance.videosCounter.setText(videoCounter + "");
                if (videoCounter == 0) {
                    downloadFab.setVisibility(View.GONE);
                    MainActivity.instance.videosCounter.setText("0");
                }
                MainActivity.instance.videosCounter.setText(videoCounter + "");

                // "Clicked" is not JSON, so parsing above has already failed into the catch. Every
                // media entry of this tab is dropped and the script is injected again a second
                // later, so the next page's media replace the old ones.
                if (message.equals("Clicked")) {
                    for (int i = 0; i < MainActivity.instance.mediaItems.size(); i++) {
                        if (MainActivity.instance.mediaItems.get(i).id == view.getId()) {
                            MainActivity.instance.mediaItems.remove(i);
                            // Stay on this index, the next item has moved into it
                            i--;
                        }
                    }
                    injectPageScript(view);
                }
                // confirm() lets the page's alert call return; returning true tells the WebView
                // the alert was handled here.
                result.confirm();
                return true;
            }

            // Called many times while any tab loads. Every call refreshes all tab thumbnails and,
            // in night mode, injects the inverting style again. Only the current tab moves the
            // bar: its first report below 100 jumps it to 79, and a report of 100 after that fills
            // it to 100, sets pageFullyLoaded, clears both flags and shows the view. A tab whose
            // first report is already 100 is only made visible.
            public void onProgressChanged(WebView view, int progress) {
                refreshTabThumbnails();
                if (SettingsHelper.isNightMode(MainActivity.instance)) {
                    view.loadUrl("javascript:!function(d){d.head.appendChild(d.createElement(\"style\")).innerText" +
                            "=\"html,img,video{-webkit-filter:invert(1)hue-rotate(180deg);filter:invert(1)" +
                            "hue-rotate(180deg)}body{background:#000}\"}(document);" +
                            "document.getElementsByTagName('body')[0].setAttribute('style', 'background-color: black;');");
                }
                if (view.getId() == MainActivity.instance.currentTabId) {
                    if (!loadingStarted) {
                        if (progress != 100) {
                            // The loop stops at 79, leaving progressValue at 79 for the final
                            // fill.
                            for (int i = 0; i < 80; i++) {
                                updateProgress(i);
                            }

                            loadingStarted = true;
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (progressBar.getProgress() / 100 > 80 && progress != 100 && progress > 80) {
                            if (!reached80Percent) {
                                updateProgress(progress);
                                reached80Percent = true;
                            }
                        } else {
                            if (progress == 100) {
                                pageFullyLoaded = true;
                                // From 79 this calls updateProgress 22 times, ending at 100.
                                for (int i = progressValue; i < 101; i++) {
                                    updateProgress(i);
                                }
                                loadingStarted = false;
                                reached80Percent = false;
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                }
            }

            // A new non-null icon is shown only when it belongs to the current tab, but is stored
            // on the matching TabItem whichever tab sent it. A null icon, or the same bitmap
            // object as pageIcon, shows the globe instead. The superclass is passed pageIcon
            // rather than the icon argument.
            public void onReceivedIcon(WebView view, Bitmap icon) {
                if (icon != null) {
                    if (icon != pageIcon) {
                        if (view.getId() == MainActivity.instance.currentTabId) {
                            pageIcon = icon;

                            faviconView.setImageBitmap(pageIcon);
                        }
                        for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                            TabItem tab = MainActivity.instance.tabs.get(i);
                            if (tab.getTabId() == view.getId()) {
                                tab.setFavicon(icon);

                            }

                        }
                    } else {
                        faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe));
                    }
                } else {
                    faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe));
                }
                super.onReceivedIcon(view, pageIcon);
            }

            public void onReceivedTitle(WebView view, String title) {
                // onPageStarted may have hidden the view, and an error page has to be shown again.
                if (title.equals("Webpage not available")) {
                    view.setVisibility(View.VISIBLE);
                }
                // Only the current tab's title reaches pageTitle and the search text; background
                // tabs keep theirs only in history.
                if (MainActivity.instance.currentTabId == view.getId()) {

                    WebViewFragment.this.pageTitle = title;
                    searchText.setText(pageTitle);
                }
                //Update history database

                if (!SettingsHelper.isIncognitoEnabled(getActivity())) {
                    // History is written for every tab and every title change unless incognito is
                    // on.
                    bookmarkDb.addHistory(title, view.getUrl());
                }
                super.onReceivedTitle(view, title);
            }

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Answers a page's file input with a chooser: an image content picker plus, when a
                // camera app exists and a temp file could be made, a capture intent writing into
                // that file. The answer arrives in onActivityResult under request code 1.
                if (WebViewFragment.this.filePathCallback != null) {
                    WebViewFragment.this.filePathCallback.onReceiveValue(null);
                }
                // From here the fragment owns the callback; returning true below tells the WebView
                // not to answer it itself.
                WebViewFragment.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("Error ImageFile", "Unable to create Image File", ex);
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // A "file:" URI string is stored so onActivityResult can return it when
                        // the camera gives back no data intent.
                        cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        // A missing temp file drops the camera choice entirely, leaving only the
                        // picker.
                        takePictureIntent = null;
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");
                Intent[] intentArray;
                // The camera intent is offered as an extra initial choice beside the picker; with
                // none the array is empty.
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Request code 1 is what onActivityResult checks for both callback paths.
                startActivityForResult(chooserIntent, 1);
                return true;
            }
        };

        webChromeClient.setFullscreenListener(new BrowserChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullScreen) {
                // Entering fullscreen sets the fullscreen and keep-screen-on window flags, dims
                // the system bars on API 14 and above, and hides the top bar; leaving clears both
                // flags and restores them.
                if (fullScreen) {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                    topBar.setVisibility(View.GONE);
                } else {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    topBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);
        // The later call replaces the WebViewClient set above; both are fresh BrowserWebViewClient
        // objects.
        webView.setWebViewClient(new BrowserWebViewClient());
        // Add the view to the container
        webContainer.addView(webView);

        //Enable context menu for this tab's WebView
        registerForContextMenu(webView);

        // The new TabItem starts on the home page with an empty URL, not bookmarked and with the
        // shared home thumbnail.
        TabItem cTab = new TabItem();
        cTab.setTabId(MainActivity.instance.lastTabId);
        cTab.setUrl("");
        cTab.setBookmarked(false);
        cTab.setOnHomePage(true);
        cTab.setScreenshot(MainActivity.instance.thumbnail);
        // Inserted at index 0, so the newest tab is first in the list.
        MainActivity.instance.tabs.add(0, cTab);
        // The new tab becomes current before the thumbnails are refreshed and the theme is
        // applied.
        MainActivity.instance.currentTabId = MainActivity.instance.lastTabId;
        MainActivity.instance.tabsCounter.setText(String.valueOf(MainActivity.instance.tabs.size()));
        refreshTabThumbnails();
        MainActivity.instance.applyTheme(MainActivity.instance.nightMode);
    }

    /**
     * Returns 0 when the URL's file name matches a task from getDownloads(true), 1 when it matches
     * one from getDownloads(false), and 2 when neither does; callers open the media action dialog
     * only for 2.
     */
    public int getDownloadStatus(String URL) {
        BookmarkDatabase database = BookmarkDatabase.getInstance(getActivity());
        ArrayList<DownloadTask> list = database.getDownloads(true);

        boolean isAvailable = false;
        for (int i = 0; i < list.size(); i++) {
            DownloadTask task = list.get(i);
            File item = new File(URL);
            String itemName = item.getName().replace("%20", " ");
            if (task.getFilePath().equals(itemName)) {
                isAvailable = true;
                break;
            }
        }

        if (isAvailable) {
            return 0;
        } else {
            // The second list is read only when the first has no match, so a name in both lists
            // gives 0.
            ArrayList<DownloadTask> list2 = database.getDownloads(false);
            boolean isProcessing = false;
            for (int i = 0; i < list2.size(); i++) {
                DownloadTask task = list2.get(i);
                File item = new File(URL);
                String itemName = item.getName().replace("%20", " ");
                if (task.getFilePath().equals(itemName)) {
                    isProcessing = true;
                    break;
                }
            }
            if (isProcessing) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Goes back in the current tab's history; at its first page the home tab is shown instead.
     */
    public void handleBack() {
        BrowserWebView webview = (BrowserWebView) webContainer.findViewById(MainActivity.instance.currentTabId);

        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            MainActivity.instance.showHomeTab();
        }
    }

    /**
     * Home-page tabs get the shared thumbnail; every other tab is captured from its WebView and
     * drawn through pictureToBitmap. A failed conversion keeps the tab's previous screenshot.
     * Callers invoke this on every progress report, so it runs often during loads.
     */
    public void refreshTabThumbnails() {
        for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
            final TabItem tab = MainActivity.instance.tabs.get(i);
            if (tab.getOnHomePage()) {
                tab.setScreenshot(MainActivity.instance.thumbnail);
            } else {
                // Each tab's WebView is found in the container by its TabItem id.
                WebView webview = (WebView) webContainer.findViewById(tab.getTabId());
                Picture iPicture = webview.capturePicture();

                if (iPicture != null) {
                    try {

                        tab.setScreenshot(pictureToBitmap(new PictureDrawable(iPicture)));

                    } catch (Exception e) {
                    }

                }

            }
        }

    }

    /**
     * Adds the current page as a bookmark, or asks to remove it if the current TabItem is already
     * marked bookmarked. Nothing happens until a title has arrived.
     */
    public void toggleBookmark() {
        boolean bookMarksaved = false;
        BrowserWebView browserWebView = (BrowserWebView) webContainer.findViewById(MainActivity.instance.currentTabId);

        if (this.pageTitle != null) {
            Boolean isBookmarked = null;

            // The bookmarked flag is read from the TabItem whose id equals currentTabId.
            for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                TabItem tab = MainActivity.instance.tabs.get(i);
                if (tab.getTabId() == MainActivity.instance.currentTabId) {
                    isBookmarked = tab.getBookmarked();
                }
            }

            if (!isBookmarked) {
                String pageTitle = this.pageTitle;

                final String pageUrl = browserWebView.getUrl();
                // With no favicon yet, the globe image is saved as the bookmark icon.
                if (pageIcon == null) {
                    pageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe);
                }
                //Save the file to internal storage
                File outputFile;
                File outputDirectory = new File(MainActivity.instance.getFilesDir() + "/bookmarks");
                if (!outputDirectory.exists()) {
                    outputDirectory.mkdir();
                }

                // The icon is named after the title's first word: "Example Domain Page" is saved
                // as "Example.png" under files/bookmarks.
                String orgPageTitle = pageTitle;
                if (pageTitle.contains(" ")) {
                    orgPageTitle = pageTitle.substring(0, pageTitle.indexOf(" "));
                }
                outputFile = new File(outputDirectory, orgPageTitle + ".png");
                try {
                    pageIcon.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(outputFile));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // A non-zero result marks success; the same value is the default colour for the
                // item and for the palette lookup below.
                int result = bookmarkDb.addBookmark(pageTitle, pageUrl, outputFile.getAbsolutePath(), 0);
                if (result != 0) {
                    bookMarksaved = true;
                }

                // The item is added to the home list even if the database insert failed;
                // loadBookmarks runs only on success.
                BookmarkItem bookmarkItem = new BookmarkItem();
                bookmarkItem.setColor(result);
                bookmarkItem.setIconPath(outputFile.getAbsolutePath());
                bookmarkItem.setName(pageTitle);
                bookmarkItem.setUrl(pageUrl);
                bookmarkItem.setSelected(false);
                HomeFragment.instance.bookmarks.add(bookmarkItem);

                // On success the button shows the pressed image and the current TabItem is marked
                // bookmarked.
                if (bookMarksaved) {
                    //Update the bookmark UI elements
                    HomeFragment.instance.loadBookmarks();
                    MainActivity.instance.bookmarkButton.setBackground(null);
                    if (SettingsHelper.isNightMode(getActivity())) {
                        MainActivity.instance.bookmarkButton.setImageResource(R.drawable.night_bookmark_pressed);
                    } else {
                        MainActivity.instance.bookmarkButton.setImageResource(R.drawable.bookmark_pressed);
                    }
                    for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                        TabItem tab = MainActivity.instance.tabs.get(i);
                        if (tab.getTabId() == MainActivity.instance.currentTabId) {
                            tab.setBookmarked(true);
                        }

                    }
                    //Extract colour from favicon
                    final int id = result;
                    // Palette runs asynchronously; when it finishes, the vibrant colour, or the
                    // addBookmark result if the icon has none, is stored for this URL, and errors
                    // are ignored.
                    android.support.v7.graphics.Palette.from(pageIcon).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(android.support.v7.graphics.Palette palette) {
                            try {
                                int color = palette.getVibrantColor(id);
                                bookmarkDb.setBookmarkColor(pageUrl, color);

                            } catch (Exception e) {

                            }

                        }
                    });
                }
            } else {
                showRemoveBookmarkDialog();
            }
        }

    }

    /**
     * List adapter for the media action dialog: one text row per label, with row views reused
     * through a holder tag.
     */
    private class ChooserAdapter extends BaseAdapter {
        ArrayList<String> items;
        LayoutInflater inflater;

        public ChooserAdapter(ArrayList<String> list) {
            this.items = list;
            inflater = LayoutInflater.from(MainActivity.instance);
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns null; the click listener uses only the row position.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View v, ViewGroup par) {
            ChooserViewHolder holder = null;
            View row = v;
            // A new row is inflated only when no recycled view is passed in; otherwise its holder
            // comes from the tag.
            if (row == null) {
                holder = new ChooserViewHolder();
                row = inflater.inflate(R.layout.list_item_layout, null);
                holder.labelView = (TextView) row.findViewById(R.id.textView1);
                row.setTag(holder);
            } else {
                holder = (ChooserViewHolder) row.getTag();
            }

            holder.labelView.setText(items.get(position));

            return row;
        }

        class ChooserViewHolder {
            TextView labelView;
        }
    }

    /**
     * Assumes showVideoDialog has already created videoDialog.
     */
    protected Dialog dismissVideoDialog() {
        videoDialog.dismiss();
        return videoDialog;
    }

    /**
     * Opens the video list for the current tab's present page, with download and play actions for
     * the one selected row; with no videos it shows only the empty message and an OK button.
     */
    public Dialog showVideoDialog() {
        dialogVideos.clear();
        WebView webview = (WebView) webContainer.findViewById(MainActivity.instance.currentTabId);
        for (int i = 0; i < detectedVideos.size(); i++) {
            SessionItem video = detectedVideos.get(i);
            // Only videos of the current tab recorded with the page URL now shown are copied,
            // matching the counter in onJsAlert.
            if ((video.getTabId()) == MainActivity.instance.currentTabId && video.getUrl().equals(webview.getUrl())) {
                SessionItem sItem = new SessionItem();
                sItem.setVideoUrl(video.getVideoUrl());
                sItem.setTabId(video.getTabId());
                sItem.setUrl(video.getUrl());
                sItem.setSelected(video.getSelected());
                dialogVideos.add(sItem);
            }
        }
        videoDialog = new Dialog(MainActivity.instance, R.style.CustomDialogThemeb);
        View customView = getActivity().getLayoutInflater().inflate(R.layout.video_detect_dialog, null);
        videoDialog.setContentView(customView);
        // The video counter is set to the dialog's count, correcting it if the page changed since
        // the last alert.
        MainActivity.instance.videosCounter.setText(dialogVideos.size() + "");
        if (SettingsHelper.isNightMode(MainActivity.instance)) {
            customView.findViewById(R.id.dialog_bg).setBackgroundResource(R.drawable.dialog_bg_with_header_deep_grey_night_mode);
            TextView tvCancel = (TextView) customView.findViewById(R.id.tvOk);
            tvCancel.setTextColor(getResources().getColor(R.color.night_text));
            tvCancel = (TextView) customView.findViewById(R.id.tvCancel);
            tvCancel.setTextColor(getResources().getColor(R.color.night_text));
            TextView tvCancelto = (TextView) customView.findViewById(R.id.TVNoVideo);
            tvCancelto.setTextColor(getResources().getColor(R.color.night_text));
            TextView tvokk = (TextView) customView.findViewById(R.id.tvokk);
            tvokk.setTextColor(getResources().getColor(R.color.night_text));
        }
        RelativeLayout rlDownload = (RelativeLayout) videoDialog.findViewById(R.id.rlDownload);
        RelativeLayout rlPlay = (RelativeLayout) videoDialog.findViewById(R.id.rlPlay);
        RecyclerView videoView = (RecyclerView) videoDialog.findViewById(R.id.RVVideoList);
        // An empty list hides the list, both actions and the download button, and shows the OK row
        // that closes the dialog.
        if (dialogVideos.size() == 0) {
            videoView.setVisibility(View.GONE);
            downloadFab.setVisibility(View.GONE);
            customView.findViewById(R.id.TVNoVideo).setVisibility(View.VISIBLE);
            rlDownload.setVisibility(View.GONE);
            rlPlay.setVisibility(View.GONE);
            customView.findViewById(R.id.rlok).setVisibility(View.VISIBLE);
        }
        // videoAdapter is replaced on every opening; row clicks notify through this field.
        videoAdapter = new VideoListAdapter(dialogVideos);
        videoView.setHasFixedSize(true);
        videoView.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        videoView.setItemAnimator(new DefaultItemAnimator());
        videoView.setAdapter(videoAdapter);

        // Acts on the first selected row only: status 2 opens the media action dialog with video
        // wording and closes this dialog, 1 and 0 show their toasts. With no selection a prompt is
        // shown.
        rlDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Boolean toast = true;
                for (int i = 0; i < dialogVideos.size(); i++) {
                    SessionItem video = dialogVideos.get(i);
                    if (!video.getSelected()) {

                    } else {
                        if (getDownloadStatus(video.getVideoUrl()) == 2) {

                            showMediaActionDialog(video.getVideoUrl(), 541);
                            dismissVideoDialog();
                            toast = false;
                            break;

                        } else if (getDownloadStatus(video.getVideoUrl()) == 1) {

                            Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                            toast = false;
                            break;

                        } else if (getDownloadStatus(video.getVideoUrl()) == 0) {

                            Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                            toast = false;
                            break;

                        }
                    }
                }
                if (toast) {
                    Toast.makeText(MainActivity.instance, "Please Select Video", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Plays the first selected row. If no video fragment exists yet, one replaces the content
        // of RLOtherFragment and is put on the back stack; otherwise the running fragment is told
        // to play the URL.
        rlPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Boolean toast = true;
                for (int i = 0; i < dialogVideos.size(); i++) {
                    SessionItem video = dialogVideos.get(i);
                    if (!video.getSelected()) {

                    } else {

                        if (!MainActivity.instance.videoFragmentCreated) {
                            Bundle b = new Bundle();
                            b.putString("url", video.getVideoUrl());
                            VideoFragment videoFragment = new VideoFragment();
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.RLOtherFragment, videoFragment);
                            ft.addToBackStack(null);
                            ft.commit();

                            // The arguments are set right after commit, which only schedules the
                            // transaction, so they are in place before the fragment is created.
                            videoFragment.setArguments(b);
                        } else {
                            VideoFragment.playVideo(video.getVideoUrl());
                        }


                        dismissVideoDialog();
                        toast = false;

                        break;
                    }
                }

                if (toast) {
                    Toast.makeText(MainActivity.instance, "Please Select Video", Toast.LENGTH_SHORT).show();

                }
            }
        });

        customView.findViewById(R.id.rlok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissVideoDialog();
            }
        });

        videoDialog.show();
        return videoDialog;
    }

    /**
     * Returns the chooser result to whichever callback is waiting for request code 1. On API 21
     * and above a result without data means the camera was used and its file URI is returned, a
     * data intent returns its data string, and a cancel returns null. The callback is always
     * cleared after use.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == 1 && filePathCallback != null) {
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (cameraImagePath != null) {
                            results = new Uri[]{Uri.parse(cameraImagePath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else
                super.onActivityResult(requestCode, resultCode, data);
        } else {

            // The single-URI path follows the same rule with cameraUri and data.getData(); errors
            // while reading the result are shown as a toast and the callback still receives a
            // value.
            if (Build.VERSION.SDK_INT <= 19) {
                if (requestCode == 1 && uploadCallback != null) {


                    if (requestCode == 1) {
                        if (uploadCallback == null) {
                            return;
                        }
                        Uri forReturning = null;
                        try {
                            if (resultCode == Activity.RESULT_OK && data == null) {
                                forReturning = cameraUri;
                            } else {
                                if (resultCode == Activity.RESULT_OK) {
                                    forReturning = data.getData();
                                }

                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "activity :" + e, Toast.LENGTH_LONG).show();
                        }

                        uploadCallback.onReceiveValue(forReturning);
                        uploadCallback = null;
                    }
                } else
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Handles the download button, the search text, refresh and stop. The current WebView is
     * looked up for every click, though only refresh and stop use it.
     */
    @Override
    public void onClick(View v) {
        BrowserWebView browserWebView = (BrowserWebView) webContainer.findViewById(MainActivity.instance.currentTabId);
        switch (v.getId()) {
            case R.id.FBDownloads:
                showVideoDialog();
                break;
            case R.id.TVSearch:
                MainActivity.instance.showSearchBar();
                break;
            // Refresh and stop swap which of the two buttons is visible; onPageStarted also shows
            // stop.
            case R.id.btnRefresh:
                browserWebView.reload();
                refreshButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                break;
            case R.id.btnStop:
                browserWebView.stopLoading();
                refreshButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds the long-press menu from the current tab's hit test. Item ids decide the action: 342,
     * 64 and 541 download into lockerVault/Downloads, 123 opens the link here, 456, 987 and 789
     * ask for a folder first, and 111 opens the link in a new tab.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final BrowserWebView webView = (BrowserWebView) webContainer.findViewById(MainActivity.instance.currentTabId);
        // The hit test is captured now, so every handler below uses the element pressed when the
        // menu was built.
        final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 342 || item.getItemId() == 64 || item.getItemId() == 541) {
                    final String destinationPath = MainActivity.instance.getFilesDir().getAbsolutePath() + "/lockerVault/Downloads";
                    File downloadsDir = new File(destinationPath);
                    if (!downloadsDir.exists()) {
                        downloadsDir.mkdir();
                        InitialActivity.instance.onFolderCreated(destinationPath);
                    }
                    new DownloadActivity.DownloadStartTask().execute(hitTestResult.getExtra(), destinationPath);
                } else if (item.getItemId() == 123) {
                    webView.loadUrl(hitTestResult.getExtra());
                } else if (item.getItemId() == 456 || item.getItemId() == 987 || item.getItemId() == 789) {
                    AppDialogs.showDestinationChooser(MainActivity.instance, null, false, new AppDialogs.FolderChooserListener() {
                        @Override
                        public void onFolderChosen(String destinationPath) {
                            new DownloadActivity.DownloadStartTask().execute(hitTestResult.getExtra(), destinationPath);
                        }

                        @Override
                        public void onFolderCreated(String destinationPath) {
                            InitialActivity.instance.onFolderCreated(destinationPath);
                            new DownloadActivity.DownloadStartTask().execute(hitTestResult.getExtra(), destinationPath);
                        }
                    }, null, false, false);
                } else if (item.getItemId() == 111) {
                    // Same steps as onCreateWindow: hide this tab, open a new current tab, mark it
                    // off the home page and load the link 200 ms later.
                    webView.setVisibility(View.GONE);
                    final String url = webView.getHitTestResult().getExtra();
                    openNewTab();
                    final BrowserWebView targetWebView = (BrowserWebView) rootView.findViewById(MainActivity.instance.currentTabId);
                    webContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    targetWebView.setVisibility(View.VISIBLE);
                    targetWebView.startAnimation(zoomInAnimation);
                    for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                        TabItem tab = MainActivity.instance.tabs.get(i);
                        if (MainActivity.instance.currentTabId == tab.getTabId()) {
                            tab.setOnHomePage(false);
                            tab.setUrl(url);

                        }

                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            targetWebView.loadUrl(url);
                        }
                    }, 200);
                }
                return true;
            }
        };

        // Image hits get a header and open/save entries; link hits get entries only when the file
        // name looks like an image, video or audio file.
        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // Menu options for an image.
            //set the header title to the image url
            String url = hitTestResult.getExtra();
            File imageFile = new File(url);
            String fileName = imageFile.getName();
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            // A name without an image extension is shown as the current time in milliseconds plus
            // ".jpg".
            if (!isImageFile(MainActivity.instance, fileName)) {
                fileName = System.currentTimeMillis() + ".jpg";
            }
            if (extension != null && extension.length() > 1) {
                menu.setHeaderTitle(fileName);
                menu.add(0, 123, 0, "Open Link").setOnMenuItemClickListener(handler);
                menu.add(0, 111, 0, "Open Link In New Tab").setOnMenuItemClickListener(handler);
                menu.add(0, 342, 1, "Save image").setOnMenuItemClickListener(handler);
                menu.add(0, 456, 2, "Save image to..").setOnMenuItemClickListener(handler);
            }
        } else if (hitTestResult.getType() == WebView.HitTestResult.ANCHOR_TYPE ||
                hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            // Menu options for a link to an image, video or audio file
            String url = hitTestResult.getExtra();
            File imageFile = new File(url);
            String fileName = imageFile.getName();
            // The extension is taken from the raw name before "%20" is replaced, for both the
            // check and the header.
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            if (extension != null && extension.length() > 1) {
                if (isImageFile(MainActivity.instance, fileName)) {

                    String headerTitle = fileName.replace("%20", " ");
                    // Names over 30 characters keep their first 30 plus ".." and the extension:
                    // "some_really_long_video_file_name_here.mp4" becomes
                    // "some_really_long_video_file_na..mp4".
                    if (headerTitle.length() > 30) {
                        headerTitle = headerTitle.substring(0, 30) + ".." + extension;
                    }

                    menu.setHeaderTitle(headerTitle);
                    menu.add(0, 123, 0, "Open Link").setOnMenuItemClickListener(handler);

                    menu.add(0, 111, 0, "Open Link In New Tab").setOnMenuItemClickListener(handler);
                    menu.add(0, 342, 1, "Save image").setOnMenuItemClickListener(handler);
                    menu.add(0, 456, 2, "Save image to..").setOnMenuItemClickListener(handler);
                } else if (isVideoFile(MainActivity.instance, fileName)) {

                    String headerTitle = fileName.replace("%20", " ");
                    if (headerTitle.length() > 30) {
                        headerTitle = headerTitle.substring(0, 30) + ".." + extension;
                    }

                    menu.setHeaderTitle(headerTitle);
                    menu.add(0, 123, 0, "Open Link").setOnMenuItemClickListener(handler);

                    menu.add(0, 111, 0, "Open Link In New Tab").setOnMenuItemClickListener(handler);
                    menu.add(0, 541, 1, "Save video").setOnMenuItemClickListener(handler);
                    menu.add(0, 789, 2, "Save video to..").setOnMenuItemClickListener(handler);
                } else if (isAudioFile(MainActivity.instance, fileName)) {

                    String headerTitle = fileName.replace("%20", " ");
                    if (headerTitle.length() > 30) {
                        headerTitle = headerTitle.substring(0, 30) + ".." + extension;
                    }

                    menu.setHeaderTitle(headerTitle);
                    menu.add(0, 123, 0, "Open Link").setOnMenuItemClickListener(handler);

                    menu.add(0, 111, 0, "Open Link In New Tab").setOnMenuItemClickListener(handler);
                    menu.add(0, 64, 1, "Save audio").setOnMenuItemClickListener(handler);
                    menu.add(0, 987, 2, "Save audio to..").setOnMenuItemClickListener(handler);
                }
            }
        }
    }


    /**
     * Builds the fragment's view, wires the shared widgets, opens the first tab and starts the
     * poll timer. The fragment view starts GONE. Errors while opening the first tab or applying
     * night mode are only printed, so the view is returned either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen-on flag is set on the whole activity window for as long as it stays there.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        // instance must be set before openNewTab, whose callbacks read it.
        this.instance = WebViewFragment.this;
        this.zoomInAnimation = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.zoom_in);
        refreshButton = (FrameLayout) rootView.findViewById(R.id.btnRefresh);
        stopButton = (FrameLayout) rootView.findViewById(R.id.btnStop);
        faviconView = (ImageView) rootView.findViewById(R.id.ivWebIcon);
        searchText = (TextView) rootView.findViewById(R.id.TVSearch);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.LLProgress);

        stopButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // Same bar setup as at the end of applyNightMode, which replaces this bar again right
        // after the first tab opens.
        progressBar = new ShimmerProgressBar(getActivity());
        RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(4));
        lpView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressContainer.addView(progressBar, lpView);
        bookmarkDb = BookmarkDatabase.getInstance(getActivity());
        webContainer = (RelativeLayout) rootView.findViewById(R.id.RLWebviewContainer);
        this.downloadFab = (FloatingActionButton) rootView.findViewById(R.id.FBDownloads);
        this.downloadFab.setOnClickListener(this);
        nonVideoView = rootView.findViewById(R.id.nonVideoLayout);
        loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);
        topBar = (LinearLayout) rootView.findViewById(R.id.LLTopBar);

        if (SettingsHelper.isNightMode(getActivity())) {
            webContainer.setBackgroundColor(getResources().getColor(R.color.night_bg));
        }
        rootView.setVisibility(View.GONE);
        rootView.findViewById(R.id.TVSearch).setOnClickListener(this);
        try {
            openNewTab();
            applyNightMode(MainActivity.instance.nightMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new Timer is made for every created view, and pollTask is scheduled on it.
        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(pollTask, 10000, 10000);
        return rootView;
    }

    /**
     * Unregisters the face-down listener, then, if a telephony manager is held, checks once a
     * second later: an active call or another app in the foreground finishes both activities; a
     * screen that is off also finishes them and starts ManageSpaceActivity with CLEAR_TOP. Any
     * error during the check is ignored.
     */
    @Override
    public void onStop() {
        try {
            if (MainActivity.instance.sensorManager != null) {
                MainActivity.instance.sensorManager.unregisterListener(MainActivity.instance.faceDownListener);
            }
        } catch (Exception e) {

        }
        if (MainActivity.instance.telephonyManager != null) {
            final Timer timer = new Timer();
            // A second later, closes the app when it has left the foreground
            TimerTask task = new TimerTask() {
                // Runs on the timer's background thread; the timer is cancelled after this single
                // run.
                public void run() {
                    try {
                        if (AppUtils.isCallActive(MainActivity.instance.telephonyManager) || !(AppUtils.getForegroundPackage(MainActivity.instance)).equals(MainActivity.instance.getPackageName())) {
                            if (InitialActivity.instance != null) {
                                InitialActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                        }
                        if (!AppUtils.isScreenOn(MainActivity.instance.powerManager)) {
                            if (InitialActivity.instance != null) {
                                InitialActivity.instance.finish();
                            }
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                            Intent hideIntent = new Intent(MainActivity.instance, ManageSpaceActivity.class);
                            hideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(hideIntent);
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

    /**
     * Holds one row of the video dialog: file name, length text, radio button and the clickable
     * row layout.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        RadioButton checkBox;
        TextView lengthText, fileNameText;
        LinearLayout rowLayout;
        Context context;

        VideoViewHolder(View v) {
            super(v);
            fileNameText = (TextView) v.findViewById(R.id.TVFileName);
            lengthText = (TextView) v.findViewById(R.id.TVLength);
            checkBox = (RadioButton) v.findViewById(R.id.CBCheckBox);
            rowLayout = (LinearLayout) v.findViewById(R.id.MainLL);
            context = v.getContext();
        }
    }

    /**
     * Adapter over dialogVideos; selection lives on the SessionItem objects, and the radio button
     * only mirrors it.
     */
    class VideoListAdapter extends RecyclerView.Adapter {
        private ArrayList<SessionItem> videos;

        VideoListAdapter(ArrayList<SessionItem> videoList) {
            videos = videoList;
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVideoRow(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            //Populate the view
            bindVideoRow((VideoViewHolder) holder, position);
        }

        public void bindVideoRow(final VideoViewHolder vh, final int position) {
            final SessionItem currVideo = videos.get(position);
            if (currVideo != null) {
                // The row title is the last path segment of the video URL.
                vh.fileNameText.setText(new File(currVideo.getVideoUrl()).getName());
                if (SettingsHelper.isNightMode(getActivity())) {
                    vh.fileNameText.setTextColor(getResources().getColor(R.color.night_text));
                }
                vh.checkBox.setChecked(currVideo.getSelected());
                // Tapping a checked row clears every selection; tapping an unchecked one selects
                // every row with the same video URL and clears the rest. The list is then redrawn
                // through the videoAdapter field.
                vh.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (vh.checkBox.isChecked()) {
                            for (int i = 0; i < videos.size(); i++) {
                                SessionItem item = videos.get(i);
                                item.setSelected(false);
                            }
                        } else {
                            for (int i = 0; i < videos.size(); i++) {
                                SessionItem item = videos.get(i);
                                if ((item.getVideoUrl()).equals(currVideo.getVideoUrl())) {
                                    item.setSelected(true);
                                } else {
                                    item.setSelected(false);
                                }
                            }
                        }
                        videoAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        public VideoViewHolder createVideoRow(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlayout_currvideolist, parent, false);
            return new VideoViewHolder(view);
        }

    }

    /**
     * Per-tab page callbacks: updates the shared UI on start and finish and takes over every
     * navigation.
     */
    private class BrowserWebViewClient extends WebViewClient {
        private boolean clearHistoryPending = false;

        @Override
        public void onLoadResource(WebView view, String url) {
            // The forward button state is refreshed on every resource load of any tab.
            MainActivity.instance.setRightButtonVisible(view.canGoForward());
            super.onLoadResource(view, url);
        }

        /**
         * After a page finishes: the URL goes into the search field, history is cleared once if
         * MainActivity.urlLoaded is set, thumbnails are refreshed, night style is injected, the
         * view is shown at 100% progress, image loading is turned back on and the media script is
         * injected.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            MainActivity.instance.searchEditText.setText(url);
            // urlLoaded is reset here, so the history is cleared only once.
            if (MainActivity.instance.urlLoaded) {
                view.clearHistory();
                MainActivity.instance.urlLoaded = false;
            }
            refreshTabThumbnails();

            if (SettingsHelper.isNightMode(MainActivity.instance)) {
                view.loadUrl("javascript:!function(d){d.head.appendChild(d.createElement(\"style\")).innerText" +
                        "=\"html,img,video{-webkit-filter:invert(1)hue-rotate(180deg);filter:invert(1)" +
                        "hue-rotate(180deg)}body{background:#000}\"}(document);" +
                        "document.getElementsByClassName('body')[0].setAttribute('style', 'background-color: black;');");
            }

            if (view.getProgress() == 100) {
                view.setVisibility(View.VISIBLE);
            }
            // Undoes the image blocking set in openNewTab; later pages of this tab load images
            // from the start.
            view.getSettings().setBlockNetworkImage(false);
            view.getSettings().setLoadsImagesAutomatically(true);

            if (clearHistoryPending) {
                final BrowserWebView webview = (BrowserWebView) webContainer.findViewById(MainActivity.instance.currentTabId);
                clearHistoryPending = false;
                webview.clearHistory();
            }

            // Each finished page triggers one injection a second later, which fills the media
            // lists through onJsAlert.
            injectPageScript(view);

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(final WebView webView, final String url, Bitmap favicon) {
            MainActivity.instance.photosCounter.setText("0");
            MainActivity.instance.videosCounter.setText("0");
            // instance is the fragment created last, not necessarily the outer one that owns this
            // client.
            instance.pageFullyLoaded = false;
            faviconView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.browser_globe));
            for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                TabItem tab = MainActivity.instance.tabs.get(i);
                if (tab.getTabId() == webView.getId()) {
                    tab.setUrl(url);
                    break;

                }
            }
            if (SettingsHelper.isNightMode(MainActivity.instance)) {
                webView.loadUrl("javascript:!function(d){d.head.appendChild(d.createElement(\"style\")).innerText" +
                        "=\"html,img,video{-webkit-filter:invert(1)hue-rotate(180deg);filter:invert(1)" +
                        "hue-rotate(180deg)}body{background:#000}\"}(document);" +
                        "document.getElementsByTagName('body')[0].setAttribute('style', 'background-color: black;');");
            }
            if (!url.equals(lastUrl)) {
                if (pendingNewWindow) {
                    pendingNewWindow = false;
                    webContainer.startAnimation(MainActivity.instance.newWindowAnimation);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.setVisibility(View.GONE);
                        }
                    }, 300);

                } else {
                    webContainer.startAnimation(MainActivity.instance.pageLoadAnimation);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (url.contains("www.")) {
                                webView.setVisibility(View.GONE);
                            }
                        }
                    }, 300);
                }
                lastUrl = url;

            }

            // Stop replaces refresh until the user presses stop.
            refreshButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            // The bookmarked state is looked up per URL and stored on the tab that started
            // loading; the button image is updated whichever tab that is.
            Boolean isBookmarked = bookmarkDb.isBookmarked(url);
            for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                TabItem tab = MainActivity.instance.tabs.get(i);
                if (tab.getTabId() == webView.getId()) {
                    tab.setBookmarked(isBookmarked);

                }

            }

            if (SettingsHelper.isNightMode(MainActivity.instance)) {
                if (isBookmarked) {
                    MainActivity.instance.bookmarkButton.setImageResource(R.drawable.night_bookmark_pressed);
                } else {
                    MainActivity.instance.bookmarkButton.setImageResource(R.drawable.night_bookmark_unpress);
                }
            } else {
                if (isBookmarked) {
                    MainActivity.instance.bookmarkButton.setImageResource(R.drawable.bookmark_pressed);
                } else {
                    MainActivity.instance.bookmarkButton.setImageResource(R.drawable.bookmark_unpress);
                }
            }

            // The progress container is shown again for each new load.
            progressContainer.setVisibility(View.VISIBLE);
            super.onPageStarted(webView, url, favicon);
        }

        /**
         * Takes over every navigation and always returns true, so the WebView never follows a link
         * on its own. tel: opens the dialer; other non-http schemes go to an external app; media
         * URLs open the action dialog or a status toast; everything else is loaded into the same
         * view with loadUrl.
         */
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            Boolean toast = false;
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (!url.startsWith("http")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing component and selector leaves the data URI and the browsable
                    // category to decide which app handles the intent.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (Exception e) {
                    // Only when no app can take the URI is it treated like a web URL: checked as
                    // video, audio, image and then ".mp4", and otherwise loaded in this view.
                    File iFile = new File(url);
                    if (isVideoFile(MainActivity.instance, iFile.getName())) {
                        if (getDownloadStatus(url) == 2) {
                            showMediaActionDialog(url, 541);
                            toast = false;
                        } else if (getDownloadStatus(url) == 1) {
                            Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                            toast = false;
                        } else if (getDownloadStatus(url) == 0) {
                            Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                            toast = false;
                        }

                    } else if (isAudioFile(MainActivity.instance, iFile.getName())) {
                        if (getDownloadStatus(url) == 2) {
                            showMediaActionDialog(url, 64);
                            toast = false;
                        } else if (getDownloadStatus(url) == 1) {
                            Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                            toast = false;
                        } else if (getDownloadStatus(url) == 0) {
                            Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                            toast = false;
                        }
                    } else if (isImageFile(MainActivity.instance, iFile.getName())) {
                        if (getDownloadStatus(url) == 2) {
                            showMediaActionDialog(url, 342);
                            toast = false;
                        } else if (getDownloadStatus(url) == 1) {
                            Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                            toast = false;
                        } else if (getDownloadStatus(url) == 0) {
                            Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                            toast = false;
                        }
                    } else if (isMp4Url(url)) {
                        if (getDownloadStatus(url) == 2) {
                            showMediaActionDialog(url, 541);
                            toast = false;
                        } else if (getDownloadStatus(url) == 1) {
                            Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                            toast = false;
                        } else if (getDownloadStatus(url) == 0) {
                            Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                            toast = false;
                        }
                    } else {

                        // toast means the URL is loaded here, not that a message is shown.
                        toast = true;
                    }
                    if (toast) {
                        MainActivity.instance.searchEditText.setText(url);
                        refreshTabThumbnails();
                        view.loadUrl(url);


                    }

                }

            } else {
                // For http(s) the file name decides first, so a link like ".../clip.mp4" never
                // loads as a page; status 2 opens the dialog, 1 and 0 show toasts.
                File iFile = new File(url);
                if (isVideoFile(MainActivity.instance, iFile.getName())) {
                    if (getDownloadStatus(url) == 2) {
                        showMediaActionDialog(url, 541);
                        toast = false;
                    } else if (getDownloadStatus(url) == 1) {
                        Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                        toast = false;
                    } else if (getDownloadStatus(url) == 0) {
                        Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                        toast = false;
                    }

                } else if (isAudioFile(MainActivity.instance, iFile.getName())) {
                    if (getDownloadStatus(url) == 2) {
                        showMediaActionDialog(url, 64);
                        toast = false;
                    } else if (getDownloadStatus(url) == 1) {
                        Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                        toast = false;
                    } else if (getDownloadStatus(url) == 0) {
                        Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                        toast = false;
                    }
                } else if (isImageFile(MainActivity.instance, iFile.getName())) {
                    if (getDownloadStatus(url) == 2) {
                        showMediaActionDialog(url, 342);
                        toast = false;
                    } else if (getDownloadStatus(url) == 1) {
                        Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                        toast = false;
                    } else if (getDownloadStatus(url) == 0) {
                        Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                        toast = false;
                    }
                } else if (isMp4Url(url)) {
                    if (getDownloadStatus(url) == 2) {
                        showMediaActionDialog(url, 541);
                        toast = false;
                    } else if (getDownloadStatus(url) == 1) {
                        Toast.makeText(getActivity(), "Download Complate", Toast.LENGTH_SHORT).show();
                        toast = false;
                    } else if (getDownloadStatus(url) == 0) {
                        Toast.makeText(getActivity(), "Download Running", Toast.LENGTH_SHORT).show();
                        toast = false;
                    }
                } else {

                    toast = true;
                }
                // Ordinary pages update the search field and thumbnails before loadUrl starts the
                // load.
                if (toast) {
                    MainActivity.instance.searchEditText.setText(url);
                    refreshTabThumbnails();
                    view.loadUrl(url);


                }

            }
            return true;
        }
    }

}
