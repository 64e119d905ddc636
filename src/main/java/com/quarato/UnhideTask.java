/*
 * Moves files out of a vault folder back to their restored location on a background thread, while
 * a custom progress dialog shows a file count and a per-file byte percentage. onPreExecute builds
 * the dialog and sets totalCount, doInBackground walks the given paths through restoreAll,
 * restoreDirectory and restoreFile, and onPostExecute shows a summary and reports the counts
 * through the callback. Each file is first renamed to its destination and is only copied in chunks
 * when the rename fails. It is then deleted from the vault, removed from the index and added to
 * the media store. A cancel button sets a shared flag that the copy loop checks after each chunk.
 */
package com.quarato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import media.index.MediaIndexer;
import vault.goldclock.FileUtils;
import vault.goldclock.R;

public class UnhideTask extends AsyncTask<Void, Integer, HideResult> {
    private Activity activity;
    private ArrayList<String> paths;
    private boolean useContentResolver;
    private boolean cancelled = false; //when user cancels action it will be set to true
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private TextView countText, percentText;
    private MediaIndexer vaultDb;
    private HideCallback callback;
    /**
     * Refreshed in updateProgress from the activity's destroyed or finishing state, and used to
     * skip UI work in restoreAll and showResult once the activity is gone.
     */
    private boolean activityGone = false;
    private String subPath;
    private String sourceRoot;
    /**
     * Last percentage drawn for the current file. It is reset to -1 before each copy, so 0% for
     * the next file still passes the rising check (0 - (-1) > 0).
     */
    private int lastProgress = -1;
    private int failCount = 0;
    private int successCount = 0;
    /**
     * Set in onPreExecute, and used as the denominator of the count text and to decide whether
     * directories are restored at all.
     */
    private int totalCount = 0;
    private ArrayList<String> failedPaths = new ArrayList<>();
    /**
     * Chunk size for the copy loop, set to 4096 in the constructor.
     */
    private int BUFFER;
    /**
     * Incremented at the start of every restoreFile call, so files that later fail or are
     * cancelled are counted too.
     */
    private int processedCount = 0;

    public UnhideTask(Activity activity, ArrayList<String> paths, boolean useContentResolver, HideCallback callback, String sourceRoot, String subPath) {
        this.activity = activity;
        this.paths = paths;
        this.useContentResolver = useContentResolver;
        this.callback = callback;
        this.sourceRoot = sourceRoot;
        this.subPath = subPath;

        BUFFER = 4096;
        vaultDb = MediaIndexer.getInstance(activity);
    }

