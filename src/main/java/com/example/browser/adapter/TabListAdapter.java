/*
 * Lists the open browser tabs, one row each, with title, screenshot and a border on the current
 * tab, and handles opening and closing tabs. The adapter holds no view state of its own: it finds
 * each tab's live WebView in WebViewFragment.instance.webContainer by tab id. It also updates
 * shared UI on MainActivity.instance and WebViewFragment.instance: the search bar, favicon,
 * counters, download button and bookmark icon. Closing a tab destroys its WebView, drops its
 * videos and media items, moves the current tab to a neighbour when needed, and opens a fresh tab
 * when none are left.
 */
package com.example.browser.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.browser.Activity.MainActivity;
import com.example.browser.fragment.HomeFragment;
import com.example.browser.fragment.WebViewFragment;
import com.example.browser.model.SessionItem;
import com.example.browser.model.TabItem;
import com.example.browser.settings.SettingsHelper;
import com.example.browser.settings.web.BrowserWebView;

import java.util.ArrayList;

import vault.goldclock.R;

public class TabListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference; the close handler removes entries from this list directly.
     */
    private ArrayList<TabItem> tabs;

    public TabListAdapter(ArrayList<TabItem> tabItems) {
        tabs = tabItems;
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((TabViewHolder) viewHolder, position);
    }

    /**
     * Binds the title, screenshot and highlight. A null entry leaves the recycled row showing
     * whatever it showed before.
     */
    public void bindViewHolder(final TabViewHolder holder, int position) {
        final TabItem tab = tabs.get(position);
        if (tab != null) {
            // The title comes from the live WebView whose view id equals the tab id. A null or
            // empty title is shown as "Home".
            String title = ((WebView) WebViewFragment.instance.webContainer.findViewById(tab.getTabId())).getTitle();
            if (title == null || title.equals("")) {
                holder.title.setText("Home");
            } else {
                holder.title.setText(title);
            }
            // While the tab is on the home page the row shows "Home", overriding any page title.
            if (tab.getOnHomePage()) {
                holder.title.setText("Home");
            }
            // With no screenshot, the recycled row keeps its previous image.
            if (tab.getScreenshot() != null) {
                holder.screenshot.setImageBitmap(tab.getScreenshot());
            }
            // Rows for other tabs get a transparent background explicitly, because a recycled row
            // may still carry the border.
            if (MainActivity.instance.currentTabId == tab.getTabId()) {
                holder.tabContainer.setBackgroundResource(R.drawable.border);
            } else {
                holder.tabContainer.setBackgroundColor(Color.parseColor("#00000000"));
            }
            // The long press only vibrates for 70 ms. Returning false leaves the press unconsumed,
            // so lifting the finger still triggers the open handler.
            holder.openButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((Vibrator) holder.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(70L);
                    return false;
                }
            });
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row whose removal is already pending has no adapter position. A second tap
                    // on its close button is ignored.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((BrowserWebView) WebViewFragment.instance.webContainer.findViewById(tabs.get(holder.getAdapterPosition()).getTabId())).destroy();
                    // After a removal the next entry slides into index i, so i is stepped back to
                    // recheck it. With two videos for tab 5 at indexes 0 and 1, both are removed.
                    for (int i = 0; i < WebViewFragment.instance.detectedVideos.size(); i++) {
                        if (tab.getTabId() == WebViewFragment.instance.detectedVideos.get(i).getTabId()) {
                            WebViewFragment.instance.detectedVideos.remove(i);
                            i--;
                        }
                    }
                    for (int i = 0; i < MainActivity.instance.mediaItems.size(); i++) {
                        if (MainActivity.instance.mediaItems.get(i).id == tab.getTabId()) {
                            MainActivity.instance.mediaItems.remove(i);
                            i--;
                        }
                    }
                    // Closing the current tab switches to its neighbour
                    if (MainActivity.instance.currentTabId == tabs.get(holder.getAdapterPosition()).getTabId()) {
                        // For the first row the neighbour is the next row. If it is the only tab,
                        // nothing is switched here, and the empty-list branch below opens a new
                        // tab.
                        if (holder.getAdapterPosition() == 0) {
                            if (tabs.size() != 1) {
                                int index = holder.getAdapterPosition() + 1;
                                BrowserWebView tabView = WebViewFragment.instance.webContainer.findViewById(tabs.get(index).getTabId());
                                // A neighbour on the home page also brings up the home view.
                                // Its URL and title are copied into the bars either way.
                                if (tabs.get(index).getOnHomePage()) {
                                    MainActivity.instance.showHomeTab();
                                }
                                MainActivity.instance.searchEditText.setText(tabView.getUrl());
                                WebViewFragment.instance.searchText.setText(tabView.getTitle());
                                try {
                                    WebViewFragment.instance.faviconView.setImageBitmap(tabView.getFavicon());
                                } catch (Exception e) {
                                    WebViewFragment.instance.faviconView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.browser_globe));
                                }
                                // The download button shows only when a detected video has
                                // the neighbour's id as its index and the neighbour's URL.
                                Boolean found = false;
                                for (int i2 = 0; i2 < WebViewFragment.instance.detectedVideos.size(); i2++) {
                                    SessionItem session = WebViewFragment.instance.detectedVideos.get(i2);
                                    // getId() equals the tab id here, because the view was looked
                                    // up by that id.
                                    if (tabView.getId() == session.getTabId() && tabView.getUrl().equals(session.getUrl())) {
                                        WebViewFragment.instance.downloadFab.setVisibility(View.VISIBLE);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    WebViewFragment.instance.downloadFab.setVisibility(View.GONE);
                                }
                                // The neighbour's WebView is revealed and made current.
                                // notifyItemChanged rebinds its row so the border moves to it.
                                tabView.setVisibility(View.VISIBLE);
                                MainActivity.instance.currentTabId = tabView.getId();
                                MainActivity.instance.tabListAdapter.notifyItemChanged(index);
                            }
                        } else {
                            // Any other row hands the current tab to the row just before it.
                            int index = holder.getAdapterPosition() - 1;
                            BrowserWebView tabView = WebViewFragment.instance.webContainer.findViewById(tabs.get(index).getTabId());
                            if (tabs.get(index).getOnHomePage()) {
                                MainActivity.instance.showHomeTab();
                            }
                            MainActivity.instance.searchEditText.setText(tabView.getUrl());
                            WebViewFragment.instance.searchText.setText(tabView.getTitle());
                            try {
                                WebViewFragment.instance.faviconView.setImageBitmap(tabView.getFavicon());
                            } catch (Exception e) {
                                WebViewFragment.instance.faviconView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.browser_globe));
                            }
                            Boolean found = false;
                            for (int i3 = 0; i3 < WebViewFragment.instance.detectedVideos.size(); i3++) {
                                SessionItem session = WebViewFragment.instance.detectedVideos.get(i3);
                                if (tabView.getId() == session.getTabId() && tabView.getUrl().equals(session.getUrl())) {
                                    WebViewFragment.instance.downloadFab.setVisibility(View.VISIBLE);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                WebViewFragment.instance.downloadFab.setVisibility(View.GONE);
                            }
                            tabView.setVisibility(View.VISIBLE);
                            MainActivity.instance.currentTabId = tabView.getId();
                            MainActivity.instance.tabListAdapter.notifyItemChanged(index);
                        }
                    }
                    // Removal comes after the switch because the switch reads the row's position.
                    // The same position is passed to notifyItemRemoved, since the adapter has not
                    // yet been told of the removal.
                    tabs.remove(holder.getAdapterPosition());
                    MainActivity.instance.tabListAdapter.notifyItemRemoved(holder.getAdapterPosition());
                    // When the last tab closes, a new tab is opened, the home view is shown and
                    // the tab list is closed.
                    if (tabs.size() == 0) {
                        WebViewFragment.instance.openNewTab();
                        MainActivity.instance.showHomeTab();
                        MainActivity.instance.hideTabList();
                    }
                    // The tab counter always shows the remaining tab count, including the
                    // replacement tab opened above.
                    MainActivity.instance.tabsCounter.setText(String.valueOf(tabs.size()));
                }
            });
            holder.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped tab becomes current before any view switching, and the lookups
                    // below read that id back.
                    MainActivity.instance.currentTabId = tab.getTabId();
                    if (!tab.getOnHomePage()) {
                        WebViewFragment.instance.rootView.setVisibility(View.VISIBLE);
                        // Every tab's WebView is hidden first, iterating
                        // MainActivity.instance.tabs, so only the chosen WebView stays visible.
                        for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
                            TabItem item = MainActivity.instance.tabs.get(i);
                            WebViewFragment.instance.webContainer.findViewById(item.getTabId()).setVisibility(View.GONE);
                        }
                        BrowserWebView tabView = WebViewFragment.instance.webContainer.findViewById(MainActivity.instance.currentTabId);
                        tabView.setVisibility(View.VISIBLE);
                        WebViewFragment.instance.searchText.setText(tabView.getTitle());
                        WebViewFragment.instance.faviconView.setImageBitmap(tab.getFavicon());
                        if (HomeFragment.instance.rootView.getVisibility() == View.VISIBLE) {
                            MainActivity.instance.loadQuery("", Boolean.valueOf(false));
                        }
                        // Photos and videos are counted by matching ids against the current tab.
                        // Three media items with this tab's id show "3".
                        int photos = 0;
                        for (int i2 = 0; i2 < MainActivity.instance.mediaItems.size(); i2++) {
                            if (MainActivity.instance.mediaItems.get(i2).id == MainActivity.instance.currentTabId) {
                                photos++;
                            }
                        }
                        MainActivity.instance.photosCounter.setText(photos + "");
                        int videos = 0;
                        for (int index2 = 0; index2 < WebViewFragment.instance.detectedVideos.size(); index2++) {
                            if (WebViewFragment.instance.detectedVideos.get(index2).getTabId() == MainActivity.instance.currentTabId) {
                                videos++;
                            }
                        }
                        MainActivity.instance.videosCounter.setText(videos + "");
                        MainActivity.instance.searchEditText.setText(tabView.getUrl());
                        // The download button shows only when a detected video matches both the
                        // current tab id and the WebView's URL.
                        Boolean found = false;
                        for (int i3 = 0; i3 < WebViewFragment.instance.detectedVideos.size(); i3++) {
                            SessionItem session = WebViewFragment.instance.detectedVideos.get(i3);
                            if (MainActivity.instance.currentTabId == session.getTabId() && tabView.getUrl().equals(session.getUrl())) {
                                WebViewFragment.instance.downloadFab.setVisibility(View.VISIBLE);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            WebViewFragment.instance.downloadFab.setVisibility(View.GONE);
                        }
                    } else {
                        // A tab on the home page brings the home view up if it is hidden. If the
                        // home view is already showing, FLRight is hidden for a non-empty URL and
                        // shown for a null URL; an empty URL leaves it as it was.
                        if (HomeFragment.instance.rootView.getVisibility() == View.GONE) {
                            MainActivity.instance.showHomeTab();
                        } else {
                            BrowserWebView tabView = WebViewFragment.instance.webContainer.findViewById(tab.getTabId());
                            if (tabView.getUrl() != null) {
                                if (!tabView.getUrl().equals("")) {
                                    MainActivity.instance.findViewById(R.id.FLRight).setVisibility(View.GONE);
                                }
                            } else {
                                MainActivity.instance.findViewById(R.id.FLRight).setVisibility(View.VISIBLE);
                            }
                        }

                        // A tab on the home page shows no page counts, so both counters reset to 0.
                        MainActivity.instance.videosCounter.setText("0");
                        MainActivity.instance.photosCounter.setText("0");
                    }
                    // The bookmark icon follows getBookmarked() and uses the night-mode drawable set
                    // when night mode is on.
                    if (SettingsHelper.isNightMode(MainActivity.instance)) {
                        if (tab.getBookmarked()) {
                            MainActivity.instance.bookmarkButton.setImageResource(R.drawable.night_bookmark_pressed);
                        } else {
                            MainActivity.instance.bookmarkButton.setImageResource(R.drawable.night_bookmark_unpress);
                        }
                    } else {
                        if (tab.getBookmarked()) {
                            MainActivity.instance.bookmarkButton.setImageResource(R.drawable.bookmark_pressed);
                        } else {
                            MainActivity.instance.bookmarkButton.setImageResource(R.drawable.bookmark_unpress);
                        }
                    }
                    // The tab list closes on every path through the open handler.
                    MainActivity.instance.hideTabList();
                }
            });
        }
    }

    /**
     * The row is inflated without attaching it to the parent, since RecyclerView attaches it.
     */
    public TabViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlayout_tablist, parent, false);
        TabViewHolder vh = new TabViewHolder(view);
        return vh;
    }

    public class TabViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageButton closeButton;
        LinearLayout openButton;
        ImageView screenshot;
        RelativeLayout tabContainer;
        /**
         * Holds the screen width as it was when the holder was created.
         */
        public int tabWidth = SettingsHelper.screenWidth;
        Context context;

        public TabViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.TVTitle);
            closeButton = itemView.findViewById(R.id.BTNClose);
            openButton = itemView.findViewById(R.id.LLOpen);
            screenshot = itemView.findViewById(R.id.IVWebSc);
            tabContainer = itemView.findViewById(R.id.RLOpenTab);
            // Kept for the vibrator lookup in the long-press handler.
            context = itemView.getContext();
        }
    }
}
