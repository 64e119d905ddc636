/*
 * Shows browsing history as a vertical list and lets the user open, swipe away or clear entries,
 * keeping the in-memory list, the adapter and the database in step. onCreateView loads the
 * database's history and reverses it so the last returned entry is on top. It wires the adapter
 * and swipe handler only when that list is non-empty. Removals by swipe, by the adapter's remove
 * action or by the clear dialog edit historyItems first, then notify the adapter, then call the
 * database. Opening an entry loads it in the current tab's WebView, reveals WebViewFragment with
 * an animation and hides this view after 300 ms.
 */
package com.example.browser.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.browser.Activity.MainActivity;
import com.example.browser.adapter.HistoryAdapter;
import com.example.browser.model.HistoryItem;
import com.example.browser.model.TabItem;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.SettingsHelper;
import com.example.browser.settings.web.BrowserWebView;

import java.util.ArrayList;
import java.util.Collections;

import vault.goldclock.R;

public class HistoryFragment extends Fragment {

    private RecyclerView recyclerView;

    BookmarkDatabase database;
    /**
     * Starts empty but is replaced in onCreateView by the database list. Every removal path edits
     * this same list object, so the indices passed to notifyItemRemoved are positions in this
     * list.
     */
    ArrayList<HistoryItem> historyItems = new ArrayList<>();
    TextView emptyView;
    HistoryAdapter adapter;
    public View rootView;
    LinearLayoutManager layoutManager;

    /**
     * Static handle assigned in onCreateView, so it points at the fragment whose view was created
     * most recently and is null before any.
     */
    public static HistoryFragment instance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The flag goes on the host activity's window, not this view, so onDestroyView clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // Needs MainActivity.instance and its rightInAnimation to exist already, because the view
        // slides in as soon as it is inflated.
        rootView.startAnimation(MainActivity.instance.rightInAnimation);

        instance = this;

