/*
 * Runs file downloads as a started foreground service. Each onStartCommand posts a low-priority
 * ongoing notification with a Cancel action, reads a DownloadTask from the "DownloadInfo" extra
 * and starts a DownloadThread named after the task id. The thread streams the URL into
 * dir/filePath and resumes through an HTTP Range header when the file already exists. It reports
 * each status change three ways: a per-task notification keyed by the task id, a local broadcast
 * for DownloadReceiver, and a save to BookmarkDatabase. A STOP_ACTION broadcast reaches
 * stopReceiver, whose cancelDownload finds the thread by name, renames it and interrupts it. The
 * thread then takes its pause path and deletes the file and notification because of the new name.
 */
package com.example.browser.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.browser.Activity.DownloadActivity;
import com.example.browser.model.DownloadTask;
import com.example.browser.settings.BookmarkDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;

import vault.goldclock.R;

/**
 * Handle starting and managing file downloads service.
 */
public class DownloadService extends Service {
    /**
     * Set in onStartCommand and posted again by startForeground from each download thread about
     * once a second.
     */
    Notification notification;
    /**
     * Registered in onStartCommand and unregistered in onDestroy.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("123456", "onReceive");
            String action = intent.getAction();
            if (action.equals("STOP_ACTION")) {
                Log.e("123456", "onReceive: Stop action");
                // Any STOP_ACTION, even one without an id, takes the service out of the foreground
                // and removes notification 1001.
                stopForeground(true);

                // Cancel Download
                try {
                    // -20 marks a missing extra. The service-wide Cancel action carries no id, so
                    // only the per-task Cancel action leads to cancelDownload.
                    int downloadId = intent.getIntExtra("Download_Id", -20);
                    if (downloadId != -20) {
                        cancelDownload(downloadId);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    };

    /*
     * Cancel downloading.
     *
     * @param downloadId
     */
    public void cancelDownload(int downloadId) {
        // Scans every live thread in the process by name. DownloadThreads are named with the plain
        // task id in onStartCommand, so equality finds the right one.
        Map<Thread, StackTraceElement[]> threadSet = Thread.getAllStackTraces();
        for (Thread thread : threadSet.keySet()) {
            if (thread.getName().equals(String.valueOf(downloadId))) {
                // The rename happens before the interrupt, so when the thread reaches its pause
                // path it already sees the "CANCLE" suffix and deletes the partial file.
                thread.setName(thread.getName() + "CANCLE");
                thread.interrupt();
            }
        }
        // Removes the saved record, the per-task notification (its id is the download id) and
        // announces the id through a global "NOTIFY_ACTION" broadcast.
        BookmarkDatabase.getInstance(getApplicationContext()).removeDownload(downloadId);
        NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
        manager.cancel(downloadId);
        Intent intent = new Intent("NOTIFY_ACTION");
        intent.putExtra("Download_Id", downloadId);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent mIntent = new Intent();
        mIntent.setAction("STOP_ACTION");
        // Request code 0 and no extras, so this Cancel action sends STOP_ACTION without a download
        // id.
        PendingIntent contentIntent2 = PendingIntent.getBroadcast(this, 0, mIntent, 0);

        String message = "Download Task Running";
        String title = "Browser";
        notification = new NotificationCompat.Builder(getApplicationContext())
                .setTicker(message)
                .setContentTitle(title)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_circle)
                .setOngoing(true)
                .addAction(new NotificationCompat.Action(R.drawable.downloads_cancel, "Cancel", contentIntent2))
                .build();
        // The service notification uses the fixed id 1001, while per-task notifications are keyed
        // by task id.
        startForeground(1001, notification);

        try {
            // A START_STICKY restart delivers a null intent. The NullPointerException from that,
            // or from a missing task, is swallowed, so no thread starts.
            DownloadTask info = (DownloadTask) intent.getSerializableExtra("DownloadInfo");
            DownloadService.DownloadThread task = new DownloadService.DownloadThread(getApplicationContext(), info);
            task.setName(String.valueOf(info.getId()));
            task.start();
        } catch (NullPointerException ignored) {
        }

        IntentFilter filter = new IntentFilter("STOP_ACTION");
        registerReceiver(stopReceiver, filter);

        // Asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    class DownloadThread extends Thread {
        /**
         * Two decimal places, used by formatSize.
         */
        private final DecimalFormat sizeFormat = new DecimalFormat("0.00");
        Context context;
        NotificationCompat.Builder notificationBuilder;
        private LocalBroadcastManager localBroadcastManager;
        private DownloadTask info;
        public NotificationManagerCompat notificationManager;

        DownloadThread(Context context, DownloadTask info) {
            this.info = info;
            this.context = context;
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            notificationManager = NotificationManagerCompat.from(context);
        }

