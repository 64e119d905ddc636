/*
 * Lists the subfolders of one directory on a background thread and hands them to a listener as
 * path-and-name items. onLoadStarted runs on the main thread before the scan, and onLoadFinished
 * runs after it with the result. The background step also sets FileUtils.currentPath to the
 * private vault folder when it is unset or too short.
 */
package com.valtelor.processes;

import app.adapter.FolderItem;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import com.listeners.FolderListener;

import vault.goldclock.FileUtils;

public class VaultFileLoader {

    Context context;
    String directory;
    /**
     * Static, so every loader reports the latest scan from any instance; each load replaces it.
     */
    private static ArrayList<FolderItem> cachedFiles = new ArrayList<>();

    public VaultFileLoader(Context context, String directory) {
        this.context = context;
        this.directory = directory;
    }

    private ArrayList<FolderItem> scanDirectory(String directory) {
        ArrayList<FolderItem> folderItems = new ArrayList<>();

        File file = new File(directory);
        // A folder not yet made, or not readable, lists as null and gives no folders.
        File[] files = file.listFiles();
        if (files == null) return folderItems;

        for (File temp : files) {

            // Plain files are skipped; only folders become items, in the order listFiles returns,
            // which is not sorted.
            if (!temp.isDirectory()) continue;
            String path = temp.getAbsolutePath();
            String name = temp.getName();

            FolderItem item = new FolderItem(path , name);
            folderItems.add(item);
        }

        return folderItems;
    }

    public void loadFiles(final FolderListener listener) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // fall back to the private vault folder when no usable path is set
                if (FileUtils.currentPath == null || FileUtils.currentPath.length() < 5) {
                    // Only the shared path is set here; the scan below still uses the directory
                    // given to the constructor.
                    FileUtils.currentPath = context.getFilesDir() + "/lockerVault";
                }

                cachedFiles = scanDirectory(directory);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Reads the static list, which another loader's scan may have replaced in the
                // meantime.
                listener.onLoadFinished(cachedFiles);
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onLoadStarted();
            }
        }.execute();
    }
}