        //OnClick Back button
        rootView.findViewById(R.id.FLBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.instance.onBackPressed();
            }
        });

        //OnClick delete button
        rootView.findViewById(R.id.BTNClearH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear dialog is reached only with a non-empty list, which also means
                // onCreateView built the adapter that the dialog's clear action notifies.
                if (historyItems.isEmpty()) {
                    Toast.makeText(MainActivity.instance, "No History to clear", Toast.LENGTH_SHORT).show();
                } else {
                    showClearDialog();
                }
            }
        });

        //TypeFace
        TextView text2 = (TextView) rootView.findViewById(R.id.toolbar_title);
        text2.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));

        emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);

        database = BookmarkDatabase.getInstance(MainActivity.instance);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // vertical list
        layoutManager = new LinearLayoutManager(MainActivity.instance, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // load history
        historyItems = database.getHistory();
        // Reverses in place. For database order [a, b, c] the list shows c, b, a, so the entry
        // returned last appears first.
        Collections.reverse(historyItems);

        //ColorChange
        if (SettingsHelper.isNightMode(MainActivity.instance)) {
            rootView.findViewById(R.id.activity_history).setBackgroundColor(Color.parseColor("#000000"));
            rootView.findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor("#272726"));
            ((TextView) rootView.findViewById(R.id.toolbar_title)).setTextColor(this.getResources().getColor(R.color.night_tab_text));
            rootView.findViewById(R.id.BTNBack).setBackgroundResource(R.drawable.night_back);
            ((TextView) rootView.findViewById(R.id.BTNClearH)).setTextColor(this.getResources().getColor(R.color.night_tab_text));
        }

        // With no history neither the adapter nor the swipe helper is attached, and this class
        // never adds items later, so the empty text stays shown.
        if (historyItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            adapter = new HistoryAdapter(MainActivity.instance, historyItems,
                    // click listener
                    new HistoryAdapter.HistoryClickListener() {
                        @Override
                        public void onHistoryClick(HistoryItem item) {
                            // Always passes true, so openHistoryItem both hides the active WebView
                            // and loads the URL in it.
                            openHistoryItem(item.url, true);
                        }
                    },
                    // long click
                    new HistoryAdapter.HistoryLongClickListener() {
                        @Override
                        public void onHistoryLongClick(HistoryItem item) {
                            // A long press only repeats the swipe hint; removal itself happens by
                            // swipe or by the remove action.
                            Snackbar snackbar1 = Snackbar.make(recyclerView, "Swipe history card to remove history item", Snackbar.LENGTH_LONG);
                            TextView textView = (TextView) snackbar1.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar1.show();
                        }
                    },
                    // remove
                    new HistoryAdapter.HistoryActionListener() {
                        @Override
                        public void onHistoryAction(HistoryItem item) {
                            // indexOf falls back to identity because HistoryItem does not override
                            // equals, so the item must be the same object that sits in
                            // historyItems.
                            int pos = historyItems.indexOf(item);
                            historyItems.remove(pos);
                            // The list shrinks before the adapter is told which position went
                            // away. The database call afterwards receives only the URL.
                            adapter.notifyItemRemoved(pos);
                            database.deleteHistory(item.url);
                            updateEmptyState();
                        }
                    }
            );

            recyclerView.setAdapter(adapter);

            // Swipe to delete - Item Touch Helper, swipe left or right
            ItemTouchHelper.SimpleCallback simpleCallback =
                    new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder s, RecyclerView.ViewHolder d) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                            // The position is read at swipe time, so it reflects earlier removals.
                            // For example, after position 0 is removed from three items, swiping
                            // the former second item yields 0.
                            int pos = viewHolder.getAdapterPosition();

                            HistoryItem item = historyItems.get(pos);
                            historyItems.remove(pos);
                            adapter.notifyItemRemoved(pos);

                            database.deleteHistory(item.url);

                            // Shows the empty text once the last item has been swiped away, and
                            // hides it otherwise.
                            updateEmptyState();
                        }
                    };

            new ItemTouchHelper(simpleCallback).attachToRecyclerView(recyclerView);
        }

        return rootView;
    }

    /**
     * Builds a custom dialog from exit_dialogb. The cancel row only dismisses it, while the exit
     * row dismisses it and then asks the database to clear all history.
     */
    private void showClearDialog() {
        final Dialog dialog = new Dialog(MainActivity.instance, R.style.CustomDialogThemeb);
        LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.exit_dialogb, null);
        dialog.setContentView(dialogView);

        TextView clear_text = (TextView) dialogView.findViewById(R.id.tvOk);
        TextView tvDialogText = (TextView) dialogView.findViewById(R.id.tv_dialogText);
        TextView tvcancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        clear_text.setText("CLEAR");
        clear_text.setTextColor(getResources().getColor(R.color.deep_grey_dark));
        tvDialogText.setText("Clear history?");
        clear_text.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        tvcancel.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));
        tvDialogText.setTypeface(SettingsHelper.loadAppTypeface(getActivity()));

        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

        //Adding the Night Mode
        if (SettingsHelper.isNightMode(getActivity())) {
            dialogView.findViewById(R.id.LLMain).setBackgroundResource(R.drawable.night_edit_text_bg);
            ((TextView) dialogView.findViewById(R.id.tvOk)).setTextColor(getResources().getColor(R.color.night_text));
            tvDialogText.setTextColor(getResources().getColor(R.color.night_text));
            ((TextView) dialogView.findViewById(R.id.tvCancel)).setTextColor(getResources().getColor(R.color.night_text));
        }

        //Clearing the history
        dialogView.findViewById(R.id.rlExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                // The list is emptied only when clearHistory reports success, so a failed clear
                // leaves the screen unchanged.
                if (database.clearHistory()) {
                    // The size is captured before clear(), because afterwards it is 0. With 5
                    // items this notifies a removed range starting at 0 with a count of 5.
                    final int size = historyItems.size();
                    historyItems.clear();
                    adapter.notifyItemRangeRemoved(0, size);
                    emptyView.setVisibility(View.VISIBLE);
                }

            }
        });
        dialog.show();
    }

    private void updateEmptyState() {
        if (historyItems.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows url in the current tab's WebView and switches the screen from this fragment to
     * WebViewFragment. newTab is unboxed, so null throws NullPointerException. When it is true,
     * the active WebView is hidden and loadUrl starts the load.
     */
    public void openHistoryItem(String url, Boolean newTab) {
        // open in current tab

        for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
            TabItem tab = MainActivity.instance.tabs.get(i);
            View v = WebViewFragment.instance.webContainer.findViewById(tab.getTabId());
            v.setVisibility(View.GONE);
        }

        View v2 = WebViewFragment.instance.webContainer.findViewById(MainActivity.instance.currentTabId);
        v2.setVisibility(View.VISIBLE);

        BrowserWebView activeWebView = (BrowserWebView) WebViewFragment.instance.webContainer.findViewById(MainActivity.instance.currentTabId);

        if (newTab) {
            activeWebView.setVisibility(View.GONE);
            activeWebView.loadUrl(url);
        }

        // ================= UI Animation ================= //

        rootView.startAnimation(MainActivity.instance.leftOutAnimation);

        WebViewFragment.instance.rootView.setVisibility(View.VISIBLE);
        WebViewFragment.instance.rootView.startAnimation(MainActivity.instance.rightInAnimation);

        // If the home screen is showing, it is hidden so that the WebViewFragment page is what the
        // user sees.
        if (HomeFragment.instance.rootView.getVisibility() == View.VISIBLE) {
            HomeFragment.instance.rootView.setVisibility(View.GONE);
            WebViewFragment.instance.rootView.setVisibility(View.VISIBLE);
        }

        // Finds the TabItem for currentTabId, copies the WebView's URL into it when that URL is
        // non-null, and marks the tab as off the home page. The break stops at the first match.
        for (int i = 0; i < MainActivity.instance.tabs.size(); i++) {
            TabItem tab = MainActivity.instance.tabs.get(i);

            if (tab.getTabId() == MainActivity.instance.currentTabId) {

                BrowserWebView webView = (BrowserWebView) WebViewFragment.instance.rootView.findViewById(MainActivity.instance.currentTabId);
                if (webView.getUrl() != null) {
                    tab.setUrl(webView.getUrl());
                }

                tab.setOnHomePage(false);
                break;
            }
        }

        // The history view is hidden only after 300 ms, so it stays on screen while
        // leftOutAnimation plays. After that the navigation state is refreshed and onBackPressed
        // runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.GONE);

                MainActivity.instance.updateNavigationState();
                MainActivity.instance.onBackPressed();

            }
        }, 300);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Check is history page visited or not
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
        SharedPreferences.Editor editor = sharedPreference.edit();
        // A missing key reads as false, so the swipe hint shows only on the first visit. commit
        // writes synchronously, so the flag is stored before this method returns.
        boolean isHistoryVisited = sharedPreference.getBoolean("isHistoryVisited", false);

        if (!isHistoryVisited) {
            // recyclerView was assigned in onCreateView, which runs before onActivityCreated, so
            // the Snackbar has a view to attach to.
            Snackbar snackbar1 = Snackbar.make(recyclerView, "Swipe history card to remove history item", Snackbar.LENGTH_LONG);
            TextView textView = (TextView) snackbar1.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar1.show();
            editor.putBoolean("isHistoryVisited", true);
            editor.commit();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag before super removes the keep-screen-on flag set in onCreateView while
        // getActivity() still returns the host activity.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }
}
