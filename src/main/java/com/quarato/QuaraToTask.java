/*
 * Moves a list of files into a destination folder on a background thread while a progress dialog
 * shows the file number and percentage. onPreExecute builds the dialog and its cancel button,
 * doInBackground copies each file in turn through copyAndHide, onProgressUpdate feeds percentages
 * to the bar, and onPostExecute turns the dialog into a summary or, after a cancel, closes it and
 * calls the callback. The cancel button only sets a flag that the copy loop reads between buffer
 * writes. The activityGone flag, refreshed on each progress update, stops UI writes once the
 * activity is finishing or destroyed.
 */
package com.quarato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import media.index.MediaIndexer;
import vault.goldclock.FileUtils;
import vault.goldclock.R;

public class QuaraToTask extends AsyncTask<Void, Integer, HideResult> {
    /**
     * Set on the UI thread by the cancel button and read after each buffer write in the copy loop.
     */
    private boolean cancelRequested = false;
    /**
     * Checked before UI work so a finishing or destroyed activity is not touched.
     */
    private boolean activityGone = false;
    /**
     * Last percentage shown; reset to -1 for each file so that 0 is shown again for the next one.
     */
    private int lastProgress = -1;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private TextView percentText, countText;
    /**
     * currentIndex starts at 1 and counts files for the n/total label; bufferSize is the copy
     * chunk in bytes.
     */
    private int successCount = 0, failCount = 0, totalCount = 0, bufferSize = 4096, currentIndex = 1;
    private HideCallback callback;
    private Activity activity;
    /**
     * hiddenPaths collects SD card originals left in place; resultPaths collects destination paths
     * of successful copies.
     */
    private ArrayList<String> sourcePaths, hiddenPaths = new ArrayList<>(), resultPaths = new ArrayList<>();
    /**
     * When true and no tree URI is set, originals are not deleted but handed back through
     * hiddenPaths.
     */
    private boolean originalOnSd;
    private String destDir;
    private MediaIndexer mediaIndexer;

    public QuaraToTask(Activity activity, ArrayList<String> sourcePaths, boolean originalOnSd, String destDir, HideCallback callback) {
        this.activity = activity;
        this.sourcePaths = sourcePaths;
        this.originalOnSd = originalOnSd;
        this.destDir = destDir;
        this.callback = callback;
        mediaIndexer = MediaIndexer.getInstance(activity);
    }

    /**
     * Copies one file, then deletes the source or records it, and counts the outcome. Returns
     * CANCELLED if a cancel arrived, FAIL on any IOException and SUCCESS otherwise; only SUCCESS
     * saves the original folder with the indexer and calls onFileHidden.
     */
    private HideResult copyAndHide(File source, File destination) {
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            String sourceFileName = source.getName();
            FileType type = FileUtils.getFileType(activity, sourceFileName);
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(destination);
            int length;
            byte[] buffer = new byte[bufferSize];
            long totalBytesCopied = 0;
            boolean hasQuit = false;
            lastProgress = -1;
            // available() is taken as the file size; when it is 0, no percentage after the first 0
            // is published.
            long totalFileSize = inStream.available();
            publishProgress(0);
            while ((length = inStream.read(buffer)) != -1) {
                totalBytesCopied += length;
                if (totalFileSize > 0) {
                    // Multiplying before dividing keeps the long arithmetic exact enough, e.g.
                    // 2048 of 8192 bytes gives 25.
                    int progress = (int) ((100 * totalBytesCopied / totalFileSize));
                    publishProgress(progress);
                }

                // The chunk is written before the cancel check, so a cancelled copy stops only
                // after a whole chunk.
                outStream.write(buffer, 0, length);
                if (cancelRequested) {
                    hasQuit = true;
                    break;
                }
            }
            // After a cancel the partial destination is closed and deleted.
            if (hasQuit) {
                // Drop the partial copy
                outStream.flush();
                outStream.close();
                inStream.close();
                try {
                    destination.delete();
                } catch (Exception e) {
                }
            }
            // Checked again outside the loop, so a cancel pressed after the last chunk still
            // returns CANCELLED and counts as a failure.
            if (cancelRequested) {
                failCount++;
                return HideResult.CANCELLED;
            }
            outStream.flush();
            outStream.close();
            inStream.close();
            // With a tree URI set, the source is left alone here.
            if (!FileUtils.hasTreeUri) {
                if (originalOnSd) {
                    // Originals on the SD card are handed back to the caller instead of being deleted here
                    hiddenPaths.add(source.getAbsolutePath());
                } else {
                    boolean deleted = source.delete();
                    if (!deleted) {
                        // When the delete fails, the media store entry is removed only if deleteQuietly
                        // returns true.
                        if (org.apache.commons.io.FileUtils.deleteQuietly(source)) {
                            FileUtils.removeFromMediaStore(activity, source, type);
                        }
                    } else {
                        FileUtils.removeFromMediaStore(activity, source, type);
                    }
                }
            }

        } catch (IOException ioException) {
            org.apache.commons.io.IOUtils.closeQuietly(inStream);
            org.apache.commons.io.IOUtils.closeQuietly(outStream);
            failCount++;
            return HideResult.FAIL;
        }
        successCount++;
        // Keyed by the destination file name, which the renaming in hideFiles keeps unique within
        // destDir.
        mediaIndexer.saveOriginalPath(destination.getName(), source.getParent());
        if (callback != null) {
            callback.onFileHidden(destination.getPath());
        }

