/*
 * Shows a two-tab pager of download tasks and finished downloads, and starts new downloads in the
 * background. The static downloads list is shared by three parties: onCreate reloads it from
 * BookmarkDatabase, DownloadStartTask appends to it, and the clear dialog empties it. The clear
 * dialog acts on whichever tab is current. Tab 0 removes tasks from the database, interrupts the
 * threads whose names match task ids, and clears the list. Tab 1 clears DownloadsFragment's own
 * list. DownloadReceiver is registered only between onResume and onPause.
 */
package com.example.browser.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.browser.fragment.DownloadFragment;
import com.example.browser.fragment.DownloadsFragment;
import com.example.browser.model.DownloadTask;
import com.example.browser.service.DownloadReceiver;
import com.example.browser.service.DownloadService;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.SettingsHelper;
import com.swipebacklayout.SwipeBackLayout;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vault.goldclock.R;

public class DownloadActivity extends com.swipebacklayout.SwipeBackActivity {

    /**
     * Filled by TabPagerAdapter.addFragment in the same order as the adapter's fragments, so index
     * i of both lists describes one tab.
     */
    List<String> tabTitles = new ArrayList<>();
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Static, so it outlives this activity and is reachable from DownloadStartTask. onCreate
     * replaces it with the database contents each time the activity is created, so only tasks
     * inserted into the database survive that reload.
     */
    public static ArrayList<DownloadTask> downloads = new ArrayList<>();

