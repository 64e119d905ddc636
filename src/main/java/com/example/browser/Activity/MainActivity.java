/*
 * Runs the browser's main screen: it stacks the home, web view and history fragments and drives
 * the bottom bar, option menu, tab list and URL editor. Button clicks meet in onClick and back
 * presses in onBackPressed; these swap the visible fragment root with timed animations, then
 * updateNavigationState readies the bar for a web page or showTopButtons for home. Each TabItem's
 * id is the view id of a BrowserWebView in WebViewFragment's container, currentTabId picks the
 * shown one, and fragments are reached through their static instance fields. Search engine, exit
 * choices, night darkness and the face-down action live in shared preferences and SettingsHelper.
 */
package com.example.browser.Activity;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.example.browser.adapter.EngineAdapter;
import com.example.browser.adapter.HistoryAdapter;
import com.example.browser.adapter.TabListAdapter;
import com.example.browser.fragment.HistoryFragment;
import com.example.browser.fragment.HomeFragment;
import com.example.browser.fragment.VideoFragment;
import com.example.browser.fragment.WebViewFragment;
import com.example.browser.model.HistoryItem;
import com.example.browser.model.SessionItem;
import com.example.browser.model.TabItem;
import com.example.browser.model.TabSnapshot;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.web.BrowserWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vault.goldclock.FileUtils;
import vault.goldclock.R;

import static com.example.browser.settings.SettingsHelper.screenHeight;
import static com.example.browser.settings.SettingsHelper.getNightModeTransparency;
import static com.example.browser.settings.SettingsHelper.isHistoryClearEnabled;
import static com.example.browser.settings.SettingsHelper.isIncognitoEnabled;
import static com.example.browser.settings.SettingsHelper.isNightMode;
import static com.example.browser.settings.SettingsHelper.isRemainingEnabled;
import static com.example.browser.settings.SettingsHelper.isValidUrl;
import static com.example.browser.settings.SettingsHelper.loadAppTypeface;
import static com.example.browser.settings.SettingsHelper.screenWidth;
import static com.example.browser.settings.SettingsHelper.setHistoryClearEnabled;
import static com.example.browser.settings.SettingsHelper.setIncognitoEnabled;
import static com.example.browser.settings.SettingsHelper.setNightMode;
import static com.example.browser.settings.SettingsHelper.setNightModeTransparency;
import static com.example.browser.settings.SettingsHelper.setRemainingEnabled;
import static com.example.browser.settings.SettingsHelper.transparencyColors;

/**
 * Single activity that hosts the home, web view and history fragments, the bottom bar, the option
 * menu, the tab list and the URL editor.
 */
public class MainActivity extends AppCompatActivity implements TextWatcher, OnClickListener, OnCheckedChangeListener {
    /**
     * Static handle to the running activity, assigned in onCreate before any fragment is shown.
     * loadQuery, updateNavigationState and TabSwipeCallback reach tabs, counters and mediaItems
     * through it, so they read the same state as this.
     */
    public static MainActivity instance;
    public ImageView bookmarkButton;
    public ImageView engineButton;
    public EditText searchEditText;
    public LinearLayout bottomBar;
    /**
     * Night-mode flag read from SettingsHelper in onCreate. The FLNight_Mode click flips it and
     * then stores it, so it matches the saved setting after each toggle.
     */
    public Boolean nightMode;
    HistoryAdapter suggestionAdapter;
    BookmarkDatabase historyManager;
    public RecyclerView tabListView;
    public TabListAdapter tabListAdapter;
    public TextView tabsCounter;
    public TextView photosCounter;
    public TextView videosCounter;
    public Animation slideUpAnimation;
    public Animation slideDownAnimation;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    public Animation rightInAnimation;
    public Animation rightOutAnimation;
    public Animation leftOutAnimation;
    public Animation leftInAnimation;
    public Animation newWindowAnimation;
    public Animation pageLoadAnimation;
    /**
     * The sensor fields are set only when the "faceDown" preference is on and an accelerometer is
     * found. onPause and onResume test faceSensor for null before using sensorManager, so with the
     * feature off they skip the listener entirely.
     */
    public SensorManager sensorManager;
    public Sensor faceSensor;
    /**
     * Action for the face-down gesture, read from "selectedPos": 0 goes to the home screen, 1
     * launches the app named in "Package_Name", 2 opens "URL_Name". Any other value does nothing.
     */
    public int selectedPosition;
    /**
     * One-shot latch: the first face-down reading sets it so the action runs once, and only
     * onResume clears it.
     */
    boolean faceDownTriggered;
    String shortcutUrl;
    public TelephonyManager telephonyManager;
    public PowerManager powerManager;
    public View urlEditor;
    public View suggestionsView;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    RecyclerView suggestionsList;
    /**
     * View id of the BrowserWebView shown now. TabItem.getTabId holds the same ids, so code finds
     * the current tab by matching ids and its web view with findViewById(currentTabId).
     */
    public int currentTabId;
    public int lastTabId;
    public Bitmap thumbnail;
    public RelativeLayout optionLayout;
    public ViewGroup videoLayout;
    public FrameLayout optionShed;
    public FrameLayout backButton;
    public FrameLayout nextButton;
    public FrameLayout homeButton;
    /**
     * Detected photo snapshots; each snapshot's id is the id of the tab it came from.
     * updateNavigationState counts those of the current tab and onSwiped drops those of a closed
     * tab.
     */
    public ArrayList<TabSnapshot> mediaItems = new ArrayList<>();
    /**
     * Same order as engineNames and engineUrls in showEngineChooser, so the stored "enginePos"
     * index picks the icon, name and URL prefix of one engine.
     */
    int[] engineIcons = {R.drawable.google, R.drawable.yahoo, R.drawable.bing, R.drawable.duckgo, R.drawable.ask, R.drawable.aol};
    /**
     * onBackPressed reads VideoFragment.rootView only once this is true.
     */
    public Boolean videoFragmentCreated = Boolean.valueOf(false);
    /**
     * Set by showHistoryFragment and cleared by onBackPressed, which then pops the history
     * transaction with super.onBackPressed.
     */
    public Boolean historyOpen = Boolean.valueOf(false);
    public Boolean urlLoaded = Boolean.valueOf(false);
    /**
     * Set when night mode is toggled while home is hidden; showHomeTab then retakes the home
     * thumbnail once home is visible, so tab previews show the new theme.
     */
    public Boolean thumbnailPending = Boolean.valueOf(false);
    /**
     * Open tabs in list order. The tab list adapter is given this same list in onCreate, so each
     * add, remove or move here is followed by a notify call on the adapter.
     */
    public ArrayList<TabItem> tabs = new ArrayList<>();
    ArrayList<HistoryItem> history = new ArrayList<>();
    /**
     * Starts as an empty copy; showSearchBar replaces it with a copy of the loaded history, and
     * onTextChanged filters from it.
     */
    ArrayList<HistoryItem> filteredHistory = new ArrayList<>(history);
    /**
     * Filled in onCreate from transparencyColors in reverse order. A night-mode transparency value
     * is used directly as the index, so it has to lie between 0 and size - 1.
     */
    public ArrayList<String> nightColors = new ArrayList<>();
    // Runs the configured action once when the device is turned face down
    public SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any exception in the action, such as an intent no activity can handle, is swallowed
            // so the sensor callback never throws.
            try {
                // values[2] is the acceleration along the axis out of the screen, in m/s². Lying
                // face down it reads close to -9.8, and the test fires for readings strictly
                // between -10 and -9. Example: -9.6 triggers the action, while -8.5 from a tilted
                // phone does not.
                float zAxis = event.values[2];
                if ((!(zAxis > 9.0F) || !(zAxis < 10.0F)) && zAxis > -10.0F && zAxis < -9.0F && !faceDownTriggered) {
                    faceDownTriggered = true;
                    if (selectedPosition == 1) {
                        String packageName = preferences.getString("Package_Name", null);
                        FileUtils.launchApp(getApplicationContext(), getPackageManager(), packageName);
                    }
                    if (selectedPosition == 2) {
                        shortcutUrl = preferences.getString("URL_Name", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shortcutUrl));
                        startActivity(intent);
                    }
                    if (selectedPosition == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Keeps the items whose url contains the query, ignoring case, in input order. Example: query
     * "News" keeps an item whose url contains "news" and drops the rest. An empty query keeps
     * every item, since every string contains "".
     */
    private List<HistoryItem> filterHistory(List<HistoryItem> history, String query) {
        query = query.toLowerCase();
        List<HistoryItem> filteredList = new ArrayList<>();
        for (HistoryItem history1 : history) {
            if (history1.url.toLowerCase().contains(query)) {
                filteredList.add(history1);
            }
        }
        return filteredList;
    }

    /**
     * Each of the three show methods puts a new fragment into its own container and adds the
     * transaction to the back stack, so super.onBackPressed can remove it again. commit schedules
     * the transaction rather than running it at once.
     */
    private void showWebFragment() {
        Fragment newTabFragment = new WebViewFragment();
        FragmentTransaction newTabTransaction = getFragmentManager().beginTransaction();
        newTabTransaction.replace(R.id.RLWebviewFragment, newTabFragment);
        newTabTransaction.addToBackStack(null);
        newTabTransaction.commit();
    }

    private void showHomeFragment() {
        Fragment homeFragment = new HomeFragment();
        FragmentTransaction homeFragmentTransaction = getFragmentManager().beginTransaction();
        homeFragmentTransaction.replace(R.id.RLHomeFragment, homeFragment);
        homeFragmentTransaction.addToBackStack(null);
        homeFragmentTransaction.commit();
    }

    private void showHistoryFragment() {
        // historyOpen is raised with the commit so onBackPressed knows to pop this transaction
        // rather than act on the web page.
        historyOpen = Boolean.valueOf(true);
        Fragment historyFragment = new HistoryFragment();
        FragmentTransaction historyFragmentTransaction = getFragmentManager().beginTransaction();
        historyFragmentTransaction.replace(R.id.RLOtherFragment, historyFragment);
        historyFragmentTransaction.addToBackStack(null);
        historyFragmentTransaction.commit();
    }

    private void openDownloads() {
        startActivity(new Intent(this, DownloadActivity.class));
        // right_in and left_out slide the downloads screen over this one.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Slides the menu down and fades its shade for 200 ms, then hides both and clears the finished
     * animations. Nothing happens when the menu is already hidden.
     */
    private void hideOptionMenu() {
        if (optionLayout.getVisibility() == View.VISIBLE) {
            optionShed.startAnimation(fadeOutAnimation);
            optionLayout.startAnimation(slideDownAnimation);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    optionShed.setVisibility(View.GONE);
                    optionLayout.setVisibility(View.GONE);
                    optionLayout.clearAnimation();
                    optionShed.clearAnimation();
                }
            }, 200);
        }
    }

