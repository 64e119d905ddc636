/*
 * MainActivity tests that click views and call the WebView client callbacks by hand: page start,
 * title, and a JS alert carrying detected-media JSON. Results are read back from the shadowed last
 * loaded URL, the bookmark store, preferences and the fragments' static instances. setUp drops the
 * store singleton so each test's store is bound to that test's application. open builds the
 * activity through a controller, kept so tests can drive pause and resume. holder forces a layout
 * so list rows exist before they are clicked. Each open replaces the static fragment instances
 * that the helpers read.
 */
package com.example.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.example.browser.Activity.MainActivity;
import com.example.browser.fragment.HistoryFragment;
import com.example.browser.fragment.HomeFragment;
import com.example.browser.fragment.WebViewFragment;
import com.example.browser.model.BookmarkItem;
import com.example.browser.model.HistoryItem;
import com.example.browser.model.TabItem;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.SettingsHelper;
import com.example.browser.settings.web.BrowserWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vault.goldclock.InitialActivity;
import vault.goldclock.R;

/** The private browser, driven through MainActivity as the vault opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SharedPreferences prefs;
    private BookmarkDatabase db;

    @Before
    public void setUp() throws Exception {
        // The store is a process singleton; each test has a fresh application and files.
        Field instance = BookmarkDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        db = BookmarkDatabase.getInstance(context);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle then runs what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        idle();
    }

    private void open() {
        open(null);
    }

    /**
     * Runs the main-looper tasks that are already due, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the fake clock forward, so delayed posts such as 300 ms fragment switches run.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Looks up the current tab by its id inside the fragment's container.
     */
    private BrowserWebView tab() {
        return WebViewFragment.instance.webContainer.findViewById(main.currentTabId);
    }

    /**
     * The URL passed to the last loadUrl, which is not necessarily the page shown.
     */
    private String lastUrl() {
        return shadowOf(tab()).getLastLoadedUrl();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // A detached list has no holders until it is measured and laid out; 480 by 4000 px is tall
        // enough for every row used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Opens a page the way a page load reports itself: load, page start, title. */
    private void visit(String url, String title) {
        // Calls the load, page start and title in the order a real load produces them. History
        // rows are recorded from these calls, as the history test shows.
        BrowserWebView webView = tab();
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        idle();
    }

    @Test
    public void opensFromVaultOnHomeWithDefaultTilesAndOneEmptyTab() {
        InitialActivity vault = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The vault's button opens a dialog; Discover starts the browser after a delay, hence the
        // one-second idle.
        vault.findViewById(R.id.fab).performClick();
        idle();
        dialog().findViewById(R.id.btnDiscover).performClick();
        idleFor(1000);
        Intent started = shadowOf(vault).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        open(started);
        assertEquals(1, main.tabs.size());
        assertEquals(1, WebViewFragment.instance.webContainer.getChildCount());
        assertEquals("1", ((TextView) main.findViewById(R.id.TVTabs)).getText().toString());
        assertEquals(View.VISIBLE, HomeFragment.instance.rootView.getVisibility());
        assertEquals(View.GONE, WebViewFragment.instance.rootView.getVisibility());
        List<String> names = new ArrayList<>();
        for (BookmarkItem item : HomeFragment.instance.bookmarks) {
            names.add(item.name);
        }
        // Seven default tiles plus the trailing "Add More" tile.
        assertEquals("[Google, Bing, Facebook, DuckDuckGo, Yahoo, ASK.com, AOL, Add More]", names.toString());
        // Each default tile's icon is written as a file named after the tile.
        assertTrue(new File(main.getFilesDir(), "bookmarks/Google.png").length() > 0);
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.RVPostList)).getAdapter().getItemCount());
    }

    @Test
    public void typedUrlOrSearchTermLoadsInTheCurrentTab() {
        open();
        click(R.id.RLSearchBar);
        assertEquals(View.VISIBLE, main.urlEditor.getVisibility());
        EditText bar = main.findViewById(R.id.etSearch);
        // Text that is not a URL becomes a query appended to the search prefix, with no encoding.
        bar.setText("abc def");
        click(R.id.tvGo);
        assertEquals("https://www.google.com/search?q=abc def", lastUrl());
        assertEquals(View.GONE, main.urlEditor.getVisibility());
        idleFor(300);
        assertEquals(View.VISIBLE, WebViewFragment.instance.rootView.getVisibility());
        assertEquals(View.GONE, HomeFragment.instance.rootView.getVisibility());

        main.showSearchBar();
        bar.setText("x.com");
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://x.com", lastUrl());

        // Blank input is rejected with a toast and nothing new is loaded.
        bar.setText("   ");
        click(R.id.tvGo);
        assertEquals("Please enter keywords or URL", ShadowToast.getTextOfLatestToast());
        assertEquals("http://x.com", lastUrl());
    }

    @Test
    public void chosenEngineIsSavedShownAndUsedForSearches() {
        open();
        click(R.id.ivEngine);
        // Picking engine 3 stores both its search prefix and its position, and swaps the engine
        // icon.
        ListView engines = dialog().findViewById(R.id.lvDirs);
        assertEquals(6, engines.getAdapter().getCount());
        engines.performItemClick(null, 3, 3);
        assertEquals("https://duckduckgo.com/?q=", prefs.getString("searchString", null));
        assertEquals(3, prefs.getInt("enginePos", 0));
        assertEquals(R.drawable.duckgo, shadowOf(main.engineButton.getDrawable()).getCreatedFromResId());

        main.loadQuery("cats", true);
        assertEquals("https://duckduckgo.com/?q=cats", lastUrl());
    }

    @Test
    public void backForwardHomeReloadAndStop() {
        open();
        main.loadQuery("http://a.test/", true);
        idleFor(300);
        BrowserWebView webView = tab();
        // With back history, Back calls goBack exactly once; without it, Back returns to the home
        // screen.
        shadowOf(webView).setCanGoBack(true);
        click(R.id.BTNBack);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        idleFor(300);
        assertEquals(View.VISIBLE, HomeFragment.instance.rootView.getVisibility());
        assertEquals(View.GONE, WebViewFragment.instance.rootView.getVisibility());

        // Forward from home shows the tab again without loading anything.
        click(R.id.BTNNext);
        idleFor(300);
        assertEquals(View.VISIBLE, WebViewFragment.instance.rootView.getVisibility());
        assertEquals("http://a.test/", lastUrl());

        // Home shows the home screen; Forward then brings the tab back.
        click(R.id.FLHomec);
        idleFor(300);
        assertEquals(View.VISIBLE, HomeFragment.instance.rootView.getVisibility());
        click(R.id.BTNNext);
        idleFor(300);

        // Refresh reloads and swaps in the stop button; stop swaps them back.
        WebViewFragment.instance.refreshButton.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, WebViewFragment.instance.stopButton.getVisibility());
        WebViewFragment.instance.stopButton.performClick();
        assertEquals(View.VISIBLE, WebViewFragment.instance.refreshButton.getVisibility());
        assertEquals(View.GONE, WebViewFragment.instance.stopButton.getVisibility());
    }

    @Test
    public void tabsOpenSwitchReorderCloseAndNeverRunOut() {
        open();
        int first = main.currentTabId;
        // A new tab gets a new id, becomes current and raises the counter to 2.
        click(R.id.FLNewTab);
        idleFor(300);
        int second = main.currentTabId;
        assertNotEquals(first, second);
        assertEquals(2, main.tabs.size());
        assertEquals("2", main.tabsCounter.getText().toString());

        click(R.id.FLTab);
        RecyclerView list = main.tabListView;
        // In the tab list the newest tab is row 0, so row 1 is the first tab.
        holder(list, 1).itemView.findViewById(R.id.LLOpen).performClick();
        idle();
        assertEquals(first, main.currentTabId);

        // The callback is built directly on the adapter, so moves and swipes are called without
        // touch gestures.
        MainActivity.TabSwipeCallback callback = main.new TabSwipeCallback(main.tabListAdapter);
        callback.onMove(list, holder(list, 0), holder(list, 1));
        assertEquals(first, main.tabs.get(0).getTabId());
        assertEquals(second, main.tabs.get(1).getTabId());

        BrowserWebView closed = tab();
        // Row 0 is the current first tab: its WebView is destroyed and the other tab becomes
        // current.
        holder(list, 0).itemView.findViewById(R.id.BTNClose).performClick();
        idle();
        assertTrue(shadowOf(closed).wasDestroyCalled());
        assertEquals(1, main.tabs.size());
        assertEquals(second, main.currentTabId);

        // Swiping away the only tab leaves one fresh tab with a new id, so the list never empties.
        callback.onSwiped(holder(list, 0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, main.tabs.size());
        assertNotEquals(second, main.currentTabId);
        assertEquals("1", main.tabsCounter.getText().toString());
    }

    /** Closing the current tab, by its button or a swipe, shows the download button for the neighbour's detected video. */
    @Test
    public void closingTheCurrentTabShowsTheNeighboursDetectedVideo() {
        open();
        int first = main.currentTabId;
        main.loadQuery("http://site.test/", true);
        BrowserWebView page = tab();
        // Only the first tab gets a detected video, so the download button should show again each
        // time that tab becomes current.
        shadowOf(page).getWebChromeClient().onJsAlert(page, "http://site.test/", "[{\"src\":\"http://v.test/clip.mp4\"}]", new JsResult(r -> { }));
        RecyclerView list = main.tabListView;
        MainActivity.TabSwipeCallback callback = main.new TabSwipeCallback(main.tabListAdapter);
        // Each round opens a tab and closes it a different way: a double tap, a close after
        // reordering, and a swipe.
        for (int step = 0; step < 3; step++) {
            click(R.id.FLNewTab); // the new current tab comes first, the page's tab after it
            idleFor(300);
            click(R.id.FLTab);
            if (step == 0) {
                View close = holder(list, 0).itemView.findViewById(R.id.BTNClose);
                close.performClick();
                close.performClick(); // a second tap while the row is being removed
            } else if (step == 1) {
                callback.onMove(list, holder(list, 0), holder(list, 1)); // the current tab is now second
                holder(list, 1).itemView.findViewById(R.id.BTNClose).performClick();
            } else {
                callback.onSwiped(holder(list, 0), ItemTouchHelper.LEFT);
            }
            idle();
            assertEquals(first, main.currentTabId);
            assertEquals("step " + step, View.VISIBLE, WebViewFragment.instance.downloadFab.getVisibility());
        }
    }

    @Test
    public void bookmarkTilesOpenAddAndDelete() {
        open();
        RecyclerView grid = main.findViewById(R.id.RVPostList);
        holder(grid, 0).itemView.performClick();
        assertEquals("https://www.google.co.in/", lastUrl());

        // Tile 7 is "Add More"; the new bookmark is inserted before it, which stays last.
        holder(grid, 7).itemView.performClick();
        Dialog add = dialog();
        ((EditText) add.findViewById(R.id.etTitle)).setText("Wiki");
        ((EditText) add.findViewById(R.id.etUrl)).setText("http://wiki.test/");
        add.findViewById(R.id.rlOk).performClick();
        assertEquals("Wiki", HomeFragment.instance.bookmarks.get(7).name);
        assertEquals("Add More", HomeFragment.instance.bookmarks.get(8).name);
        assertTrue(db.isBookmarked("http://wiki.test/"));
        // The top byte of the colour is 0xff, meaning the tile colour is fully opaque.
        assertEquals(0xff, HomeFragment.instance.bookmarks.get(7).getColor() >>> 24);

        // A long press asks for confirmation; deleting also removes the icon file and leaves 7
        // stored bookmarks.
        holder(grid, 0).itemView.performLongClick();
        dialog().findViewById(R.id.rlExit).performClick();
        assertFalse(db.isBookmarked("https://www.google.co.in/"));
        assertFalse(new File(main.getFilesDir(), "bookmarks/Google.png").exists());
        assertEquals("Bing", HomeFragment.instance.bookmarks.get(0).name);
        assertEquals(7, db.getBookmarks().size());
    }

    @Test
    public void currentPageIsBookmarkedAndUnbookmarked() {
        open();
        main.loadQuery("http://page.test/", true);
        // The visit gives the tab a title, which the bookmark takes.
        visit("http://page.test/", "Page Test");
        assertFalse(main.tabs.get(0).getBookmarked());

        // For the title "Page Test" the icon is stored as bookmarks/Page.png, and the new bookmark
        // appears as the first tile.
        click(R.id.FLBookmark);
        assertTrue(db.isBookmarked("http://page.test/"));
        assertTrue(main.tabs.get(0).getBookmarked());
        assertTrue(new File(main.getFilesDir(), "bookmarks/Page.png").exists());
        assertEquals("Page Test", HomeFragment.instance.bookmarks.get(0).name);

        // This button removes the current page's bookmark after confirmation, and Google returns
        // to the first tile.
        click(R.id.BTNBookmark);
        dialog().findViewById(R.id.rlExit).performClick();
        idle();
        assertFalse(db.isBookmarked("http://page.test/"));
        assertFalse(main.tabs.get(0).getBookmarked());
        assertEquals("Google", HomeFragment.instance.bookmarks.get(0).name);
    }

    @Test
    public void historyIsRecordedListedOpenedDeletedAndCleared() {
        open();
        main.loadQuery("http://one.test/", true);
        visit("http://one.test/", "One");
        visit("http://two.test/", "Two");
        // Visits made while incognito are not recorded, so three visits leave two rows.
        SettingsHelper.setIncognitoEnabled(main, true);
        visit("http://secret.test/", "Secret");
        SettingsHelper.setIncognitoEnabled(main, false);
        assertEquals(2, db.getHistory().size());

        // Typing filters the suggestion list; the editor is then hidden so the clicks below reach
        // the history screen.
        main.showSearchBar();
        ((EditText) main.findViewById(R.id.etSearch)).setText("one");
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerVisited)).getAdapter().getItemCount());
        main.urlEditor.setVisibility(View.GONE);

        click(R.id.FLHistory);
        RecyclerView list = HistoryFragment.instance.rootView.findViewById(R.id.recyclerView);
        // Newest first: "Two" is row 0.
        assertEquals("Two", ((TextView) holder(list, 0).itemView.findViewById(R.id.tvName)).getText().toString());
        holder(list, 0).itemView.findViewById(R.id.ivAction).performClick();
        assertEquals(1, db.getHistory().size());
        assertEquals("http://one.test/", db.getHistory().get(0).url);

        // Tapping a row loads its URL and closes the history screen.
        holder(list, 0).itemView.performClick();
        idleFor(300);
        assertEquals("http://one.test/", lastUrl());
        assertFalse(main.historyOpen);

        click(R.id.FLHistory);
        // Clearing needs confirmation and then shows the empty view.
        HistoryFragment.instance.rootView.findViewById(R.id.BTNClearH).performClick();
        dialog().findViewById(R.id.rlExit).performClick();
        assertTrue(db.getHistory().isEmpty());
        assertEquals(View.VISIBLE, HistoryFragment.instance.rootView.findViewById(R.id.tvEmpty).getVisibility());
    }

    /** A tap on a row whose removal is still pending is ignored; leaving history lets the screen sleep again. */
    @Test
    public void tapsOnRowsBeingRemovedAreIgnoredAndHistoryReleasesTheScreen() {
        // History is seeded before opening so the history screen has rows.
        db.addHistory("One", "http://one.test/");
        db.addHistory("Two", "http://two.test/");
        open();
        // The URL loaded at open, used to check that nothing else is loaded later.
        String shown = lastUrl();
        View tile = holder((RecyclerView) main.findViewById(R.id.RVPostList), 0).itemView;
        // After a delete is confirmed, a tap on the same tile must load nothing.
        tile.performLongClick();
        dialog().findViewById(R.id.rlExit).performClick();
        tile.performClick();
        assertEquals(shown, lastUrl());

        click(R.id.FLHistory);
        // The history screen keeps the screen on while it is shown.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View row = holder((RecyclerView) HistoryFragment.instance.rootView.findViewById(R.id.recyclerView), 0).itemView;
        // The same rule holds for a history row whose delete is pending.
        row.findViewById(R.id.ivAction).performClick();
        row.performClick();
        assertEquals(shown, lastUrl());
        // Leaving pops the history screen's transaction, as the framework's back does (Robolectric's back only finishes).
        main.getFragmentManager().popBackStackImmediate();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void incognitoExitClosesTabsAndNightModeDims() {
        open();
        // Entering incognito and opening a second tab gives two WebViews that should all be
        // destroyed on exit.
        click(R.id.FLIncognito);
        assertTrue(SettingsHelper.isIncognitoEnabled(main));
        click(R.id.FLNewTab);
        List<BrowserWebView> old = new ArrayList<>();
        for (TabItem tab : main.tabs) {
            old.add(WebViewFragment.instance.webContainer.findViewById(tab.getTabId()));
        }
        click(R.id.FLIncognito);
        // Exit is confirmed in a dialog, which leaves one new tab whose id differs from every old
        // one.
        dialog().findViewById(R.id.rlExit).performClick();
        idle();
        assertFalse(SettingsHelper.isIncognitoEnabled(main));
        assertEquals(1, main.tabs.size());
        for (BrowserWebView webView : old) {
            assertTrue(shadowOf(webView).wasDestroyCalled());
            assertNotEquals(webView.getId(), main.currentTabId);
        }

        click(R.id.FLNight_Mode);
        assertTrue(SettingsHelper.isNightMode(main));
        // Turning night mode on injects a javascript: URL into the current tab.
        assertTrue(lastUrl().startsWith("javascript:"));
        SeekBar darkness = dialog().findViewById(R.id.SBNightMode);
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand. A setting
        // of 20 is expected to use transparencyColors[80] and to read "20%".
        darkness.setProgress(20);
        shadowOf(darkness).getOnSeekBarChangeListener().onStopTrackingTouch(darkness);
        assertEquals(20, SettingsHelper.getNightModeTransparency(main));
        int expected = android.graphics.Color.parseColor(SettingsHelper.transparencyColors[80]);
        assertEquals(expected, ((ColorDrawable) main.findViewById(R.id.Night_Mode).getBackground()).getColor());
        assertEquals("20%", ((TextView) dialog().findViewById(R.id.TVPercentage)).getText().toString());
    }

    @Test
    public void exitDialogClearsHistoryAndRemembersTheChoice() {
        db.addHistory("One", "http://one.test/");
        open();
        main.onBackPressed();
        Dialog exit = dialog();
        ((CheckBox) exit.findViewById(R.id.clrHistory)).setChecked(true);
        assertTrue(SettingsHelper.isHistoryClearEnabled(main));
        // Remembering the choice makes later Back presses on the home screen leave without the
        // dialog.
        exit.findViewById(R.id.flReminded).performClick();
        exit.findViewById(R.id.rlExit).performClick();
        assertTrue(db.getHistory().isEmpty());
        assertTrue(main.isFinishing());

        // Remembered: Back on the home page leaves at once and clears as chosen.
        db.addHistory("Two", "http://two.test/");
        open();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(db.getHistory().isEmpty());

        // With clearing off, the remembered exit keeps history.
        SettingsHelper.setHistoryClearEnabled(main, false);
        db.addHistory("Three", "http://three.test/");
        open();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(1, db.getHistory().size());
    }

    @Test
    public void linkContextMenuOpensInNewTab() {
        open();
        main.loadQuery("http://site.test/", true);
        BrowserWebView page = tab();
        // The hit test reports a link, which the context menu is built from.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://site.test/clip.mp4"));
        // A real menu builder, so items can be found and run by id.
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        WebViewFragment.instance.onCreateContextMenu(menu, page, null);
        assertEquals("Open Link", menu.findItem(123).getTitle());
        assertEquals("Save video", menu.findItem(541).getTitle());
        assertEquals("Save video to..", menu.findItem(789).getTitle());

        // Running item 111 is expected to open the link in a second, current tab.
        menu.performIdentifierAction(111, 0);
        idleFor(200);
        assertEquals(2, main.tabs.size());
        assertNotEquals(page.getId(), main.currentTabId);
        assertEquals("http://site.test/clip.mp4", lastUrl());
    }

    @Test
    public void detectedVideoPlaysInVideoFragment() {
        open();
        main.loadQuery("http://site.test/", true);
        BrowserWebView page = tab();
        // One video and one image are detected, so each counter reads 1 and the download button
        // shows.
        shadowOf(page).getWebChromeClient().onJsAlert(page, "http://site.test/", "[{\"src\":\"http://v.test/clip.mp4\"},{\"src\":\"http://v.test/a.png\"}]", new JsResult(r -> { }));
        assertEquals(View.VISIBLE, WebViewFragment.instance.downloadFab.getVisibility());
        assertEquals("1", main.videosCounter.getText().toString());
        assertEquals("1", main.photosCounter.getText().toString());

        click(R.id.LLDetectedVideos);
        Dialog videos = dialog();
        RecyclerView list = videos.findViewById(R.id.RVVideoList);
        // A row has to be selected before Play hands its URL to the player.
        holder(list, 0).itemView.performClick();
        videos.findViewById(R.id.rlPlay).performClick();
        idle();
        android.widget.VideoView player = main.findViewById(R.id.videoView);
        assertEquals("http://v.test/clip.mp4", shadowOf(player).getVideoURIString());
    }

    @Test
    public void fileUploadHandsBackTheChosenFile() {
        open();
        BrowserWebView page = tab();
        final Uri[][] chosen = new Uri[1][];
        // Returning true keeps the callback; the chooser is started for a result and asks for
        // images.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri picked = Uri.parse("content://media/1");
        // Delivering request code 1 passes the picked URI back as a one-element array.
        WebViewFragment.instance.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0][0]);
    }

    @Test
    public void fullScreenVideoTakesTheWindowAndGivesItBack() {
        open();
        BrowserWebView page = tab();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        View video = new View(main);
        final boolean[] hidden = {false};
        // The custom view fills videoLayout, the bottom bar is hidden and the window goes full
        // screen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = main.videoLayout;
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.GONE, main.bottomBar.getVisibility());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Hiding calls the page's callback, empties the layout, restores both bars and clears the
        // full-screen flag.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, main.bottomBar.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LLTopBar).getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The face-down sensor listener stops while the browser is paused and comes back on resume. */
    @Test
    public void faceDownListenerStopsWhilePaused() {
        // The accelerometer is added before the activity opens, so the listener has a sensor to
        // register on.
        prefs.edit().putBoolean("faceDown", true).commit();
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        open();
        // Pausing unregisters the listener and resuming registers it again.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(main.faceDownListener));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(main.faceDownListener));
    }

    @Test
    public void faceDownOpensTheChosenUrlAndLeavingLocks() throws Exception {
        // With selectedPos 2, the face-down action is expected to open URL_Name in another app.
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 2).putString("URL_Name", "http://home.test/").commit();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        open();
        // Leaving for another screen of the app and coming back keeps the action.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(shadowOf(sensors).hasListener(main.faceDownListener));
        // A z value of -9.5 means gravity points out of the screen, so the phone lies face down.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, -9.5f}).build());
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://home.test/", view.getDataString());

        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The usage record shows another package coming to the foreground. After stop, 1.5 s of
        // real time and an idle, the browser is expected to be finishing.
        shadowOf(usage).addEvent("com.other.app", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        controller.pause().stop();
        Thread.sleep(1500);
        idle();
        assertTrue(main.isFinishing());
    }
}
