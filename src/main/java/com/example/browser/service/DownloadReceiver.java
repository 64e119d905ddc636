/*
 * Keeps the download list screen in step with running downloads by listening for local broadcasts
 * whose action is DownloadTask.LABEL_DOWNLOADING and whose "object of info" extra is a
 * DownloadTask sent by the download thread. Each broadcast is matched by id against the shared
 * static DownloadActivity.downloads list, and the matching entry gets the new size text, progress
 * and status. If that row is on screen in DownloadFragment's RecyclerView, its views are rewritten
 * for the status. A status of 4 also adds the task to DownloadsFragment's list and drops it from
 * the active list. register must run before updates are sent, and unregister detaches the instance
 * register created.
 */
package com.example.browser.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.example.browser.Activity.DownloadActivity;
import com.example.browser.adapter.DownloadAdapter;
import com.example.browser.fragment.DownloadFragment;
import com.example.browser.fragment.DownloadsFragment;
import com.example.browser.model.DownloadTask;

import vault.goldclock.R;

/**
 * Updates UI when downloading.
 */
public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Each call to register replaces this reference, and unregister removes only the instance held
     * here.
     */
    public static DownloadReceiver receiver;

    /*
     * Return DownloadViewHolder in RecyclerView of specific position.
     *
     * @param position item's position
     * @return item's DownloadViewHolder
     */
    public static DownloadAdapter.DownloadViewHolder getViewHolder(int position) {
        // findViewHolderForAdapterPosition returns null for a position that has no laid-out row,
        // so onReceive calls this only after isPositionVisible has returned true.
        return (DownloadAdapter.DownloadViewHolder) DownloadFragment.instance.recyclerView.findViewHolderForAdapterPosition(position);
    }

    /*
     * Register receiver.
     *
     * @param context
     */
    public static void register(Context context) {
        // A fresh receiver is built on every call and stored in the static field so that
        // unregister can find it later.
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadTask.LABEL_DOWNLOADING);
        // Registration goes through LocalBroadcastManager, so only broadcasts sent through the
        // same manager in this process arrive, such as DownloadThread.broadcastInfo.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /*
     * Unregister receiver.
     *
     * @param context
     */
    public static void unregister(Context context) {
        // Makes unregister do nothing if register was never called.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /*
     * Check whether the progress of item's position is visible.
     *
     * @param position item's position
     * @return visibility
     */
    public static boolean isPositionVisible(int position) {
        // The cast needs the list to use a LinearLayoutManager, and it reads
        // DownloadFragment.instance, so the fragment must exist.
        LinearLayoutManager manager = (LinearLayoutManager) DownloadFragment.instance.recyclerView.getLayoutManager();
        int first = manager.findFirstVisibleItemPosition();
        int last = manager.findLastVisibleItemPosition();
        // The range is inclusive and counts rows that are only partly visible. For example, with
        // first 3 and last 7, position 5 gives true and 8 gives false.
        return first <= position && position <= last;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The key must match the one DownloadThread.broadcastInfo uses when it packs the task.
        final DownloadTask info = (DownloadTask) intent.getSerializableExtra("object of info");

        // Stays -1 when no entry has this id, for example after a completed task has been removed.
        // The loop keeps the last matching index if ids repeat.
        int position = -1;
        for (int i = 0; i < DownloadActivity.downloads.size(); i++) {
            DownloadTask mInfo = DownloadActivity.downloads.get(i);
            if (info.getId() == mInfo.getId()) {
                position = i;
            }
        }

        if (DownloadActivity.downloads.size() > position && position != -1) {
            DownloadTask task = DownloadActivity.downloads.get(position);
            if (action != null) {
                // These values are copied before any view work, so the list entry holds the latest
                // state even when its row is off screen.
                task.setSizeText(info.getSizeText());
                task.setProgress(info.getProgress());
                task.setStatus(info.getStatus());
                switch (info.getStatus()) {
                    // Paused
                    case 3:
                        // Only rows that are on screen are touched, because an off-screen position
                        // would give a null holder.
                        if (isPositionVisible(position)) {
                            DownloadAdapter.DownloadViewHolder holder = DownloadReceiver.getViewHolder(position);
                            holder.sizeView.setText(info.getSizeText());
                            holder.progressBar.setProgress(info.getProgress());
                            holder.statusView.setText(DownloadTask.LABEL_PAUSED);
                            holder.actionButton.setText(DownloadTask.LABEL_RESUME);
                            // A paused task has no speed, so a zero reading is shown instead of
                            // the last sampled rate.
                            holder.speedView.setText("0/kbps");
                            holder.actionButton.setEnabled(true);
                        }
                        break;
                    // Update progress to TextViews and ProgressBar
                    case 2:
                        if (isPositionVisible(position)) {
                            DownloadAdapter.DownloadViewHolder holder = DownloadReceiver.getViewHolder(position);
                            holder.sizeView.setText(info.getSizeText());
                            holder.progressBar.setProgress(info.getProgress());
                            holder.statusView.setText(DownloadTask.LABEL_DOWNLOADING);
                            holder.actionButton.setText(DownloadTask.LABEL_PAUSE);
                            holder.speedView.setText(info.getSpeedText());
                            holder.actionButton.setEnabled(true);
                        }
                        break;
                    // Failed
                    case 6:
                        if (isPositionVisible(position)) {
                            DownloadAdapter.DownloadViewHolder holder = DownloadReceiver.getViewHolder(position);
                            holder.sizeView.setText(info.getSizeText());
                            holder.progressBar.setProgress(info.getProgress());
                            holder.statusView.setText(DownloadTask.LABEL_FAILED);
                            holder.actionButton.setText(DownloadTask.LABEL_TRY_AGAIN);
                            holder.actionButton.setEnabled(true);
                        }
                        // Marks every entry that carries this task's id with status 6, not only
                        // the one at position.
                        for (int i = 0; i < DownloadActivity.downloads.size(); i++) {
                            DownloadTask _info = DownloadActivity.downloads.get(i);
                            if (_info.getId() == task.getId()) {
                                DownloadActivity.downloads.get(i).setStatus(6);
                            }
                        }
                        break;
                    // Connecting
                    case 7:
                        if (isPositionVisible(position)) {
                            DownloadAdapter.DownloadViewHolder holder = DownloadReceiver.getViewHolder(position);
                            holder.sizeView.setText(info.getSizeText());
                            holder.progressBar.setProgress(info.getProgress());
                            holder.statusView.setText(DownloadTask.LABEL_CONNECTING);
                            holder.actionButton.setText(DownloadTask.LABEL_PAUSING);
                            // The action button is disabled while the status is 7, so the row
                            // takes no input until a later broadcast re-enables it.
                            holder.actionButton.setEnabled(false);
                        }
                        break;
                    // Complete
                    case 4:
                        if (isPositionVisible(position)) {
                            DownloadAdapter.DownloadViewHolder holder = DownloadReceiver.getViewHolder(position);
                            holder.sizeView.setText("");
                            holder.speedView.setText("");
                            // The bar is forced to full and the size and speed fields are emptied,
                            // whatever the broadcast's progress was.
                            holder.progressBar.setProgress(100);
                            holder.statusView.setText(DownloadTask.LABEL_COMPLETE);
                            holder.actionButton.setText(DownloadTask.LABEL_OPEN);
                            holder.actionButton.setEnabled(true);
                        }
                        // Only IndexOutOfBoundsException is caught here; any other exception from
                        // the fragment lookups goes up to the caller.
                        try {
                            DownloadsFragment.instance.downloads.add(task);
                            DownloadsFragment.instance.adapter.notifyDataSetChanged();
                            // Tells the active list's adapter that the row at this position is
                            // gone, and the matching entry is taken out of the list just below.
                            DownloadFragment.instance.adapter.notifyItemRemoved(position);
                            // Hides the empty-list placeholder in the finished downloads screen
                            // now that it has at least one entry.
                            View view = DownloadsFragment.instance.rootView.findViewById(R.id.tvEmpty);
                            view.setVisibility(View.GONE);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        // Removing the entries by id means later broadcasts for this task find no
                        // position and are ignored by the guard above.
                        for (int i = 0; i < DownloadActivity.downloads.size(); i++) {
                            DownloadTask _info = DownloadActivity.downloads.get(i);
                            if (_info.getId() == task.getId()) {
                                DownloadActivity.downloads.remove(i);
                            }
                        }
                        break;
                }
            }
        }
    }
}