    /**
     * Shown only while incognito is on, from the FLIncognito click. Both buttons turn incognito
     * off; Cancel keeps the open tabs, while Exit also closes all of them.
     */
    private void showIncognitoDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.incognito_dialog, null);
        dialog.setContentView(dialogView);
        TextView dialogText = dialogView.findViewById(R.id.tv_dialogText);
        TextView okText = dialogView.findViewById(R.id.tvOk);
        okText.setTypeface(loadAppTypeface(getApplicationContext()));
        dialogText.setTypeface(loadAppTypeface(getApplicationContext()));
        ((TextView) dialogView.findViewById(R.id.tvCancel)).setTypeface(loadAppTypeface(getApplicationContext()));
        if (isNightMode(getApplicationContext())) {
            dialogView.findViewById(R.id.dialog_bg).setBackgroundResource(R.drawable.dialog_bg_with_header_deep_grey_night_mode);
            ((TextView) dialogView.findViewById(R.id.tvCancel)).setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) dialogView.findViewById(R.id.TVDes)).setTextColor(getResources().getColor(R.color.night_text));
            dialogText.setTextColor(getResources().getColor(R.color.night_text));
            okText.setTextColor(getResources().getColor(R.color.night_text));
        }
        dialog.show();
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIncognitoEnabled(getApplicationContext(), false);
                updateIncognitoIcon((ImageView) findViewById(R.id.BTNIncognito));
                dialog.dismiss();
                Toast.makeText(MainActivity.this, "Incognito Browsing is off", Toast.LENGTH_SHORT).show();
            }
        });
        dialogView.findViewById(R.id.rlExit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIncognitoEnabled(getApplicationContext(), false);

                updateIncognitoIcon((ImageView) findViewById(R.id.BTNIncognito));
                // Exit destroys every tab's web view, empties the list and opens one new tab on
                // the home page, so no page from the incognito session stays loaded.
                for (int i = 0; i < tabs.size(); i++) {
                    TabItem tab = tabs.get(i);
                    ((BrowserWebView) WebViewFragment.instance.webContainer.findViewById(tab.getTabId())).destroy();
                }
                tabs.clear();
                tabListAdapter.notifyDataSetChanged();
                WebViewFragment.instance.openNewTab();
                showHomeTab();
                dialog.dismiss();
                Toast.makeText(MainActivity.this, "Incognito Browsing is off", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The seek bar position is the night-mode transparency and serves as an index into
     * nightColors, so dragging previews the overlay color at once. Only onStopTrackingTouch saves
     * it, so the stored value changes when the finger lifts, not on every step.
     */
    private void showNightModeDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.night_mode_dialog, null);
        dialog.setContentView(view);
        final TextView percentageText = view.findViewById(R.id.TVPercentage);
        percentageText.setText(String.valueOf(getNightModeTransparency(getApplicationContext())));
        SeekBar darknessSeekBar = view.findViewById(R.id.SBNightMode);
        darknessSeekBar.setProgress(getNightModeTransparency(getApplicationContext()));
        if (isNightMode(getApplicationContext())) {
            ((TextView) view.findViewById(R.id.tv_dialogText)).setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) view.findViewById(R.id.tvOk)).setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) view.findViewById(R.id.TVBritness)).setTextColor(getResources().getColor(R.color.night_text));
            percentageText.setTextColor(getResources().getColor(R.color.night_text));
            view.findViewById(R.id.LLMain).setBackgroundResource(R.drawable.dialog_bg_with_header_deep_grey_night_mode);
        }
        darknessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                setNightModeTransparency(getApplicationContext(), seekBar.getProgress());
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                percentageText.setText(String.valueOf(progress) + "%");
                // Night_Mode is the overlay whose color applyTheme also sets; this previews the
                // level without a full applyTheme.
                findViewById(R.id.Night_Mode).setBackgroundColor(Color.parseColor(nightColors.get(progress)));
            }
        });
        view.findViewById(R.id.rlExit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showEngineChooser() {
        final String[] engineNames = new String[]{"Google", "Yahoo", "Bing", "DuckDuckGo", "Ask", "AOL"};
        // The three arrays share indices: position 3, for example, picks "DuckDuckGo", its URL
        // prefix and its icon.
        final String[] engineUrls = new String[]{"https://www.google.com/search?q=", "https://search.yahoo.com/mobile/s?p=", "http://www.bing.com/search?q=", "https://duckduckgo.com/?q=", "http://www.ask.com/web?q=", "http://search.aol.com/aol/search?s_chn=prt_bon-mobile&q="};
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_engine_chooser, null);
        ListView engineList = dialogView.findViewById(R.id.lvDirs);
        if (isNightMode(getApplicationContext())) {
            dialogView.findViewById(R.id.dialog_bg).setBackgroundResource(R.drawable.night_edit_text_bg);
        }
        final EngineAdapter engineAdapter = new EngineAdapter(this, engineNames, engineIcons, preferences.getInt("enginePos", 0));
        engineList.setAdapter(engineAdapter);
        engineList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                // "searchString" is the prefix loadQuery puts before a plain search term, and
                // "enginePos" is the index onCreate and the adapter use for the icon and the
                // checked row.
                preferencesEditor.putString("searchString", engineUrls[position]);
                preferencesEditor.putInt("enginePos", position);
                preferencesEditor.commit();
                engineAdapter.setSelectedIndex(position);
                dialog.dismiss();
                engineButton.setImageResource(engineIcons[position]);
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Picks one of four icons from two settings: night mode chooses the night or day set,
     * incognito chooses the on or off icon within it.
     */
    public void updateIncognitoIcon(ImageView incognitoBtn) {
        if (isNightMode(getApplicationContext())) {
            if (isIncognitoEnabled(getApplicationContext())) {
                incognitoBtn.setImageResource(R.drawable.night_incognito_on);
            } else {
                incognitoBtn.setImageResource(R.drawable.night_incognito);
            }
        } else if (isIncognitoEnabled(getApplicationContext())) {
            incognitoBtn.setImageResource(R.drawable.incognito_on);
        } else {
            incognitoBtn.setImageResource(R.drawable.incognito);
        }
    }

    /**
     * Compares the URL editor's height on each layout pass: a smaller height than last time is
     * reported as the keyboard shown, a larger one as hidden. Example: 1800 px then 1100 px
     * reports true, back to 1800 px reports false. The first pass only records the height, as
     * previousHeight starts at 0, and an unchanged height reports nothing.
     */
    public void addKeyboardListener(KeyboardVisibilityListener keyboardListener) {
        final KeyboardVisibilityListener keyboardVisibilityListener = keyboardListener;
        urlEditor.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            private int previousHeight;

            public void onGlobalLayout() {
                int newHeight = urlEditor.getHeight();
                if (previousHeight != 0) {
                    if (previousHeight > newHeight) {
                        keyboardVisibilityListener.onKeyboardVisibilityChanged(true);
                    } else if (previousHeight < newHeight) {
                        keyboardVisibilityListener.onKeyboardVisibilityChanged(false);
                    }
                }
                previousHeight = newHeight;
            }
        });
    }

    /**
     * true hides FLRight and false shows it; onCreate passes false so it starts visible.
     */
    public void setRightButtonVisible(Boolean isForward) {
        if (isForward) {
            findViewById(R.id.FLRight).setVisibility(View.GONE);
        } else {
            findViewById(R.id.FLRight).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the current tab's web view and, when hideKeyboard is true, loads the query into it.
     * With hideKeyboard false, as from the BTNNext click, nothing loads and only the switch from
     * home to the web page runs. Either way the tab is marked off the home page, its url
     * refreshed, and the bar set for a web page.
     */
    public void loadQuery(String query, Boolean hideKeyboard) {
        // Every tab's web view is hidden first, so only the current one is visible after the next
        // line.
        for (int i = 0; i < instance.tabs.size(); i++) {
            TabItem tab = instance.tabs.get(i);
            WebViewFragment.instance.webContainer.findViewById(tab.getTabId()).setVisibility(View.GONE);
        }
        WebViewFragment.instance.webContainer.findViewById(currentTabId).setVisibility(View.VISIBLE);
        final BrowserWebView webView = (BrowserWebView) WebViewFragment.instance.webContainer.findViewById(currentTabId);
        if (hideKeyboard) {
            urlLoaded = Boolean.valueOf(true);
            WebViewFragment.instance.searchText.setText(query);
            boolean isDirectUrl = isValidUrl(query);
            if (query.contains(".com")) {
                isDirectUrl = true;
                if (!query.contains("http")) {
                    query = "http://" + query;
                }
            }
            if (isDirectUrl) {
                webView.loadUrl(query);
            } else {
                webView.loadUrl(preferences.getString("searchString", "https://www.google.com/search?q=") + query);
            }
            // The web view is set GONE right after loadUrl starts, so this method does not itself
            // show the page.
            webView.setVisibility(View.GONE);
        }
        // Focus is cleared and the keyboard hidden even when nothing was loaded.
        searchEditText.clearFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        // The stop button replaces refresh to match a load in progress.
        WebViewFragment.instance.refreshButton.setVisibility(View.GONE);
        WebViewFragment.instance.stopButton.setVisibility(View.VISIBLE);
        for (int i2 = 0; i2 < tabs.size(); i2++) {
            TabItem tab = tabs.get(i2);
            if (tab.getTabId() == currentTabId) {
                // The web view's url is copied into the tab only when it has one, so a tab whose
                // page has not started keeps its earlier url.
                BrowserWebView current = (BrowserWebView) WebViewFragment.instance.rootView.findViewById(currentTabId);
                if (current.getUrl() != null) {
                    tab.setUrl(current.getUrl());
                }
                tab.setOnHomePage(Boolean.valueOf(false));
                break;
            }
        }
        // When home is on screen it slides out to the left while the web root slides in from the
        // right. After 300 ms home is set GONE and tab thumbnails are refreshed. If home is
        // already hidden, this step is skipped.
        if (HomeFragment.instance.rootView.getVisibility() == View.VISIBLE) {
            HomeFragment.instance.rootView.startAnimation(leftOutAnimation);
            WebViewFragment.instance.rootView.setVisibility(View.VISIBLE);
            WebViewFragment.instance.rootView.startAnimation(rightInAnimation);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    HomeFragment.instance.rootView.setVisibility(View.GONE);
                    WebViewFragment.instance.refreshTabThumbnails();
                }
            }, 300);
        }
        updateNavigationState();
    }

    public void afterTextChanged(Editable s) {
    }

    /**
     * Styles every themed view for night or day. Both branches set the same views, so a view added
     * to one belongs in the other too. The night overlay takes nightColors at the stored
     * transparency, while the day branch makes it fully transparent.
     */
    public void applyTheme(Boolean nightModeOn) {
        int tintColor;
        if (nightModeOn.booleanValue()) {
            findViewById(R.id.LLBottomBar).setBackgroundColor(getResources().getColor(R.color.night_bottom_bar));
            findViewById(R.id.RLOption).setBackgroundColor(getResources().getColor(R.color.night_bottom_bar));
            findViewById(R.id.BTNHome).setBackgroundResource(R.drawable.night_home);
            findViewById(R.id.BTNMenu).setBackgroundResource(R.drawable.night_menu);
            findViewById(R.id.BTNTab).setBackgroundResource(R.drawable.night_add_pages);
            findViewById(R.id.BTNLeft).setBackgroundResource(R.drawable.night_left);
            findViewById(R.id.BTNRight).setBackgroundResource(R.drawable.night_right);
            findViewById(R.id.BTNHistory).setBackgroundResource(R.drawable.night_history);
            findViewById(R.id.BTNNight_Mode).setBackgroundResource(R.drawable.night_night);
            findViewById(R.id.BTNDownload).setBackgroundResource(R.drawable.night_downloads);
            bookmarkButton.setBackground(null);
            for (int i = 0; i < tabs.size(); i++) {
                TabItem tab = tabs.get(i);
                // Only the current tab decides the bookmark icon; other tabs are passed over.
                if (tab.getTabId() == currentTabId) {
                    // The bookmark shows as pressed only for a bookmarked tab whose page is showing.
                    // On the home page it shows as unpressed.
                    if (tab.getBookmarked()) {
                        if (HomeFragment.instance.rootView.getVisibility() != View.VISIBLE) {
                            bookmarkButton.setImageResource(R.drawable.night_bookmark_pressed);
                        } else {
                            bookmarkButton.setImageResource(R.drawable.night_bookmark_unpress);
                        }
                    } else {
                        bookmarkButton.setImageResource(R.drawable.night_bookmark_unpress);
                    }
                }
            }
            if (isIncognitoEnabled(getApplicationContext())) {
                findViewById(R.id.BTNIncognito).setBackgroundResource(R.drawable.night_incognito_on);
            } else {
                findViewById(R.id.BTNIncognito).setBackgroundResource(R.drawable.night_incognito);
            }
            findViewById(R.id.VMenu_dividerTop).setBackgroundColor(getResources().getColor(R.color.night_search_bar));
            findViewById(R.id.FLDividerCenter).setBackgroundColor(getResources().getColor(R.color.night_search_bar));
            findViewById(R.id.VMenu_divider).setBackgroundColor(getResources().getColor(R.color.night_search_bar));
            ((TextView) findViewById(R.id.TVVideoStart)).setTextColor(getResources().getColor(R.color.night_tab_text));
            ((TextView) findViewById(R.id.TVVideoEnd)).setTextColor(getResources().getColor(R.color.night_tab_text));
            ((TextView) findViewById(R.id.TVPhotoStart)).setTextColor(getResources().getColor(R.color.night_tab_text));
            ((TextView) findViewById(R.id.TVPhotoEnd)).setTextColor(getResources().getColor(R.color.night_tab_text));
            photosCounter.setTextColor(getResources().getColor(R.color.night_tab_text));
            videosCounter.setTextColor(getResources().getColor(R.color.night_tab_text));
            tabsCounter.setTextColor(getResources().getColor(R.color.night_tab_text));
            findViewById(R.id.Night_Mode).setBackgroundColor(Color.parseColor(nightColors.get(getNightModeTransparency(getApplicationContext()))));
            // #CC353D45 and #CCFFFFFF are the night and day fills for the four top buttons; the CC
            // alpha makes them about 80% opaque.
            tintColor = Color.parseColor("#CC353D45");
            findViewById(R.id.FLRight).setBackgroundColor(tintColor);
            findViewById(R.id.FLLeft).setBackgroundColor(tintColor);
            findViewById(R.id.FLHome).setBackgroundColor(tintColor);
            findViewById(R.id.FLBookmarkh).setBackgroundColor(tintColor);
            Window window = getWindow();
            // The window must draw the bar and not be translucent for setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor exists from API 21, so older versions keep the default status bar.
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(getResources().getColor(R.color.night_status_bar));
            }
            urlEditor.setBackgroundColor(getResources().getColor(R.color.night_bg));
            findViewById(R.id.etSearch).setBackgroundColor(getResources().getColor(R.color.night_bg));
            ((EditText) findViewById(R.id.etSearch)).setTextColor(getResources().getColor(R.color.night_text));
            ((EditText) findViewById(R.id.etSearch)).setHintTextColor(getResources().getColor(R.color.night_text));
            ((TextView) findViewById(R.id.tvGo)).setTextColor(getResources().getColor(R.color.night_tab_text));
            ((TextView) findViewById(R.id.tvwww)).setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) findViewById(R.id.tvcom)).setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) findViewById(R.id.tvslash)).setTextColor(getResources().getColor(R.color.night_text));
            suggestionsView.setBackgroundColor(getResources().getColor(R.color.night_bg));
        } else {
            findViewById(R.id.LLBottomBar).setBackgroundColor(getResources().getColor(R.color.colorAccent));
            findViewById(R.id.RLOption).setBackgroundColor(getResources().getColor(R.color.colorAccent));
            findViewById(R.id.BTNHome).setBackgroundResource(R.drawable.home);
            findViewById(R.id.BTNMenu).setBackgroundResource(R.drawable.menu);
            findViewById(R.id.BTNTab).setBackgroundResource(R.drawable.add_pages);
            findViewById(R.id.BTNLeft).setBackgroundResource(R.drawable.left);
            findViewById(R.id.BTNRight).setBackgroundResource(R.drawable.right);
            findViewById(R.id.BTNHistory).setBackgroundResource(R.drawable.history);
            findViewById(R.id.BTNNight_Mode).setBackgroundResource(R.drawable.night);
            findViewById(R.id.BTNDownload).setBackgroundResource(R.drawable.downloads);
            bookmarkButton.setBackground(null);
            for (int i2 = 0; i2 < tabs.size(); i2++) {
                TabItem tab2 = tabs.get(i2);
                if (tab2.getTabId() == currentTabId) {
                    if (tab2.getBookmarked()) {
                        if (HomeFragment.instance.rootView.getVisibility() != View.VISIBLE) {
                            bookmarkButton.setImageResource(R.drawable.bookmark_pressed);
                        } else {
                            bookmarkButton.setImageResource(R.drawable.bookmark_unpress);
                        }
                    } else {
                        bookmarkButton.setImageResource(R.drawable.bookmark_unpress);
                    }
                }
            }
            if (isIncognitoEnabled(getApplicationContext())) {
                findViewById(R.id.BTNIncognito).setBackgroundResource(R.drawable.incognito_on);
            } else {
                findViewById(R.id.BTNIncognito).setBackgroundResource(R.drawable.incognito);
            }
            findViewById(R.id.VMenu_dividerTop).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            findViewById(R.id.FLDividerCenter).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            findViewById(R.id.VMenu_divider).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((TextView) findViewById(R.id.TVVideoStart)).setTextColor(getResources().getColor(R.color.text_black));
            ((TextView) findViewById(R.id.TVVideoEnd)).setTextColor(getResources().getColor(R.color.text_black));
            ((TextView) findViewById(R.id.TVPhotoStart)).setTextColor(getResources().getColor(R.color.text_black));
            ((TextView) findViewById(R.id.TVPhotoEnd)).setTextColor(getResources().getColor(R.color.text_black));
            photosCounter.setTextColor(getResources().getColor(R.color.text_black));
            videosCounter.setTextColor(getResources().getColor(R.color.text_black));
            tabsCounter.setTextColor(getResources().getColor(R.color.text_blackb));
            findViewById(R.id.Night_Mode).setBackgroundColor(Color.parseColor("#00000000"));
            tintColor = Color.parseColor("#CCFFFFFF");
            findViewById(R.id.FLRight).setBackgroundColor(tintColor);
            findViewById(R.id.FLLeft).setBackgroundColor(tintColor);
            findViewById(R.id.FLHome).setBackgroundColor(tintColor);
            findViewById(R.id.FLBookmarkh).setBackgroundColor(tintColor);
            Window window2 = getWindow();
            window2.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window2.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= 21) {
                window2.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
            urlEditor.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            findViewById(R.id.etSearch).setBackgroundColor(getResources().getColor(R.color.colorAccent));
            ((TextView) findViewById(R.id.tvGo)).setTextColor(getResources().getColor(R.color.text_brownb));
            ((EditText) findViewById(R.id.etSearch)).setTextColor(getResources().getColor(R.color.text_brownb));
            ((EditText) findViewById(R.id.etSearch)).setHintTextColor(getResources().getColor(R.color.text_brownb));
            ((TextView) findViewById(R.id.tvwww)).setTextColor(getResources().getColor(R.color.text_blackb));
            ((TextView) findViewById(R.id.tvcom)).setTextColor(getResources().getColor(R.color.text_blackb));
            ((TextView) findViewById(R.id.tvslash)).setTextColor(getResources().getColor(R.color.text_blackb));
            suggestionsView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        // Sets the incognito icon as an image, on top of the background set in either branch.
        updateIncognitoIcon((ImageView) findViewById(R.id.BTNIncognito));
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Snapshots the home fragment. After 2100 ms the snapshot goes to every tab that showHomeTab
     * marked as on the home page.
     */
    public void captureHomeThumbnail() {
        final RelativeLayout home = findViewById(R.id.RLHomeFragment);
        home.setDrawingCacheEnabled(true);
        home.buildDrawingCache();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // getDrawingCache can return null when no cache could be built, and then nothing
                // changes.
                thumbnail = home.getDrawingCache();
                if (thumbnail != null) {
                    try {
                        int i;
                        // Crops to the screen width and to a height of width / 1.3. For example,
                        // 1080 px wide gives 1080 × 830. createBitmap throws
                        // IllegalArgumentException when the crop exceeds the cached bitmap, and
                        // the catch below absorbs it.
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, screenWidth, (int) (screenWidth / 1.3d));
                        for (i = 0; i < tabs.size(); i++) {
                            TabItem tab = tabs.get(i);
                            if (tab.getOnHomePage()) {
                                tab.setScreenshot(thumbnail);
                            }
                        }

                        // One notify refreshes all tab cards, since several tabs can take the same
                        // thumbnail.
                        tabListAdapter.notifyDataSetChanged();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 2100);
    }

    /**
     * Slides the web root out to the right and home in from the left, marks the current tab as on
     * the home page, and hides the web root after 300 ms. showTopButtons sets the bar for home at
     * once, before that delay ends.
     */
    public void showHomeTab() {
        WebViewFragment.instance.rootView.startAnimation(rightOutAnimation);
        HomeFragment.instance.rootView.setVisibility(View.VISIBLE);
        HomeFragment.instance.rootView.startAnimation(leftInAnimation);
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = tabs.get(i);
            if (tab.getTabId() == currentTabId) {
                tab.setOnHomePage(Boolean.valueOf(true));
                // A tab whose url is not empty has FLRight hidden; one that never left home keeps
                // FLRight as it was. getUrl has to return non-null here.
                if (!tab.getUrl().equals("")) {
                    findViewById(R.id.FLRight).setVisibility(View.GONE);
                }
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                WebViewFragment.instance.rootView.setVisibility(View.GONE);

                WebViewFragment.instance.refreshTabThumbnails();

                // A pending thumbnail is taken here because home is visible again; see the
                // FLNight_Mode click.
                if (thumbnailPending) {
                    captureHomeThumbnail();
                }
            }
        }, 300);
        showTopButtons();
    }

    /**
     * Exit confirmation. The checkboxes start from "cbHistory" and "cbReminded" and save back
     * there, and to the flags that onBackPressed reads, through onCheckedChanged.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.exit_browser_dialog, null);
        dialog.setContentView(view);
        TextView dialogText = view.findViewById(R.id.tv_dialogText);
        TextView okText = view.findViewById(R.id.tvOk);
        okText.setTypeface(loadAppTypeface(getApplicationContext()));
        dialogText.setTypeface(loadAppTypeface(getApplicationContext()));
        ((TextView) view.findViewById(R.id.tvCancel)).setTypeface(loadAppTypeface(getApplicationContext()));
        ((TextView) view.findViewById(R.id.tvclrHistory)).setTypeface(loadAppTypeface(getApplicationContext()));
        ((TextView) view.findViewById(R.id.tvclrReminded)).setTypeface(loadAppTypeface(getApplicationContext()));
        // Both checkboxes have this activity as listener, so any change, by a tap or by setChecked
        // in the row handlers below, runs onCheckedChanged and stores the new state.
        final CheckBox historyCheck = view.findViewById(R.id.clrHistory);
        final CheckBox remindedCheck = view.findViewById(R.id.clrReminded);
        historyCheck.setChecked(preferences.getBoolean("cbHistory", false));
        remindedCheck.setChecked(preferences.getBoolean("cbReminded", false));
        historyCheck.setOnCheckedChangeListener(this);
        remindedCheck.setOnCheckedChangeListener(this);
        if (isNightMode(getApplicationContext())) {
            view.findViewById(R.id.dialog_bg).setBackgroundResource(R.drawable.dialog_bg_with_header_deep_grey_night_mode);
            ((TextView) view.findViewById(R.id.tvCancel)).setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) view.findViewById(R.id.tvclrHistory)).setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) view.findViewById(R.id.tvclrReminded)).setTextColor(getResources().getColor(R.color.night_text));
            dialogText.setTextColor(getResources().getColor(R.color.night_text));
            okText.setTextColor(getResources().getColor(R.color.night_text));
        }
        dialog.show();
        // Tapping the whole row flips the checkbox; setChecked already triggers onCheckedChanged,
        // and the next line stores the same value again.
        view.findViewById(R.id.flReminded).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remindedCheck.setChecked(!remindedCheck.isChecked());
                setRemainingEnabled(getApplicationContext(), Boolean.valueOf(remindedCheck.isChecked()));
            }
        });
        view.findViewById(R.id.flHistory).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                historyCheck.setChecked(!historyCheck.isChecked());
                setHistoryClearEnabled(getApplicationContext(), Boolean.valueOf(historyCheck.isChecked()));
            }
        });
        view.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Exit clears history only when its box is ticked, but always removes every cookie before
        // finishing.
        view.findViewById(R.id.rlExit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (historyCheck.isChecked()) {
                    historyManager.clearHistory();
                }
                CookieManager.getInstance().removeAllCookie();
                finish();
            }
        });
    }

    /**
     * Bar state for the home page: left, bookmark and home buttons shown, bookmark unpressed, and
     * both counters reset to "0". updateNavigationState sets the opposite state for a web page.
     */
    public void showTopButtons() {
        findViewById(R.id.FLLeft).setVisibility(View.VISIBLE);
        findViewById(R.id.FLBookmarkh).setVisibility(View.VISIBLE);
        if (isNightMode(getApplicationContext())) {
        	bookmarkButton.setImageResource(R.drawable.night_bookmark_unpress);
        } else {
            bookmarkButton.setImageResource(R.drawable.bookmark_unpress);
        }

        findViewById(R.id.FLHome).setVisibility(View.VISIBLE);
        photosCounter.setText("0");
        videosCounter.setText("0");
    }

    /**
     * Bar state for a web page: hides the left, bookmark and home buttons and sets the bookmark
     * icon to pressed for a bookmarked current tab, leaving it unchanged otherwise. Then it counts
     * the current tab's photos and videos into the two counters.
     */
    public void updateNavigationState() {
        findViewById(R.id.FLLeft).setVisibility(View.GONE);
        findViewById(R.id.FLBookmarkh).setVisibility(View.GONE);
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tab = tabs.get(i);
            if (tab.getTabId() == currentTabId) {
                if (isNightMode(getApplicationContext())) {
                    if (tab.getBookmarked()) {
                        bookmarkButton.setImageResource(R.drawable.night_bookmark_pressed);
                    }
                } else if (tab.getBookmarked()) {
                    bookmarkButton.setImageResource(R.drawable.bookmark_pressed);
                }
            }
        }
        findViewById(R.id.FLHome).setVisibility(View.GONE);
        // FLRight is shown, then hidden again when the current web view can go forward. The cast
        // needs currentTabId to name a BrowserWebView in this window.
        findViewById(R.id.FLRight).setVisibility(View.VISIBLE);
        if (((BrowserWebView) findViewById(currentTabId)).canGoForward()) {
            findViewById(R.id.FLRight).setVisibility(View.GONE);
        }

        // Counts snapshots belonging to the current tab: with snapshot ids 4, 7, 4 and
        // currentTabId 4 the photo counter reads "2". Videos are counted the same way by tab id
        // from WebViewFragment's detectedVideos.
        int photosCount = 0;
        for (int i = 0; i < instance.mediaItems.size(); i++) {
            if (instance.mediaItems.get(i).id == instance.currentTabId) {
                photosCount++;
            }
        }
        instance.photosCounter.setText("" + photosCount);
        int videosCount = 0;
        for (int i = 0; i < WebViewFragment.instance.detectedVideos.size(); i++) {
            if (WebViewFragment.instance.detectedVideos.get(i).getTabId() == instance.currentTabId) {
                videosCount++;
            }
        }
        instance.videosCounter.setText("" + videosCount);
    }

    /**
     * Takes the first case that matches, in this order: close the tab list, close the option menu,
     * close the URL editor, close history, step back in the page or close the video, and otherwise
     * leave the browser. So with the tab list and the menu both open, one press closes only the
     * tab list.
     */
    public void onBackPressed() {
        if (findViewById(R.id.BLVTab).getVisibility() == View.VISIBLE) {
            hideTabList();
        } else if (optionLayout.getVisibility() == View.VISIBLE) {
            optionShed.startAnimation(fadeOutAnimation);
            optionLayout.startAnimation(slideDownAnimation);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    optionShed.setVisibility(View.GONE);
                    optionLayout.setVisibility(View.GONE);
                    optionLayout.clearAnimation();
                    optionShed.clearAnimation();
                }
            }, 200);
        } else if (urlEditor.getVisibility() == View.VISIBLE) {
            urlEditor.setVisibility(View.GONE);
        } else if (historyOpen.booleanValue()) {
            historyOpen = Boolean.valueOf(false);
            if (HistoryFragment.instance.rootView.getVisibility() == View.VISIBLE) {
                HistoryFragment.instance.rootView.startAnimation(instance.rightOutAnimation);
            }
            // super.onBackPressed pops the history fragment transaction from the back stack.
            super.onBackPressed();
        } else if (WebViewFragment.instance.rootView.getVisibility() == View.VISIBLE) {
            if (videoFragmentCreated.booleanValue() && VideoFragment.rootView.getVisibility() == View.VISIBLE) {
                VideoFragment.clearVideo();
            } else {
                WebViewFragment.instance.handleBack();
            }
        } else if (!isRemainingEnabled(getApplicationContext())) {
            showExitDialog();
        } else if (isHistoryClearEnabled(getApplicationContext())) {
            historyManager.clearHistory();
            CookieManager.getInstance().removeAllCookie();
            finish();
        } else {
            CookieManager.getInstance().removeAllCookie();
            finish();
        }
    }

    /**
     * Stores each exit-dialog box twice: under its own key, "cbHistory" or "cbReminded", which the
     * dialog reads to preset the box, and through SettingsHelper, which onBackPressed reads.
     * commit runs for any id, writing only what was put.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.clrHistory:
                preferencesEditor.putBoolean("cbHistory", isChecked);
                setHistoryClearEnabled(getApplicationContext(), isChecked);
                break;
            case R.id.clrReminded:
                preferencesEditor.putBoolean("cbReminded", isChecked);
                setRemainingEnabled(getApplicationContext(), isChecked);
                break;
        }
        preferencesEditor.commit();
    }

    /**
     * One click handler for the bar, option menu, tab list and URL editor buttons, chosen by view
     * id. Most menu actions call hideOptionMenu first so the menu closes before the action changes
     * other views.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BTNBack:
                hideOptionMenu();
                BrowserWebView webView = (BrowserWebView) WebViewFragment.instance.webContainer.findViewById(currentTabId);
                // With no back history the tab returns to the home page instead.
                if (webView.canGoBack()) {
                    WebViewFragment.instance.pendingNewWindow = true;
                    webView.goBack();
                } else {
                    showHomeTab();
                }
                return;
            case R.id.BTNNext:
                hideOptionMenu();
                BrowserWebView webView1 = (BrowserWebView) WebViewFragment.instance.webContainer.findViewById(currentTabId);
                // With the web page hidden, forward means going back to it: loadQuery("", false)
                // only switches views and loads nothing. Otherwise it steps forward in the page
                // history, if there is any.
                if (WebViewFragment.instance.rootView.getVisibility() == View.GONE) {
                    loadQuery("", false);
                } else if (webView1.canGoForward()) {
                    webView1.goForward();
                }
                return;
            case R.id.BTNBookmark:
            case R.id.FLBookmark:
            	hideOptionMenu();
                WebViewFragment.instance.toggleBookmark();
                return;
            case R.id.FLDownload:
                hideOptionMenu();
                openDownloads();
                return;
            case R.id.FLHistory:
                hideOptionMenu();
                showHistoryFragment();
                return;
            case R.id.FLHomec:
                hideOptionMenu();
                showHomeTab();
                return;
            case R.id.FLIncognito:
                // Turning incognito on is immediate, while turning it off goes through the dialog,
                // which also offers to close all tabs.
                if (isIncognitoEnabled(getApplicationContext())) {
                    showIncognitoDialog();
                } else {
                    Toast.makeText(this, "Incognito Browsing is on", Toast.LENGTH_SHORT).show();
                    setIncognitoEnabled(getApplicationContext(), true);
                    updateIncognitoIcon((ImageView) findViewById(R.id.BTNIncognito));
                }
                hideOptionMenu();
                return;
            case R.id.FLMenu:
                // A second tap on the menu button closes the menu. Opening makes both views
                // visible before their animations start and clears the animations after 300 ms.
                if (optionLayout.getVisibility() == View.VISIBLE) {
                    hideOptionMenu();
                    return;
                }
                optionShed.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                optionShed.startAnimation(fadeInAnimation);
                optionLayout.startAnimation(slideUpAnimation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        optionLayout.clearAnimation();
                        optionShed.clearAnimation();
                    }
                }, 300);
                return;
            case R.id.FLNewTab:
                // A new tab starts on the home page, and FLRight is made visible after
                // showHomeTab, overriding what showHomeTab set.
                WebViewFragment.instance.openNewTab();
                hideTabList();
                showHomeTab();
                findViewById(R.id.FLRight).setVisibility(View.VISIBLE);
                return;
            case R.id.FLNight_Mode:
                hideOptionMenu();
                // Order: flip the flag, restyle home, save it, restyle the web views, then restyle
                // this activity. The darkness dialog opens only when switching to night. The home
                // thumbnail is retaken now if home is showing; otherwise thumbnailPending defers
                // it to the next showHomeTab.
                nightMode = !nightMode;
                HomeFragment.instance.updateTheme(nightMode);
                setNightMode(getApplicationContext(), nightMode);
                WebViewFragment.instance.applyNightMode(nightMode);
                applyTheme(nightMode);
                if (nightMode) {
                    showNightModeDialog();
                    Toast.makeText(this, "Night Mode is on", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Night Mode is off", Toast.LENGTH_SHORT).show();
                }
                if (HomeFragment.instance.rootView.getVisibility() == View.VISIBLE) {
                    captureHomeThumbnail();
                    return;
                } else {
                    thumbnailPending = Boolean.valueOf(true);
                    return;
                }
            case R.id.FLOption_Shed:
                hideOptionMenu();
                return;
            case R.id.FLTab:
                // Opens the tab list: thumbnails are refreshed first, then the list is shown,
                // faded in and made clickable. hideTabList undoes these steps.
                WebViewFragment.instance.refreshTabThumbnails();
                findViewById(R.id.BLVTab).setVisibility(View.VISIBLE);
                findViewById(R.id.FLNewTab).setVisibility(View.VISIBLE);
                findViewById(R.id.RVTabList).setVisibility(View.VISIBLE);
                findViewById(R.id.BLVTab).startAnimation(fadeInAnimation);
                findViewById(R.id.BLVTab).setClickable(true);
                tabListAdapter.notifyDataSetChanged();
                return;
            case R.id.LLDetectedPhotos:
                hideOptionMenu();
                startActivity(new Intent(this, ImageListActivity.class));
                return;
            case R.id.LLDetectedVideos:
                hideOptionMenu();
                WebViewFragment.instance.showVideoDialog();
                return;
            case R.id.ivEngine:
                showEngineChooser();
                return;
            case R.id.tvGo:
                String input = "" + searchEditText.getText();
                // Empty or whitespace-only input shows a toast and loads nothing.
                if (input.trim().length() > 0) {
                    loadQuery(input, true);
                    urlEditor.setVisibility(View.GONE);
                    suggestionsView.setVisibility(View.GONE);
                    return;
                }
                Toast.makeText(getApplicationContext(), "Please enter keywords or URL", Toast.LENGTH_LONG).show();
                return;
            case R.id.tvcom:
                // The three shortcut keys append their text and move the cursor to the end, so
                // typing continues after it.
                searchEditText.setText(searchEditText.getText() + ".com");
                searchEditText.setSelection(searchEditText.getText().length());
                return;
            case R.id.tvslash:
                searchEditText.setText(searchEditText.getText() + "/");
                searchEditText.setSelection(searchEditText.getText().length());
                return;
            case R.id.tvwww:
                searchEditText.setText(searchEditText.getText() + "www.");
                searchEditText.setSelection(searchEditText.getText().length());
                return;
            default:
                return;
        }
    }

	/**
	 * Setup order matters: screen size goes into SettingsHelper before captureHomeThumbnail crops
	 * with it, nightColors is filled before applyTheme indexes it, instance and preferences are
	 * set before any click can use them, and the views and tab adapter exist before applyTheme and
	 * updateIncognitoIcon touch them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        Collections.addAll(nightColors, transparencyColors);
        // After the reversal, index i in nightColors holds the entry i places from the end of
        // transparencyColors.
        Collections.reverse(nightColors);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        nightMode = isNightMode(getApplicationContext());
        instance = this;
        historyManager = BookmarkDatabase.getInstance(instance);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferencesEditor = preferences.edit();
        showHomeFragment();

        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_slide_down);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.option_fade_out);
        rightInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
        rightOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
        leftOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
        leftInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
        newWindowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
        pageLoadAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
        optionLayout = findViewById(R.id.RLOption);
        optionShed = findViewById(R.id.FLOption_Shed);
        tabsCounter = findViewById(R.id.TVTabs);
        urlEditor = findViewById(R.id.urlEditor);
        suggestionsView = findViewById(R.id.urlSuggestions);
        backButton = findViewById(R.id.BTNBack);
        nextButton = findViewById(R.id.BTNNext);
        homeButton = findViewById(R.id.FLHomec);
        bookmarkButton = findViewById(R.id.BTNBookmark);
        searchEditText = findViewById(R.id.etSearch);
        bottomBar = findViewById(R.id.LLBottomBar);
        engineButton = findViewById(R.id.ivEngine);
        videoLayout = findViewById(R.id.videoLayout);
        photosCounter = findViewById(R.id.TVPhotosCounter);
        videosCounter = findViewById(R.id.TVVideosCounter);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                // Actions other than done return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String input = "" + searchEditText.getText();
                    if (input.trim().length() > 0) {
                        urlEditor.setVisibility(View.GONE);
                        suggestionsView.setVisibility(View.GONE);
                        loadQuery(input, true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter keywords or URL", Toast.LENGTH_LONG).show();
                    }
                } else {
                    handled = false;
                }
                return handled;
            }
        });
        // The suggestions list shows only while the search field has focus.
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                suggestionsList.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        showWebFragment();
        urlEditor = findViewById(R.id.urlEditor);
        suggestionsView = findViewById(R.id.urlSuggestions);
        // Shows the suggestions panel whenever the height check judges the keyboard to be up, and
        // hides it otherwise.
        addKeyboardListener(new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                suggestionsView.setVisibility(keyboardVisible ? View.VISIBLE : View.GONE);
            }
        });
        TextView searchTextView = findViewById(R.id.tvGo);
        searchTextView.setTypeface(loadAppTypeface(getApplicationContext()));
        searchTextView.setOnClickListener(this);
        this.suggestionsList = findViewById(R.id.recyclerVisited);
        suggestionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        addKeyboardListener(new KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                suggestionsView.setVisibility(keyboardVisible ? View.VISIBLE : View.GONE);
            }
        });
        findViewById(R.id.FLMenu).setOnClickListener(this);
        findViewById(R.id.FLHistory).setOnClickListener(this);
        findViewById(R.id.BTNBookmark).setOnClickListener(this);
        findViewById(R.id.FLOption_Shed).setOnClickListener(this);
        findViewById(R.id.FLLeft).setOnClickListener(this);
        findViewById(R.id.FLRight).setOnClickListener(this);
        findViewById(R.id.FLBookmark).setOnClickListener(this);
        findViewById(R.id.FLBookmarkh).setOnClickListener(this);
        findViewById(R.id.FLHome).setOnClickListener(this);
        findViewById(R.id.FLIncognito).setOnClickListener(this);
        findViewById(R.id.FLTab).setOnClickListener(this);
        findViewById(R.id.FLNewTab).setOnClickListener(this);
        findViewById(R.id.FLDownload).setOnClickListener(this);
        findViewById(R.id.FLNight_Mode).setOnClickListener(this);
        findViewById(R.id.tvwww).setOnClickListener(this);
        findViewById(R.id.tvslash).setOnClickListener(this);
        findViewById(R.id.tvcom).setOnClickListener(this);
        findViewById(R.id.LLDetectedPhotos).setOnClickListener(this);
        findViewById(R.id.LLDetectedVideos).setOnClickListener(this);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        engineButton.setOnClickListener(this);
        // "enginePos" defaults to 0, the first engine, when none was chosen.
        engineButton.setImageResource(engineIcons[preferences.getInt("enginePos", 0)]);
        setRightButtonVisible(Boolean.valueOf(false));
        updateIncognitoIcon((ImageView) findViewById(R.id.BTNIncognito));
        tabListView = findViewById(R.id.RVTabList);
        // The adapter gets the tabs list itself, so changes to tabs reach it once a notify call
        // follows.
        tabListAdapter = new TabListAdapter(instance.tabs);
        tabListView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // stackFromEnd fills the list from the bottom, so the last tabs sit nearest the bar.
        layoutManager.setStackFromEnd(true);
        tabListView.setLayoutManager(layoutManager);
        tabListView.setItemAnimator(new DefaultItemAnimator());
        tabListView.setAdapter(tabListAdapter);

        TabSwipeCallback callback = new TabSwipeCallback(tabListAdapter);
        new ItemTouchHelper(callback).attachToRecyclerView(tabListView);
        captureHomeThumbnail();
        applyTheme(nightMode);
        try {
            // Face-down runs only when the "faceDown" preference is on; "selectedPos" defaults to
            // 0, going to the home screen.
            if (preferences.getBoolean("faceDown", false)) {
                selectedPosition = preferences.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // get(0) throws when there is no accelerometer. The catch then leaves face-down
                // off.
                faceSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(faceDownListener, faceSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pauses each tab's web view and stops the face-down listener while the activity is in the
     * background.
     */
    public void onPause() {
        for (int i = 0; i < tabs.size(); i++) {
            ((BrowserWebView) WebViewFragment.instance.webContainer.findViewById(tabs.get(i).getTabId())).onPause();
        }
        if (faceSensor != null) {
            sensorManager.unregisterListener(faceDownListener);
        }
        super.onPause();
    }

    public void onResume() {
        // Each tab resumes inside its own try, so one failed lookup or cast does not skip the
        // others.
        for (int i = 0; i < tabs.size(); i++) {
            try {
                ((BrowserWebView) WebViewFragment.instance.webContainer.findViewById(tabs.get(i).getTabId())).onResume();
            } catch (Exception ignored) {
            }
        }
        // onPause unregisters the face-down listener, so it is registered again here, and face
        // down acts again.
        faceDownTriggered = false;
        if (faceSensor != null) {
            sensorManager.registerListener(faceDownListener, faceSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        super.onResume();
    }

    /**
     * Runs on each edit. It filters the full history copy each time, so deleting characters widens
     * the list again. The emptiness check also keeps it away from suggestionAdapter, which
     * showSearchBar creates only for a non-empty history.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!filteredHistory.isEmpty()) {
            List<HistoryItem> filterList = filterHistory(filteredHistory, "" + s);
            suggestionAdapter.updateItems(filterList);
            suggestionsList.scrollToPosition(0);
        }
    }

    /**
     * Fades the tab list out and blocks clicks on it at once, then hides it after 200 ms.
     */
    public void hideTabList() {
        findViewById(R.id.BLVTab).startAnimation(fadeOutAnimation);
        findViewById(R.id.BLVTab).setClickable(false);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.RVTabList).setVisibility(View.GONE);
                findViewById(R.id.BLVTab).setVisibility(View.GONE);
                findViewById(R.id.FLNewTab).setVisibility(View.GONE);
            }
        }, 200);
    }

    /**
     * Opens the URL editor with the keyboard and rebuilds suggestions from stored history on each
     * call. On the home page the field starts empty; on a web page it keeps its text.
     */
    public void showSearchBar() {
        urlEditor.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        history = historyManager.getHistory();
        if (HomeFragment.instance.rootView.getVisibility() == View.VISIBLE) {
            searchEditText.setText("");
        }
        // The loaded history is reversed in place, so the list shows it in the opposite order to
        // getHistory.
        Collections.reverse(history);
        filteredHistory = new ArrayList<>(history);
        if (history.isEmpty()) {
            suggestionsList.setVisibility(View.GONE);
        } else {
            // Both listeners act the same: from home, loadQuery switches to the web page and loads
            // the url; on a web page the url goes straight into the current tab. Either way the
            // editor and suggestions close.
            suggestionAdapter = new HistoryAdapter(getApplicationContext(), history, new HistoryAdapter.HistoryClickListener() {
                @Override
                public void onHistoryClick(HistoryItem item) {
                    if (WebViewFragment.instance.rootView.getVisibility() != View.VISIBLE) {
                        loadQuery(item.url, true);
                    } else {
                        ((BrowserWebView) WebViewFragment.instance.webContainer.findViewById(currentTabId)).loadUrl(item.url);
                    }
                    urlEditor.setVisibility(View.GONE);
                    suggestionsView.setVisibility(View.GONE);
                }
            }, null, new HistoryAdapter.HistoryActionListener() {
                @Override
                public void onHistoryAction(HistoryItem item) {
                    if (WebViewFragment.instance.rootView.getVisibility() != View.VISIBLE) {
                        loadQuery(item.url, true);
                    } else {
                        ((BrowserWebView) WebViewFragment.instance.webContainer.findViewById(currentTabId)).loadUrl(item.url);
                    }
                    urlEditor.setVisibility(View.GONE);
                    suggestionsView.setVisibility(View.GONE);
                }
            });
            suggestionsList.setAdapter(suggestionAdapter);
        }
    }

    /**
     * Callback for addKeyboardListener; true means the keyboard was judged shown.
     */
    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    /**
     * Dragging up or down reorders the tabs. Swiping left or right closes a tab.
     */
    public class TabSwipeCallback extends ItemTouchHelper.SimpleCallback {
        private TabListAdapter tabAdapter;

        public TabSwipeCallback(TabListAdapter adapter) {
            // Dragging is allowed up and down, swiping left and right.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            tabAdapter = adapter;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The swiped tab's web view is looked up before anything is removed, since the adapter
            // position is still its index in tabs.
            BrowserWebView webView = (BrowserWebView) WebViewFragment.instance.webContainer.findViewById(tabs.get(viewHolder.getAdapterPosition()).getTabId());
            int i = 0;
            // Removes this tab's snapshots; i-- after a removal rechecks the same index, which now
            // holds the next item. Example: ids 5, 5, 7 while closing tab 5 removes index 0 twice,
            // leaving only 7.
            while (i < instance.mediaItems.size()) {
                if (instance.mediaItems.get(i).id == webView.getId()) {
                    instance.mediaItems.remove(i);
                    i--;
                }
                i++;
            }
            webView.setVisibility(View.GONE);
            webView.destroy();
            // Closing the current tab moves to a neighbour: the one before it, or the one after
            // for the first tab, unless it is the only tab. The neighbour's url, title and favicon
            // fill the search bar, and the download button shows only when a detected video
            // matches both its tab id and its current url.
            if (currentTabId == tabs.get(viewHolder.getAdapterPosition()).getTabId()) {

                BrowserWebView current;
                TabItem tbItem;
                Log.e("possss", String.valueOf(viewHolder.getAdapterPosition()));
                boolean isDefined = false;

                if (viewHolder.getAdapterPosition() != 0) {
                    current = (BrowserWebView) WebViewFragment.instance.webContainer.findViewById(tabs.get(viewHolder.getAdapterPosition() - 1).getTabId());
                    tbItem = tabs.get(viewHolder.getAdapterPosition() - 1);
                    // A neighbour on the home page has home shown for it.
                    if (tbItem.getOnHomePage()) {
                        showHomeTab();
                    }
                    instance.searchEditText.setText(current.getUrl());
                    WebViewFragment.instance.searchText.setText(current.getTitle());
                    // Any exception while setting the favicon falls back to the globe icon.
                    try {
                        WebViewFragment.instance.faviconView.setImageBitmap(current.getFavicon());
                    } catch (Exception e) {
                        WebViewFragment.instance.faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe));
                    }
                    for (i = 0; i < WebViewFragment.instance.detectedVideos.size(); i++) {
                        SessionItem item = WebViewFragment.instance.detectedVideos.get(i);
                        if (current.getId() == item.getTabId() && current.getUrl().equals(item.getUrl())) {
                           WebViewFragment.instance.downloadFab.setVisibility(View.VISIBLE);
                            isDefined = true;
                            break;
                        }
                    }
                    if (!isDefined) {
                        WebViewFragment.instance.downloadFab.setVisibility(View.GONE);
                    }
                    current.setVisibility(View.VISIBLE);
                    currentTabId = current.getId();
                    // The neighbour's card is redrawn so it reflects its new state.
                    tabAdapter.notifyItemChanged(viewHolder.getAdapterPosition() - 1);
                } else if (tabs.size() != 1) {
                    // For the first tab the following tab takes over; it is set visible before its
                    // url and title are read.
                    current = (BrowserWebView) WebViewFragment.instance.webContainer.findViewById(tabs.get(viewHolder.getAdapterPosition() + 1).getTabId());
                    tbItem = tabs.get(viewHolder.getAdapterPosition() + 1);
                    if (tbItem.getOnHomePage()) {
                        showHomeTab();
                    }
                    current.setVisibility(View.VISIBLE);
                    instance.searchEditText.setText(current.getUrl());
                    WebViewFragment.instance.searchText.setText(current.getTitle());

                    try {
                        WebViewFragment.instance.faviconView.setImageBitmap(current.getFavicon());
                    } catch (Exception ex) {
                        WebViewFragment.instance.faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.browser_globe));
                    }
                    for (i = 0; i < WebViewFragment.instance.detectedVideos.size(); i++) {
                        SessionItem item = WebViewFragment.instance.detectedVideos.get(i);
                        if (current.getId() == item.getTabId() && current.getUrl().equals(item.getUrl())) {
                            WebViewFragment.instance.downloadFab.setVisibility(View.VISIBLE);
                            isDefined = true;
                            break;
                        }
                    }
                    if (!isDefined) {
                        WebViewFragment.instance.downloadFab.setVisibility(View.GONE);
                    }
                    currentTabId = current.getId();
                    tabAdapter.notifyItemChanged(viewHolder.getAdapterPosition() + 1);
                }
            }
            // The adapter position is read before notifyItemRemoved, so the list and the adapter
            // drop the same row. Closing the last tab opens a fresh one on the home page and
            // closes the list.
            tabs.remove(viewHolder.getAdapterPosition());
            tabAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
            if (tabs.size() == 0) {
                WebViewFragment.instance.openNewTab();
                showHomeTab();
                hideTabList();
            }
            // The counter shows the tab count after the removal.
            tabsCounter.setText(String.valueOf(tabs.size()));
           // After 1000 ms the adapter is set again, which makes the list rebind every row from
           // the changed tabs.
           new Handler().postDelayed(new Runnable() {
                public void run() {
                    tabListView.setAdapter(tabAdapter);
                }
            }, 1000);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Moves the tab from the dragged position to the target position in tabs, tells the
            // adapter and vibrates for 70 ms on each step. Returning false tells ItemTouchHelper
            // the move was not done, so it skips its onMoved callback; the list and adapter have
            // already changed here.
            TabItem tab = tabs.get(viewHolder.getAdapterPosition());
            tabs.remove(viewHolder.getAdapterPosition());
            tabs.add(target.getAdapterPosition(), tab);
            tabAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(70);
            return false;
        }
    }
}