        /**
         * Converts bytes to mebibytes. For example, 1572864 of 10485760 gives "1.50M/10.00M".
         */
        private String formatSize(long downloadedBytes, long totalBytes) {
            return sizeFormat.format((float) downloadedBytes / (1024 * 1024)) + "M/" + sizeFormat.format((float) totalBytes / (1024 * 1024)) + "M";
        }

        /**
         * Must run first in run(), because it creates the notificationBuilder that showPaused,
         * showProgress and showComplete reuse.
         */
        private void showConnecting() {
            info.setStatus(7);
            Intent resultIntent = new Intent(DownloadService.this.getApplicationContext(), DownloadActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(DownloadService.this.getApplicationContext(), 0, resultIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(info.getFilePath())
                    .setSmallIcon(R.drawable.image_download)
                    .setProgress(100, 0, true)
                    .setContentText("Connecting")
                    .setContentIntent(resultPendingIntent)
                    .setSubText("0.00/0 MB")
                    .setTicker("Start download " + info.getFilePath());
            // The first post has no Cancel button. The action added at the end appears from the
            // next updateNotification onward.
            updateNotification();
            broadcastInfo(info);
            saveInfo(info);

            Intent cancelIntent = new Intent();
            cancelIntent.putExtra("Download_Id", info.getId());
            cancelIntent.setAction("STOP_ACTION");
            // Using the task id as the request code keeps each task's cancel PendingIntent
            // separate, so its Download_Id extra is not shared with another task's. FLAG_ONE_SHOT
            // lets it fire only once.
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(DownloadService.this.getApplicationContext(),
                    info.getId(), cancelIntent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.addAction(R.drawable.ic_close_black_24dp, "Cancel", cancelPendingIntent);
        }

        /**
         * Sets status 3 and keeps the last progress and size text, so the receiver's row shows
         * where the download stopped.
         */
        private void showPaused(int progress, String message) {
            info.setStatus(3);
            info.setProgress(progress);
            info.setSizeText(message);
            notificationBuilder.setProgress(100, progress, false);
            notificationBuilder.setContentText(DownloadTask.LABEL_PAUSED + "    " + progress + "%");
            notificationBuilder.setSubText(message);
            updateNotification();
            broadcastInfo(info);
            saveInfo(info);
        }

        /**
         * Sets status 2. The empty ticker stops the "Start download" ticker from repeating on each
         * update.
         */
        private void showProgress(int progress, String message, String speed) {
            info.setSizeText(message);
            info.setSpeedText(speed);
            info.setProgress(progress);
            info.setStatus(2);
            notificationBuilder.setProgress(100, progress, false);
            notificationBuilder.setContentText(DownloadTask.LABEL_DOWNLOADING + "    " + progress + "%    " + speed);
            notificationBuilder.setSubText(message);
            notificationBuilder.setTicker("");
            updateNotification();
            broadcastInfo(info);
            saveInfo(info);
        }

        private void showComplete() {
            info.setSpeedText("");
            info.setSizeText("");
            info.setStatus(4);
            info.setProgress(100);
            notificationBuilder.setContentText("Download Complete");
            // Clears the builder's actions list so the finished notification loses its Cancel
            // button, and a (0, 0) progress hides the bar.
            notificationBuilder.mActions.clear();
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setSmallIcon(R.drawable.downloads_tick);
            notificationBuilder.setTicker(info.getFilePath() + " download Complete");
            notificationBuilder.setSubText("");
            updateNotification();
            broadcastInfo(info);
            saveInfo(info);
        }

        private void saveInfo(DownloadTask info) {
            BookmarkDatabase.getInstance(getApplicationContext()).saveDownload(info);
        }

        /**
         * Builds a new builder with no Cancel action, replacing the notification under the same
         * task id.
         */
        private void showFailed() {
            info.setStatus(6);
            Intent resultIntent = new Intent(DownloadService.this.getApplicationContext(), DownloadActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(DownloadService.this.getApplicationContext(), 0, resultIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(info.getFilePath())
                    .setSmallIcon(R.drawable.image_download)
                    .setProgress(0, 0, false)
                    .setContentText(DownloadTask.LABEL_FAILED)
                    .setContentIntent(resultPendingIntent)
                    .setTicker("Fail download " + info.getFilePath());
            updateNotification();
            broadcastInfo(info);
            saveInfo(info);
        }

        private void updateNotification() {
            // The task id is the notification id, so every update replaces the same notification.
            notificationManager.notify(info.getId(), notificationBuilder.build());
        }

        /*
         * Update progress.
         *
         * @param info task information
         */
        public void broadcastInfo(DownloadTask info) {
            // The action matches DownloadReceiver's filter, and the same DownloadTask object is
            // sent on each update.
            final Intent intent = new Intent();
            intent.setAction(DownloadTask.LABEL_DOWNLOADING);
            intent.putExtra("object of info", info);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void run() {
            showConnecting();
            Log.e("progress", "connecting");
            info.setStatus(7);
            broadcastInfo(info);
            long lastTime = 0;
            // File length at the previous one-second sample, used as the baseline for the speed.
            int downloadedBytes = 0;
            String message = "";
            int speed;
            int progress = 0;
            File file = null;
            HttpURLConnection connection;

            try {
                URL url = new URL(info.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                // A three-second limit applies to connecting; no read timeout is set, so a stalled
                // read blocks until interrupted.
                connection.setConnectTimeout(3000);
                connection.setRequestMethod("GET");
                file = new File(info.getDir(), info.getFilePath());
                if (file.exists()) {
                    int _downloadedBytes = (int) file.length();
                    // Resumes from the current file size. A 5000-byte file sends "bytes=5000-".
                    connection.setRequestProperty("Range", "bytes=" + _downloadedBytes + "-");
                }
                // getResponseCode sends the request. The file is appended to when it exists and
                // the reply is not 200, for example a 206 partial reply. A 200 reply carries the
                // whole body, so the file is overwritten.
                OutputStream output = new FileOutputStream(file, file.exists() && connection.getResponseCode() != HttpURLConnection.HTTP_OK);

                InputStream input = new BufferedInputStream(connection.getInputStream());

                // The first sample only records a baseline. The baseline starts at 0 while a
                // resumed file already holds bytes, so the first interval is not reported as
                // speed.
                Boolean firstTime = false;
                byte[] data = new byte[1024];
                int count;
                Log.e("progress", "connecting");
                while ((count = input.read(data, 0, 1024)) != -1) {
                    // Thread.interrupted clears the flag, and the exception's message is the text
                    // the IOException handler checks to choose the pause path.
                    if (Thread.interrupted()) throw new InterruptedIOException("thread interrupted");
                    output.write(data, 0, count);
                    if (lastTime == 0) {
                        lastTime = System.currentTimeMillis();
                    }
                    long time = System.currentTimeMillis();
                    // Samples about once a second. The speed is the growth in file length divided
                    // by 1024: 2048000 minus 1024000 gives 1000, shown as "1000/kbps".
                    if (time - lastTime > 1000) {
                        int _downloadedBytes = (int) file.length();
                        speed = (_downloadedBytes - downloadedBytes) / 1024;
                        if (info.getTotalBytes() > 0) {
                            // The 100L keeps the multiplication in long, since 30000000 bytes
                            // times 100 would overflow an int. Example: 5242880 of 10485760 gives
                            // 50. An unknown total (zero or less) shows 0.
                            progress = (int) (100L * _downloadedBytes / info.getTotalBytes());
                        } else {
                            progress = 0;
                        }
                        // Posts notification 1001 again, which puts the service back in the
                        // foreground after another thread's stopForeground.
                        startForeground(1001, notification);
                        if (firstTime) {
                            message = formatSize(_downloadedBytes, info.getTotalBytes());
                            showProgress(progress, message, speed + "/kbps");
                            Log.e("progress", String.valueOf(progress));
                        } else {
                            firstTime = true;
                        }
                        downloadedBytes = _downloadedBytes;
                        lastTime = time;
                    }
                }

                output.close();
                input.close();
                connection.disconnect();

                // Counts as complete when the size matches the total or the total is unknown.
                // Otherwise no status is sent after the loop.
                if (file.length() == info.getTotalBytes() || info.getTotalBytes() <= 0) {
                    showComplete();
                    Log.e("progress", "Complate");
                    stopForeground(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException still counts as completion if the file already has the full
                // length.
                if (file != null && file.length() == info.getTotalBytes()) {
                    showComplete();
                    Log.e("progress", "Complate");
                } else if (e.getMessage() == null || e.getMessage().equals("thread interrupted")) {
                    Log.e("progress", "pause" + String.valueOf(progress));
                    showPaused(progress, message);
                    // The suffix is added only by cancelDownload, so only a cancel removes the
                    // partial file and the task notification; a plain pause keeps both.
                    if (Thread.currentThread().getName().contains("CANCLE")) {
                        file.delete();
                        notificationManager.cancel(info.getId());
                    }
                } else {
                    showFailed();
                }
                // The NullPointerException catch covers an exception whose message is null.
                try {
                    Log.e("messeage", e.getMessage());
                } catch (NullPointerException ignored) {
                }
                stopForeground(true);
            }catch (Exception e) {
                stopForeground(true);
                e.printStackTrace();
                Log.e("progress", "Failed");
                showFailed();
            }
        }
    }
}