        return HideResult.SUCCESS;
    }

    /**
     * Works through the paths in order. A FAIL moves on to the next file, and the first CANCELLED
     * stops the batch. SUCCESS is returned whenever the loop ends, even if files failed, so the
     * counts carry the real outcome.
     */
    protected HideResult hideFiles(Void... unused) {
        HideResult result;

        for (String sourcePath : sourcePaths) {
            String sourceFileName = new File(sourcePath).getName();
            // The destination keeps the source name. A name already taken in destDir gets a
            // number, "a.jpg" becoming "a(1).jpg", so no hidden file is written over.
            File source = new File(sourcePath), destination = new File(destDir + "/" + sourceFileName);
            int dot = sourceFileName.lastIndexOf('.');
            // Tries a(1).jpg, a(2).jpg and so on until a name is free; a name with no dot after
            // its first character, such as .nomedia, gets the number at the end, giving
            // .nomedia(1).
            for (int n = 1; destination.exists(); n++)
                destination = new File(destDir + "/" + (dot > 0 ? sourceFileName.substring(0, dot) + "(" + n + ")" + sourceFileName.substring(dot) : sourceFileName + "(" + n + ")"));
            if (!activityGone) {
                // This runs in the background, so the label is set on the UI thread; currentIndex
                // advances there too.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countText.setText(currentIndex + "/" + totalCount);
                        currentIndex++;
                    }
                });
            }
            result = copyAndHide(source, destination);
            if (result != HideResult.CANCELLED) {
                if (result == HideResult.SUCCESS) {
                    resultPaths.add(destination.getPath());
                }
                continue;
            } else {
                // Dismissed here after a cancel; showResult dismisses again only if the dialog is
                // still showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return HideResult.CANCELLED;
            }
        }
        return HideResult.SUCCESS;
    }

    /**
     * Runs on the UI thread. A cancel closes the dialog and calls onHideFinished at once;
     * otherwise the dialog turns into a summary, and onHideFinished waits until OK is pressed.
     */
    protected void showResult(final HideResult result) {
        super.onPostExecute(result);
        try {
            if (!activityGone) {
                if (result == HideResult.CANCELLED) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    callback.onHideFinished(result, successCount, failCount, hiddenPaths, resultPaths);
                } else {
                    Button btnOk = progressDialog.findViewById(R.id.btn_cancel);

                    btnOk.setText("OK");

                    progressDialog.findViewById(R.id.process_layout).setVisibility(View.GONE);

                    progressDialog.findViewById(R.id.tv_finish).setVisibility(View.VISIBLE);

                    ((TextView) progressDialog.findViewById(R.id.tvTitle)).setText("Task Complete");
                    ((TextView) progressDialog.findViewById(R.id.tvTitle)).setTextSize(16);
                    String str = "File";
                    // With no success only the failure line shows; e.g. 1 success and 2 failures
                    // give the singular moved line, then "2 Files failed to hide" on a new line.
                    if (successCount == 0) {

                        ((TextView) progressDialog.findViewById(R.id.tv_finish)).setText((failCount + " " + (failCount > 1 ? str + "s" : str)) + " failed to hide");

                    } else {
                        ((TextView) progressDialog.findViewById(R.id.tv_finish)).setText((successCount > 1 ? (successCount + " Files were moved to Clock Vault.")
                                : ("One " + str + " was moved to Clock Vault")) + ((failCount > 0 ? ("\n" + (failCount + " " + (failCount > 1 ? str + "s" : str)) + " failed to hide") : "")));
                    }

                    progressDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checking isShowing stops a second press from calling onHideFinished
                            // twice.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                callback.onHideFinished(result, successCount, failCount, hiddenPaths, resultPaths);
                            }

                        }
                    });
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * The bar only moves forward: a value not above lastProgress is ignored, e.g. 40 arriving
     * after 41.
     */
    protected void updateProgress(Integer... values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // isDestroyed exists only from API 17, so older devices fall back to isFinishing.
            activityGone = activity.isDestroyed();
        } else {
            activityGone = activity.isFinishing();
        }
        int progress = values[0];
        int progressDiff = progress - lastProgress;
        if (progressDiff > 0) {
            if (!activityGone) {
                try {
                    progressBar.setProgress(progress);
                    percentText.setText(progress + "%");
                    lastProgress = progress;
                } catch (Exception e) {
                }
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected HideResult doInBackground(Void... unused) {
        return hideFiles(unused);
    }

    @Override
    protected void onPostExecute(HideResult result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onHideStarted();
        }
        progressDialog = new ProgressDialog(activity, R.style.CustomDialogTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.progress_dialog, null);
        View cancel = view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button bt = view.findViewById(R.id.btn_cancel);
                bt.setText("Please Wait...");
                // Only a flag is set; the background copy sees it after its current chunk and
                // stops.
                cancelRequested = true;
            }
        });
        progressDialog.show();
        progressDialog.setContentView(view);
        // Not cancelable, so the back key cannot close the dialog mid-copy; closing goes through
        // its button.
        progressDialog.setCancelable(false);
        progressBar = view.findViewById(R.id.progressBar1);
        TextView animatedText = view.findViewById(R.id.textView2);
        percentText = view.findViewById(R.id.tvProgress);
        countText = view.findViewById(R.id.tvCount);
        // totalCount is taken from the list size here, before the background work reads the same
        // list.
        totalCount = sourcePaths.size();
        countText.setText("1/" + totalCount);
        animatedText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.text_alpha_in));
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }


}
