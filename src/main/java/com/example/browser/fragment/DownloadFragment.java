/*
 * Displays the shared download list in a vertical RecyclerView and removes an entry, with an
 * animation, when a "NOTIFY_ACTION" broadcast carries its id. onCreateView builds the list and
 * stores the fragment in the static instance, and the receiver later notifies that instance's
 * adapter. The receiver listens only between onResume and onPause, so broadcasts sent while the
 * fragment is paused are not seen.
 */
package com.example.browser.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.browser.Activity.DownloadActivity;
import com.example.browser.Activity.MainActivity;
import com.example.browser.adapter.DownloadAdapter;
import com.example.browser.settings.SettingsHelper;

import vault.goldclock.R;

/**
 * List of downloads backed by the shared DownloadActivity.downloads. Entries are removed when a
 * "NOTIFY_ACTION" broadcast names their id.
 */
public class DownloadFragment extends Fragment {
    /**
     * Set in onCreateView. The receiver reaches the adapter through this field rather than its own
     * fragment, so it updates whichever fragment created its view last.
     */
    public static DownloadFragment instance;
    View rootView;
    public RecyclerView recyclerView;
    public DownloadAdapter adapter;
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // List removal and adapter notification run on the UI thread, where RecyclerView
            // changes must be made.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // -20 marks a missing extra, so such a broadcast changes nothing; an
                        // actual id of -20 would also be ignored.
                        int download = intent.getIntExtra("Download_Id", -20);
                        if (download != -20) {
                            for (int i = 0; i < DownloadActivity.downloads.size(); i++) {
                                // Each match is removed and its position reported at once, which
                                // keeps the adapter's positions in step with the list. Any
                                // exception in the loop is swallowed.
                                if (DownloadActivity.downloads.get(i).getId() == download) {
                                    DownloadActivity.downloads.remove(i);
                                    instance.adapter.notifyItemRemoved(i);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_task, container, false);

        instance = this;

        // Checked once at creation; the empty label is not shown later when the receiver empties
        // the list.
        if (DownloadActivity.downloads.isEmpty()) {
            rootView.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.RVDownloadList);
        // The adapter holds the shared list itself, so removals from downloads are what
        // notifyItemRemoved reports.
        adapter = new DownloadAdapter(DownloadActivity.downloads, true);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Night mode is read through MainActivity.instance and only swaps the background to black;
        // the light colors come from the layout.
        if (SettingsHelper.isNightMode(MainActivity.instance)){
            rootView.findViewById(R.id.activity_task).setBackgroundColor(Color.parseColor("#000000"));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Registered here and unregistered in onPause(), so the two calls must stay paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_ACTION");
        getActivity().registerReceiver(this.downloadReceiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that was never registered throws, so this relies on onResume() having
        // run.
        getActivity().unregisterReceiver(this.downloadReceiver);
        super.onPause();
    }
}
