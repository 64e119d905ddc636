/*
 * Shows a three-column grid of the image URLs found by WebViewFragment's current tab, and saves
 * the selected ones into the app's files directory under lockerVault/Downloads. The download menu
 * item copies the selection into imageUrls, opens a non-cancelable progress dialog, and starts
 * ImageDownloadTask on the thread pool. The task reports progress both to that dialog and to an
 * ongoing notification. It stops between files, or in the middle of one, when the static cancelled
 * flag is set by the dialog's Cancel button.
 */
package com.example.browser.Activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.browser.adapter.ImageGridAdapter;
import com.example.browser.adapter.SpacingItemDecoration;
import com.example.browser.fragment.WebViewFragment;
import com.example.browser.settings.SettingsHelper;
import com.swipebacklayout.SwipeBackLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import vault.goldclock.InitialActivity;
import vault.goldclock.R;

/**
 * Contains the list of Images from the WebView links detection
 */
public class ImageListActivity extends com.swipebacklayout.SwipeBackActivity implements ImageGridAdapter.OnItemClickListener, ImageGridAdapter.OnItemLongClickListener {

    /**
     * Bound directly to WebViewFragment.instance.getTabLinks(). Its selection is cleared after
     * each download run and in onDestroy.
     */
    private ImageGridAdapter imageAdapter;
    RecyclerView recyclerView;
    /**
     * Replaced by the selected URLs when a download starts. ImageDownloadTask loops over this
     * field, not over its own parameters.
     */
    ArrayList<String> imageUrls = new ArrayList<>();
    TextView loadingText;
    Notification notification;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    ProgressDialog progressDialog;
    /**
     * Set from the current millisecond time cast to int in onPreExecute, so each run posts and
     * later cancels its own notification.
     */
    int notificationId;
    /**
     * Public and static, so code outside this activity can also set it. It is reset to false when
     * a run starts and again when a run finishes.
     */
    public static boolean cancelled = false;