    /**
     * Builds the original path by replacing the sourceRoot prefix, plus subPath when it is
     * non-empty, with FileUtils.lastPath. For example sourceRoot "/v", subPath "a", file
     * "/v/a/x.jpg" and lastPath "/p" give "/p/x.jpg". String.replace swaps every occurrence, not
     * just the prefix. Returns SUCCESS, FAIL or CANCELLED and updates successCount or failCount to
     * match.
     */
    private HideResult restoreFile(File file) {
        String vaultModePath = file.getAbsolutePath();
        String originalPath;
        processedCount++;
        if (subPath.equals("")) {
            originalPath = vaultModePath.replace(sourceRoot, FileUtils.lastPath);
        } else {
            originalPath = vaultModePath.replace(sourceRoot + "/" + subPath, FileUtils.lastPath);
        }
        // no usable original location, restore to the storage root
        if (originalPath.contains("null")) {
            originalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file.getName();
        }
        // This runs on the worker thread, so the count label is updated through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countText.setText(processedCount + "/" + totalCount);
            }
        });
        File dest = new File(originalPath);
        // Creates the parent folders so that both the rename and the fallback stream have a
        // directory to write into.
        if (!dest.getParentFile().exists())
            dest.getParentFile().mkdirs();
        // The copy below runs only when renameTo returns false, for example when source and
        // destination sit on different storage volumes.
        if (!file.renameTo(dest)) {
            OutputStream os;
            try {
                // With useContentResolver set, the destination is opened through the content
                // resolver from a DocumentFile. Otherwise it is written directly.
                if (this.useContentResolver) {
                    os = activity.getContentResolver().openOutputStream(FileUtils.getDocumentFileFromPath(dest, false, activity).getUri());

                }
                else {
                    os = new FileOutputStream(dest);
                }


                InputStream is = new FileInputStream(file);

                int len;
                byte[] buffer = new byte[BUFFER];
                long total = 0, fileLength;
                int progress;
                lastProgress = -1;
                // available() is taken as the file length. When it reports 0, no progress is
                // published for this file.
                fileLength = is.available();

                while ((len = is.read(buffer)) != -1) {
                    total += len;
                    if (fileLength > 0) {
                        // The long arithmetic multiplies before dividing to avoid truncation and
                        // int overflow, for example 2048 of 8192 bytes gives 25.
                        progress = (int) (total * 100 / fileLength);
                        publishProgress(progress);
                    }
                    os.write(buffer, 0, len);

                    // Cancellation is checked after each chunk is written. The partial destination
                    // is closed and deleted.
                    if (this.cancelled) {
                        try {
                            os.flush();
                            os.close();
                            is.close();
                            dest.delete();
                        } catch (Exception ignored) {
                            continue;
                        }
                        break;
                    }
                }
                // A cancelled file counts as a failure and stops the whole run.
                if (this.cancelled) {
                    this.failCount++;
                    return HideResult.CANCELLED;
                }
                os.flush();
                os.close();
                is.close();

            } catch (Exception ignored) {
                this.failCount++;
                return HideResult.FAIL;
            }
        }

        // The vault copy is removed only after the rename or the full copy has completed.
        if (!file.delete()) {
            org.apache.commons.io.FileUtils.deleteQuietly(file);// fall back when the plain delete fails
        }
        // Index entries are keyed by file name.
        vaultDb.removeEntry(file.getName());//remove details
        FileType fType;
        fType = FileUtils.getFileType(activity, file.getName());

        FileUtils.addToMediaStore(activity, dest, fType);

        this.successCount++;
        // Reports each restored file's destination path to the caller as it finishes.
        if (callback != null)
            callback.onFileHidden(dest.getPath());
        return HideResult.SUCCESS;
    }

    /**
     * Walks the tree depth first. Only CANCELLED stops the walk and is passed up. Any other child
     * result lets the walk continue, and the directory itself reports SUCCESS.
     */
    private HideResult restoreDirectory(File file) {
        for (File path : file.listFiles()) {
            if (path.isDirectory()) {
                if (restoreDirectory(path) == HideResult.CANCELLED) {
                    return HideResult.CANCELLED;
                }
            } else {
                if (restoreFile(path) == HideResult.CANCELLED) {
                    return HideResult.CANCELLED;
                }
            }
        }
        return HideResult.SUCCESS;
    }

    /**
     * Processes the paths in order. A directory is restored only when totalCount is positive;
     * otherwise it is deleted if empty and the whole run returns FAIL at once. A cancel at any
     * depth ends the run with CANCELLED.
     */
    protected HideResult restoreAll(Void... params) {
        for (String path : paths) {
            File file = new File(path);
            if (file.isDirectory()) {
                if (totalCount > 0) {
                    if (!activityGone)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The counter label is reset to 1 before each directory's files
                                // start.
                                countText.setText("1" + "/" + totalCount);
                            }
                        });
                    HideResult hideResult = restoreDirectory(file);
                    if (hideResult == HideResult.CANCELLED) {
                        return HideResult.CANCELLED;
                    } else if (hideResult == HideResult.FAIL) {
                        failedPaths.add(file.getPath());
                    } else {
                        // File.delete removes a directory only if it is empty, so the vault folder
                        // disappears only when all its contents have moved.
                        file.delete();
                    }
                } else {
                    if (file.listFiles().length <= 0) {
                        file.delete();
                    }
                    return HideResult.FAIL;
                }
            } else {
                HideResult fileResult = restoreFile(file);
                if (fileResult == HideResult.CANCELLED) {
                    return HideResult.CANCELLED;
                } else if (fileResult != HideResult.SUCCESS) {
                    failedPaths.add(file.getPath());
                }
            }

        }
        return HideResult.SUCCESS;
    }

    @SuppressLint("SetTextI18n")
    protected void showResult(final HideResult result) {
        super.onPostExecute(result);
        try {
            if (!activityGone) {
                if (result != HideResult.CANCELLED) {
                    ((Button) progressDialog.findViewById(R.id.btn_cancel)).setText("OK");
                    progressDialog.findViewById(R.id.process_layout).setVisibility(View.GONE);
                    progressDialog.findViewById(R.id.tv_finish).setVisibility(View.VISIBLE);
                    ((TextView) progressDialog.findViewById(R.id.tvTitle)).setText("Task Complete");
                    ((TextView) progressDialog.findViewById(R.id.tvTitle)).setTextSize(16);
                    if (totalCount > 0) {
                        if (this.failCount > 0)
                            ((TextView) progressDialog.findViewById(R.id.tv_finish)).setText(failCount + " Files failed to restore,");
                        if (this.successCount > 0)
                            ((TextView) progressDialog.findViewById(R.id.tv_finish)).setText(((TextView) progressDialog.findViewById(R.id.tv_finish)).getText().toString() + (successCount + " Files were restored to public gallery."));
                    } else {
                        ((TextView) progressDialog.findViewById(R.id.tv_finish)).setText("No files remaining to restore.");
                    }
                    // Replaces the cancel listener set in onPreExecute, so the same button now
                    // closes the dialog and delivers the final result.
                    progressDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                callback.onHideFinished(result, successCount, failCount, null, failedPaths);
                            }
                        }
                    });
                } else {
                    //CANCELED
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    callback.onHideFinished(result, successCount, failCount, null, failedPaths);
                }
            }
        } catch (Exception ignored) {
        }
    }

    protected void updateProgress(Integer... values) {
        // isDestroyed exists only from API 17, so older versions fall back to isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) activityGone = activity.isDestroyed();
        else activityGone = activity.isFinishing();
        int progress = values[0];
        // Redraws only when the percentage rises, which skips the repeated values produced by
        // small chunks.
        if (progress - lastProgress > 0 && !activityGone) {
            progressBar.setProgress(progress);
            percentText.setText(progress + "%");
            lastProgress = progress;
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected HideResult doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread. All UI changes inside go through runOnUiThread or
        // progress publishing.
        return restoreAll(params);
    }

    @Override
    protected void onPostExecute(HideResult result) {
        showResult(result);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onPreExecute() {
        if (callback != null) callback.onHideStarted();
        progressDialog = new ProgressDialog(activity, R.style.CustomDialogTheme);
        View self = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        // The button only sets the flag and shows a waiting label. The worker stops at its next
        // chunk check or between files.
        self.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Button) v.findViewById(R.id.btn_cancel)).setText("Please Wait...");
                cancelled = true;
            }
        });
        progressDialog.show();
        // When the first path is a directory, its direct entries are counted. Otherwise the number
        // of paths is used.
        if (paths.size() > 0) {
            if (new File(paths.get(0)).isDirectory()) {
                totalCount = new File(paths.get(0)).list().length;
            } else
                totalCount = paths.size();
        }

        progressDialog.setContentView(self);
        // Not cancelable, so the back key cannot close the dialog; only the button ends it.
        progressDialog.setCancelable(false);
        progressBar = self.findViewById(R.id.progressBar1);
        TextView textView2 = self.findViewById(R.id.textView2);
        TextView tvTitle = self.findViewById(R.id.tvTitle);
        tvTitle.setText("Please wait..\nUnhiding file(s)");
        tvTitle.setTypeface(FileUtils.typeface);
        textView2.setTypeface(FileUtils.typeface);
        countText = self.findViewById(R.id.tvCount);
        percentText = self.findViewById(R.id.tvProgress);
        textView2.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.text_alpha_in));
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