    /**
     * The dialog's text and action depend on the pager's current tab. Position 0 is TASKS and 1 is
     * DOWNLOADS, matching the order of the addFragment calls in setupViewPager.
     */
    private void showClearDialog() {

        final Dialog dialog = new Dialog(this, R.style.CustomDialogThemeb);
        View dialogView = getLayoutInflater().inflate(R.layout.exit_dialogb, null);
        dialog.setContentView(dialogView);

        TextView tvDialogText = (TextView) dialogView.findViewById(R.id.tv_dialogText);
        TextView ok = (TextView) dialogView.findViewById(R.id.tvOk);
        // With any other position neither branch runs, and the layout's default texts stay.
        if (viewPager.getCurrentItem() == 0) {
            ok.setText("Ok");
            tvDialogText.setText("Clear Tasks?");
        } else if (viewPager.getCurrentItem() == 1){
            ok.setText("Ok");
            tvDialogText.setText("Clear Downloads?");
        }


        // Night mode only changes colours; the typefaces below are applied in both modes.
        if (SettingsHelper.isNightMode(getApplicationContext())) {
            dialogView.findViewById(R.id.LLMain).setBackgroundResource(R.drawable.night_edit_text_bg);
            ((TextView) dialogView.findViewById(R.id.tvOk)).setTextColor(getResources().getColor(R.color.night_text));
            tvDialogText.setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) dialogView.findViewById(R.id.tvCancel)).setTextColor(getResources().getColor(R.color.night_text));
        }

        ok.setTypeface(SettingsHelper.loadAppTypeface(getApplicationContext()));
        ((TextView)dialogView.findViewById(R.id.tvCancel)).setTypeface(SettingsHelper.loadAppTypeface(getApplicationContext()));
        tvDialogText.setTypeface(SettingsHelper.loadAppTypeface(getApplicationContext()));

        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The current tab is read again when the user confirms, not captured when the dialog
        // opened.
        dialogView.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager.getCurrentItem() == 0) {
                    BookmarkDatabase db = BookmarkDatabase.getInstance(getApplicationContext());
                    // The database rows are removed first, because removeAll receives the same
                    // list that is cleared afterwards.
                    db.removeAll(db, downloads);
                    // Running downloads are found by thread name. Any live thread whose name
                    // equals a task id string is renamed with the CANCLE suffix and interrupted.
                    // For example, a task with id 5147123 matches a thread named "5147123", which
                    // becomes "5147123CANCLE". Every live thread is compared with every task.
                    for (Thread th : Thread.getAllStackTraces().keySet())   {
                        for (DownloadTask task : downloads) {
                            if (th.getName().equals(String.valueOf(task.getId()))) {
                                th.setName(th.getName() + "CANCLE");
                                th.interrupt();
                            }
                        }
                    }
                    // Both the shared list and DownloadFragment's adapter are emptied, so the
                    // TASKS tab shows no rows without a reload. This requires
                    // DownloadFragment.instance to be non-null.
                    downloads.clear();
                    DownloadFragment.instance.adapter.clearItems();
                } else if (viewPager.getCurrentItem() == 1){
                    BookmarkDatabase db = BookmarkDatabase.getInstance(getApplicationContext());
                    // Same steps for the DOWNLOADS tab, using DownloadsFragment's own list rather
                    // than the static one.
                    db.removeAll(db, DownloadsFragment.instance.downloads);
                    DownloadsFragment.instance.downloads.clear();
                    DownloadsFragment.instance.adapter.clearItems();
                }

                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Holds pre-built fragment instances and returns them by position, rather than creating a new
     * fragment in getItem.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Must be called before the adapter is set on the pager, because getCount and getPageTitle
         * read these lists.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            tabTitles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * The order of these calls fixes tab positions 0 and 1, which showClearDialog tests.
     */
    public void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new DownloadFragment(), "TASKS");
        adapter.addFragment(new DownloadsFragment(), "DOWNLOADS");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_download);

        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        findViewById(R.id.FLBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        // Loads the stored tasks into the shared list before the pager and its fragments are set
        // up.
        BookmarkDatabase db = BookmarkDatabase.getInstance(getApplicationContext());
        downloads = db.getDownloads(true);


        findViewById(R.id.BTNClearH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });

        // showClearDialog reads viewPager. It is assigned here, after the click listener is
        // attached, but before any click can arrive.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // This check reads MainActivity.instance, not this activity's context, so MainActivity
        // must already exist.
        if (SettingsHelper.isNightMode(MainActivity.instance)) {
            findViewById(R.id.activity_download).setBackgroundColor(Color.parseColor("#000000"));
            findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.night_toolbar_bg));
            ((TextView)findViewById(R.id.toolbar_title)).setTextColor(getResources().getColor(R.color.night_tab_text));
            findViewById(R.id.BTNBack).setBackgroundResource(R.drawable.night_back);
            ((TextView)findViewById(R.id.BTNClearH)).setTextColor(getResources().getColor(R.color.night_tab_text));

            tabLayout.setBackgroundColor(getResources().getColor(R.color.night_toolbar_bg));
            tabLayout.setTabTextColors(getResources().getColor(R.color.night_tab_text),
                    getResources().getColor(R.color.night_tab_text));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.night_tab_text));

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor exists only from API 21; older devices get only the window flag
            // changes.
            if (Build.VERSION.SDK_INT >= 21)
                window.setStatusBarColor(getResources().getColor(R.color.night_status_bar));
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the same finish and reverse animation as the FLBack button.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }


    /**
     * Expects two String parameters: the URL at index 0 and the target directory at index 1. It
     * uses MainActivity.instance as its context, so MainActivity must exist while this task runs.
     */
    public static class DownloadStartTask extends AsyncTask {

        /**
         * Created once per task object, so each execution records exactly one DownloadTask.
         */
        DownloadTask info = new DownloadTask();

        /**
         * Opens a connection only to read the content length. The transfer itself is handed to
         * DownloadService. Returns null on success and "Failed" on any exception.
         */
        protected String downloadFile(String... urlString) {

            try {
                URL u = new URL(urlString[0]);
                URLConnection c = u.openConnection();

                // URLConnection reports -1 when the server sends no length, and that value is
                // stored unchanged as the total.
                long length = c.getContentLength();
                // The id is the current day, hour, minute and milliseconds concatenated without
                // padding. For example, day 5 at 14:07 and 123 ms gives "5147123", which parses to
                // 5147123. The clear dialog compares thread names with this id.
                int id = Integer.parseInt(new SimpleDateFormat("dHmSSS").format(new Date()));
                info.setUrl(urlString[0]);
                // The file name is the last path segment of the URL, with only "%20" turned into a
                // space. For example, ".../my%20pic.png" becomes "my pic.png". A segment with no
                // dot, such as ".../image", becomes the current millisecond count plus ".jpg".
                if (!new File(urlString[0]).getName().contains(".")) {
                    info.setFilePath(System.currentTimeMillis() + ".jpg");
                } else {
                    info.setFilePath(new File(urlString[0]).getName().replace("%20", " "));
                }
                info.setTotalBytes(length);
                info.setId(id);
                info.setProgress(0);
                info.setDir(urlString[1]);
                info.setSizeText(SettingsHelper.formatMemoryUsage(0, (int) (new File(urlString[0]).length())));
                info.setSpeedText("0/kbps");
                info.setStatus(7);

                // Added to the shared static list that the TASKS tab's clear action works on.
                downloads.add(info);

                BookmarkDatabase db = BookmarkDatabase.getInstance(MainActivity.instance);
                db.insertDownload(info);

                Intent intent = new Intent(MainActivity.instance, DownloadService.class);
                // putExtra with an object only compiles if DownloadTask is Parcelable or
                // Serializable, so the service receives it through the intent.
                intent.putExtra("DownloadInfo", info);
                MainActivity.instance.startService(intent);

                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return "Failed";
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The casts and the params[1] access happen outside downloadFile's try block, so fewer
            // than two String parameters are not turned into "Failed".
            return downloadFile((String) params[0], (String) params[1]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        protected void showResult(String result) {
            // A null result means success, so only the exact string "Failed" produces the toast.
            if (result != null && result.equals("Failed")) {
                Toast.makeText(MainActivity.instance, "Download Failed", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

    @Override
    public void onPause() {
        // Must stay paired with the registration in onResume, so the receiver is active only while
        // this screen is in the foreground.
        DownloadReceiver.unregister(getApplicationContext());
        super.onPause();
    }

    @Override
    public void onResume() {
        DownloadReceiver.register(getApplicationContext());
        super.onResume();
    }
}