    /**
     * The hint shows only when the tab's link list is empty. It is called once from onCreate, so
     * it does not change while the screen is open.
     */
    private void updateLoadingText()   {

        if (WebViewFragment.instance.getTabLinks().size() > 0)  {
           loadingText.setVisibility(View.GONE);
        } else {
            loadingText.setText("No Images Detected. Scroll page to detect ");
            loadingText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_pictures);

        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        // The span covers the whole current title. setTitle runs only after the night-mode branch,
        // so any extra span added there is included.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#252525")), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_history);

        imageUrls.clear();

        loadingText = (TextView)findViewById(R.id.tvLoading);

        if (SettingsHelper.isNightMode(getApplicationContext())) {
            text.setSpan(new ForegroundColorSpan(Color.parseColor("#7793AE")), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.night_back);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_toolbar_bg)));

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= 21)
                window.setStatusBarColor(getResources().getColor(R.color.night_status_bar));

            loadingText.setTextColor(getResources().getColor(R.color.night_text));
            findViewById(R.id.FLMain).setBackgroundColor(Color.parseColor("#000000"));
        }

        getSupportActionBar().setTitle(text);

        // initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(5);
        recyclerView.addItemDecoration(spacingItemDecoration);

        // Requires WebViewFragment.instance to be non-null when this screen opens.
        imageAdapter = new ImageGridAdapter(this, WebViewFragment.instance.getTabLinks(), false);
        imageAdapter.selectItem(-1, 0);

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(imageAdapter);
        imageAdapter.setClickListener(ImageListActivity.this);
        imageAdapter.setLongClickListener(ImageListActivity.this);

        updateLoadingText();
    }


    /**
     * A non-static inner task, so it reads and writes the activity's fields (imageUrls,
     * notification, progress dialog) directly.
     */
    private class ImageDownloadTask extends AsyncTask {

        /**
         * Fixed in onPreExecute from imageUrls.size() and used as the denominator in the progress
         * text.
         */
        int total;

        /**
         * Returns null when every image was saved or skipped. Returns "Failed" if any image threw;
         * later successes do not reset that result.
         */
        protected String downloadImages(String... urls) {

            cancelled = false;
            String result = null;

            // The flag is checked before each image. Progress is published as a 1-based index
            // before the work starts, so "(3/5)" means the third file is in progress.
            for (int i = 0; i < imageUrls.size() && !cancelled; i++) {
                this.publishProgress(new Integer[]{i + 1});

                try {
                    String urlImage = imageUrls.get(i);

                    File resultFolder = new File(getFilesDir().getAbsolutePath() + "/lockerVault/Downloads/");
                    String destination = getFilesDir().getAbsolutePath() + "/lockerVault/Downloads/";

                    // The folder is created only on first need. InitialActivity is told its path
                    // on the UI thread, and only if that activity exists.
                    if (!resultFolder.exists()) {
                        resultFolder.mkdirs();
                        if (InitialActivity.instance != null) {
                            final String album = destination;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InitialActivity.instance.onFolderCreated(album);
                                }
                            });
                        }
                    }

                    // The target name is the URL's last path segment. For example,
                    // ".../img/cat.jpg" saves as ".../lockerVault/Downloads/cat.jpg".
                    destination += new File(urlImage).getName();
                    File file = new File (destination);

                    // An existing file with the same name is skipped, not overwritten, but it
                    // still counts in the progress numbers.
                    if (file.exists())  continue;

                    URL url = new URL(urlImage);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // Returning null reports success, but finishDownload shows no toast while
                    // cancelled is true.
                    if (cancelled)   return null;

                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    OutputStream output = new FileOutputStream(file);

                    // Copies in 1 KB chunks through an 8 KB buffered stream. A cancel in the
                    // middle of a file deletes the partial file and leaves the copy loop. The
                    // outer loop then stops because the flag is still set.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        if (!cancelled)
                            output.write(data, 0, count);
                        else {
                            try {
                                file.delete();
                            } catch (Exception ignore) {}
                            break;
                        }
                    }

                    // Runs after a normal end of stream and also after the cancel break.
                    output.flush();
                    output.close();
                    input.close();

                } catch (Exception e) {
                    // A failure on one image is logged and marks the result, then the loop moves
                    // on to the next image.
                    Log.e("Error: ", String.valueOf(e.getMessage()));
                    result = "Failed";
                }
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return downloadImages((String[]) urls);
        }

        /**
         * Runs on the UI thread. The toast appears only when the run was not cancelled. After that
         * the flag is reset, the notification removed, the dialog dismissed and the grid selection
         * cleared.
         */
        protected void finishDownload(String result) {
            try {
                if (!cancelled) Toast.makeText(getApplicationContext(), result == null ? "Photos saved" : "Download Failed", Toast.LENGTH_SHORT).show();
                cancelled = false;
                notificationManager.cancel(notificationId);
                progressDialog.dismiss();

                imageAdapter.clearSelection();

            } catch (Exception e)   {e.printStackTrace();}
        }

        protected void updateProgress(Integer... result) {
            // Each update has its own try block, so a dismissed dialog does not stop the
            // notification from updating.
            try {progressDialog.setMessage("Downloading Photos (" + result[0] + "/" + total + ")");} catch (Exception ignored) {}
            try {
                // The progress maximum is imageUrls.size(), which equals total as long as
                // imageUrls is not replaced during the run.
                notificationBuilder.setProgress(imageUrls.size(),
                        result[0], false);
                notificationBuilder.setContentText("Downloading Photos ("+ result[0] +  "/" + total +")");
                notificationManager.notify(notificationId, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDownload((String) result);
        }

        /**
         * Runs on the UI thread before doInBackground, so total and the notification exist before
         * the first progress update.
         */
        @Override
        protected void onPreExecute() {

            total = imageUrls.size();

            notificationId = (int) System.currentTimeMillis();
            notificationBuilder = new NotificationCompat.Builder(ImageListActivity.this);
            notificationBuilder.setTicker("Saving").setSmallIcon(R.drawable.image_download)
                    .setContentTitle("Browser")
                    .setContentText("Downloading Photos (0/" + total + ")")
                    .setOngoing(true).setAutoCancel(false);
            // This first notification is built before the Cancel action is added below. The action
            // first appears when updateProgress rebuilds the notification from the builder.
            notification = notificationBuilder.build();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);

            Intent broadcastIntent = new Intent("vault.goldclock.USER_ACTION");
            // FLAG_ONE_SHOT lets this pending broadcast be sent only once.
            PendingIntent actionIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    365215, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.addAction(R.drawable.ic_close_black_24dp, "Cancel", actionIntent);

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] result) {
            updateProgress((Integer[]) result);
        }
    }

    @Override
    public void onItemClick(int position) { }

    @Override
    public void onItemLongClick(int position) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_list, menu);

        // load night mode resource
        if (SettingsHelper.isNightMode(getApplicationContext())) {
            // Night mode only swaps the icons of the two menu items.
            menu.findItem(R.id.selectAll).setIcon(android.support.v4.content.ContextCompat
                    .getDrawable(this, R.drawable.night_select_dark));
            menu.findItem(R.id.downloadSelected).setIcon(android.support.v4.content.ContextCompat
                    .getDrawable(this, R.drawable.night_download));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clears the adapter's selection so it does not carry over to the next time the screen
        // opens.
        imageAdapter.clearSelection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.selectAll:
                imageAdapter.toggleSelectAll();
                break;
            case R.id.downloadSelected:
                // The selection replaces imageUrls before the task is created, so onPreExecute
                // counts the new list.
                imageUrls = imageAdapter.getSelectedUrls();

                // An empty selection only shows a toast; no dialog or task starts.
                if (imageUrls.size() == 0)  {
                    Toast.makeText(this, "No Photos Selected", Toast.LENGTH_LONG).show();
                } else  {

                    if (SettingsHelper.isNightMode(getApplicationContext())) {
                        progressDialog = new ProgressDialog(this, R.style.NightModeProgressDialogInNight);
                    } else progressDialog = new ProgressDialog(this, R.style.NightModeProgressDialog);

                    progressDialog.setMessage("Downloading Photos (0/" + imageUrls.size() + ")");
                    progressDialog.setCanceledOnTouchOutside(false);
                    // The dialog cannot be cancelled by back or an outside touch. Its Cancel
                    // button is therefore the only way here to set the flag the task polls.
                    progressDialog.setCancelable(false);
                    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            cancelled = true;
                        }
                    });

                    progressDialog.show();

                    // Runs on the thread-pool executor, so it does not wait behind other
                    // AsyncTasks. The empty String array is never read.
                    new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
