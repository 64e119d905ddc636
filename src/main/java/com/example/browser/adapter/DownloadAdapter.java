/*
 * Shows DownloadTask rows in a RecyclerView. Each row's text, progress and action-button label
 * come from the task's integer status, and the adapter handles the two buttons on each row. The
 * action button moves the task along: statuses 1, 3 and 6 set status 7 and hand the task to
 * DownloadService through MainActivity.instance, status 2 interrupts the thread named after the
 * task id, and status 4 opens the finished file in a viewer chosen by its extension. The second
 * button is labelled by cancelMode; it interrupts the worker, removes the row from a list owned by
 * an activity or fragment, and deletes the stored record. Clicks read MainActivity.instance and
 * the fragment instances, so these must be set by then.
 */
package com.example.browser.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.browser.Activity.DownloadActivity;
import com.example.browser.Activity.MainActivity;
import com.example.browser.fragment.DownloadFragment;
import com.example.browser.fragment.DownloadsFragment;
import com.example.browser.model.DownloadTask;
import com.example.browser.service.DownloadService;
import com.example.browser.settings.BookmarkDatabase;
import com.example.browser.settings.SettingsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import vault.goldclock.R;

public class DownloadAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, so clearItems also empties the caller's list.
     */
    private ArrayList<DownloadTask> downloads;
    /**
     * Fixed at construction. True labels the second button Cancel and removes rows through
     * DownloadActivity and DownloadFragment. False labels it Clear and goes through
     * DownloadsFragment.
     */
    private Boolean cancelMode;

    public DownloadAdapter(ArrayList<DownloadTask> downloads, Boolean cancelMode) {
        this.downloads = downloads;
        this.cancelMode = cancelMode;
    }

    /**
     * Takes the text after the last dot, lowercases it and looks it up in the image_types string
     * array. For "Photo.JPG" the key is "jpg". With no dot, lastIndexOf returns -1, so the whole
     * name is tested. The list is rebuilt on every call.
     */
    private static boolean isImageFile(Context context, String path) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.image_types))).contains(path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase());
    }

    /**
     * Same extension lookup, against the audio_types array.
     */
    private static boolean isAudioFile(Context context, String path) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.audio_types))).contains(path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase());
    }

    /**
     * Same extension lookup, against the video_types array.
     */
    private static boolean isVideoFile(Context context, String path) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.video_types))).contains(path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase());
    }

    /**
     * Empties the shared list in place and redraws all rows.
     */
    public void clearItems() {
        this.downloads.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.downloads.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Every holder comes from inflateViewHolder, so the cast to DownloadViewHolder holds.
        bindViewHolder((DownloadViewHolder) holder, i);
    }

    /**
     * Holders are recycled, so each bind sets the row's fields again. The two click listeners
     * capture this item and holder and replace those set by the previous bind. Any exception
     * thrown while binding is caught and dropped, and the row stays as far as binding got.
     */
    public void bindViewHolder(final DownloadViewHolder holder, final int i) {
        try {
            final DownloadTask item = this.downloads.get(i);
            if (item != null) {
                // Only night mode changes colors here. In day mode the colors from the layout
                // stay.
                if (SettingsHelper.isNightMode(holder.context)) {
                    holder.cardView.setBackgroundColor(holder.context.getResources().getColor(R.color.night_bg));
                    holder.nameView.setTextColor(holder.context.getResources().getColor(R.color.night_text));
                    holder.sizeView.setTextColor(holder.context.getResources().getColor(R.color.night_text));
                    holder.speedView.setTextColor(holder.context.getResources().getColor(R.color.night_text));
                    holder.statusView.setTextColor(holder.context.getResources().getColor(R.color.night_text));
                }
                holder.nameView.setText(item.getFilePath());
                // sizeView starts with the size text and speedView with the speed text. Some
                // statuses below overwrite or clear them.
                holder.sizeView.setText(item.getSizeText());
                holder.speedView.setText(item.getSpeedText());
                holder.progressBar.setProgress(item.getProgress());
                // Re-enabled on every bind because status 7 disables it. Without this, a recycled
                // holder would keep a disabled button.
                holder.actionButton.setEnabled(true);
                if (this.cancelMode) {
                    holder.playButton.setText("Cancel");
                } else {
                    holder.playButton.setText("Clear");
                }
                // Each status sets the action label and the status text. Status 1 also clears size
                // and speed, 3 shows a fixed zero speed, 4 clears the speed, and 7 disables the
                // button. Any other value shows a toast and keeps the labels already on the views.
                switch (item.getStatus()) {
                    case 1:
                        holder.actionButton.setText(DownloadTask.LABEL_DOWNLOAD);
                        holder.statusView.setText(DownloadTask.LABEL_NOT_DOWNLOADED);
                        holder.sizeView.setText("");
                        holder.speedView.setText("");
                        break;
                    case 2:
                        holder.actionButton.setText(DownloadTask.LABEL_PAUSE);
                        holder.statusView.setText(DownloadTask.LABEL_DOWNLOADING);
                        break;
                    case 3:
                        holder.actionButton.setText(DownloadTask.LABEL_RESUME);
                        holder.statusView.setText(DownloadTask.LABEL_PAUSED);
                        holder.speedView.setText("0/kbps");
                        break;
                    case 4:
                        holder.actionButton.setText(DownloadTask.LABEL_OPEN);
                        holder.statusView.setText(DownloadTask.LABEL_COMPLETE);
                        holder.speedView.setText("");
                        break;
                    case 5:
                        holder.actionButton.setText(DownloadTask.LABEL_WAITING);
                        holder.statusView.setText(DownloadTask.LABEL_WAITING_QUEUE);
                        break;
                    case 6:
                        holder.actionButton.setText(DownloadTask.LABEL_TRY_AGAIN);
                        holder.statusView.setText(DownloadTask.LABEL_FAILED);
                        break;
                    case 7:
                        holder.actionButton.setText(DownloadTask.LABEL_PAUSING);
                        holder.actionButton.setEnabled(false);
                        holder.statusView.setText(DownloadTask.LABEL_CONNECTING);
                        break;
                    default:
                        Toast.makeText(holder.context, "Download Status Is Empty", Toast.LENGTH_SHORT).show();
                        break;
                }
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The intent targets DownloadService. It is only started in branches that
                        // first put the task under the "DownloadInfo" extra.
                        Intent intent = new Intent(MainActivity.instance, DownloadService.class);
                        // The status is read at click time, not bind time, so it reflects changes
                        // made after the row was bound.
                        switch (item.getStatus()) {
                            case 1:
                                holder.actionButton.setText(DownloadTask.LABEL_DOWNLOAD);
                                // Status 7 is set before startService, so the task sent in the
                                // extra already carries it. The row's labels change only when it
                                // is next bound.
                                item.setStatus(7);
                                intent.putExtra("DownloadInfo", item);
                                MainActivity.instance.startService(intent);
                                break;
                            case 2:
                                // Only the status changes here. The row shows the new labels on
                                // its next bind.
                                item.setStatus(3);
                                // download worker threads are named after the task id
                                for (Thread t : Thread.getAllStackTraces().keySet()) {
                                    // Every live thread in the process is scanned, and each one
                                    // whose name equals the id is interrupted. By then the status
                                    // already reads 3.
                                    if (t.getName().equals(String.valueOf(item.getId()))) {
                                        t.interrupt();
                                    }
                                }
                                break;
                            case 3:
                                // Statuses 3 and 6 take the same path as status 1: set 7, then
                                // start the service with the task.
                                item.setStatus(7);
                                intent.putExtra("DownloadInfo", item);
                                MainActivity.instance.startService(intent);
                                break;
                            case 4:
                                holder.actionButton.setText(DownloadTask.LABEL_OPEN);
                                // Image, video and audio are checked in that order, so an
                                // extension listed in more than one array opens as the first
                                // match. An extension in none of them does nothing.
                                if (DownloadAdapter.isImageFile(holder.context, item.getFilePath())) {
                                    // The file resolves with getDir() as its parent directory
                                    // and getFilePath() as its name. The authority string must
                                    // match a FileProvider declared for the app, or getUriForFile
                                    // throws IllegalArgumentException.
                                    Uri imageUri = FileProvider.getUriForFile(MainActivity.instance, "vault.goldclock.VidPlayerActivity", new File(item.getDir(), item.getFilePath()).getAbsoluteFile());
                                    Intent intent2 = new Intent();
                                    intent2.setAction(Intent.ACTION_VIEW);
                                    intent2.setDataAndType(imageUri, "image/*");
                                    // Lets the viewing app read the content URI.
                                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    MainActivity.instance.startActivity(intent2);
                                    return;
                                } else if (DownloadAdapter.isVideoFile(holder.context, item.getFilePath())) {
                                    // Same URI and read-grant steps as the image branch, with a
                                    // video MIME type.
                                    Uri videoUri = FileProvider.getUriForFile(MainActivity.instance, "vault.goldclock.VidPlayerActivity", new File(item.getDir(), item.getFilePath()).getAbsoluteFile());
                                    Intent videoIntent = new Intent();
                                    videoIntent.setAction(Intent.ACTION_VIEW);
                                    videoIntent.setDataAndType(videoUri, "video/*");
                                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    MainActivity.instance.startActivity(videoIntent);
                                    return;
                                } else if (DownloadAdapter.isAudioFile(holder.context, item.getFilePath())) {
                                    // Same URI and read-grant steps, with an audio MIME type.
                                    Uri audioUri = FileProvider.getUriForFile(MainActivity.instance, "vault.goldclock.VidPlayerActivity", new File(item.getDir(), item.getFilePath()).getAbsoluteFile());
                                    Intent auIntent = new Intent();
                                    auIntent.setAction(Intent.ACTION_VIEW);
                                    auIntent.setDataAndType(audioUri, "audio/*");
                                    auIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    MainActivity.instance.startActivity(auIntent);
                                    return;
                                } else {
                                    return;
                                }
                            case 5:
                                // Status 5 only resets the label and sends nothing to the service.
                                holder.actionButton.setText(DownloadTask.LABEL_WAITING);
                                break;
                            case 6:
                                item.setStatus(7);
                                intent.putExtra("DownloadInfo", item);
                                MainActivity.instance.startService(intent);
                                break;
                            default:
                                // An unrecognised status is turned into 6, so the next click
                                // restarts the download through the status-6 branch.
                                item.setStatus(6);
                                holder.actionButton.setText(DownloadTask.LABEL_TRY_AGAIN);
                                holder.statusView.setText(DownloadTask.LABEL_FAILED);
                                holder.speedView.setText("");
                                Toast.makeText(holder.context, "Download Status Is Empty", Toast.LENGTH_SHORT).show();
                                return;
                        }
                    }
                });
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns early when the row no longer has a position. This also keeps
                        // NO_POSITION (-1) out of the remove calls below.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // Status 8 is set before any thread is renamed or interrupted. Neither
                        // switch above has a case for it.
                        item.setStatus(8);
                        for (Thread t : Thread.getAllStackTraces().keySet()) {
                            if (t.getName().equals(String.valueOf(item.getId()))) {
                                // the suffix tells the worker it was cancelled rather than paused
                                t.setName(t.getName() + "CANCLE");
                                // The rename comes before the interrupt, so the new name is
                                // already in place when the interrupt is delivered.
                                t.interrupt();
                            }
                        }
                        // In cancel mode the row leaves DownloadActivity.downloads and
                        // DownloadFragment's adapter is notified, and the task's notification is
                        // cancelled. Otherwise the row leaves DownloadsFragment's list.
                        if (DownloadAdapter.this.cancelMode) {
                            // getAdapterPosition is read once for remove and again for
                            // notifyItemRemoved. Both reads give the same index, because the
                            // adapter learns of the change only through that notify call.
                            DownloadActivity.downloads.remove(holder.getAdapterPosition());
                            DownloadFragment.instance.adapter.notifyItemRemoved(holder.getAdapterPosition());
                            NotificationManagerCompat.from(holder.context).cancel(item.getId());
                        } else {
                            DownloadsFragment.instance.downloads.remove(holder.getAdapterPosition());
                            DownloadsFragment.instance.adapter.notifyItemRemoved(holder.getAdapterPosition());
                        }
                        // In both modes the stored download record keyed by getId() is
                        // deleted.
                        BookmarkDatabase.getInstance(holder.context).removeDownload(item.getId());
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public DownloadViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // One row layout serves every item, and viewType is ignored.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlayout_downloadlist, parent, false);
        return new DownloadViewHolder(v);
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        public Button actionButton;
        public CardView cardView;
        /**
         * Context of the inflated row. Binding and clicks use it for resources, night-mode checks,
         * toasts and the extension arrays.
         */
        Context context;
        TextView nameView;
        public TextView statusView;
        public Button playButton;
        public TextView sizeView;
        public TextView speedView;
        public ProgressBar progressBar;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.TVFileName);
            this.speedView = (TextView) itemView.findViewById(R.id.TVSpeed);
            this.playButton = (Button) itemView.findViewById(R.id.btnplay);
            this.sizeView = (TextView) itemView.findViewById(R.id.TVDownloadPerSize);
            this.statusView = (TextView) itemView.findViewById(R.id.TVStatus);
            this.actionButton = (Button) itemView.findViewById(R.id.BTNDownload);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.PBProgress);
            this.cardView = (CardView) itemView.findViewById(R.id.cardLayout);
            this.context = itemView.getContext();
        }
    }
}
