/*
 * Builds the downloads list screen. onCreateView reads downloads from BookmarkDatabase, shows "No
 * downloads" text when there are none, and binds the list to a RecyclerView through
 * DownloadAdapter with a vertical layout. It also records itself in the static instance field and
 * switches the background to black in night mode.
 */
package com.example.browser.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.browser.Activity.MainActivity;
import com.example.browser.adapter.DownloadAdapter;
import com.example.browser.model.DownloadTask;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.SettingsHelper;

import java.util.ArrayList;

import vault.goldclock.R;

public class DownloadsFragment extends Fragment {
    public ArrayList<DownloadTask> downloads = new ArrayList<>();
    public DownloadAdapter adapter;
    /**
     * Assigned in onCreateView, so it refers to the fragment whose view was created last, and it
     * is null before that.
     */
    public static DownloadsFragment instance;
    public RecyclerView recyclerView;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_task, viewGroup, false);
        instance = this;
        // Replaces the initial empty list, and this same list object is handed to the adapter
        // below.
        this.downloads = BookmarkDatabase.getInstance(getActivity()).getDownloads(Boolean.valueOf(false));
        // The empty text is only made visible here and is never hidden again by this class.
        if (this.downloads.isEmpty()) {
            ((TextView) this.rootView.findViewById(R.id.tvEmpty)).setText("No downloads");
            this.rootView.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
        }
        recyclerView = (RecyclerView) this.rootView.findViewById(R.id.RVDownloadList);
        adapter = new DownloadAdapter(this.downloads, false);
        // A fixed size lets RecyclerView skip re-measuring itself when item content changes.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // ColorChange
        if (SettingsHelper.isNightMode(MainActivity.instance)) {
            rootView.findViewById(R.id.activity_task).setBackgroundColor(Color.parseColor("#000000"));
        }
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }
}
