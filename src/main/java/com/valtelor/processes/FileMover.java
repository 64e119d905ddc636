/*
 * Moves selected files into one destination folder on a background thread and reports once every
 * file has been tried. Each file keeps its name; a plain rename is tried first, then Commons IO's
 * moveFile. If all moved, the listener gets the destination; otherwise a toast is shown and the
 * listener is not called.
 */
package com.valtelor.processes;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.listeners.MoveListener;

public class FileMover {

    Activity activity;
    String title;
    String destination;
    private ArrayList <String> selectedPaths = new ArrayList<>();

    public FileMover(Activity activity, String title, String destination, ArrayList <String> paths ){
        this.activity = activity;
        this.title = title;
        this.destination = destination;
        // The caller's list is kept, not copied, so changing it before the task runs changes what
        // is moved.
        selectedPaths = paths;
    }

    public void moveFiles(final MoveListener listener){
        new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(Void ... arg0) {

                boolean moved = true;
                // An empty list moves nothing and still reports success.
                for(String path: selectedPaths){
                    File fromFile  = new File(path);
                    File toFile = new File(destination + "/" + fromFile.getName());
                    // A rename fails across volumes; the file is then copied and its source deleted.
                    if (!fromFile.renameTo(toFile)) {
                        try {
                            // moveFile throws when the target already exists, which counts as a
                            // failure here.
                            org.apache.commons.io.FileUtils.moveFile(fromFile, toFile);
                        } catch (IOException e) {
                            // A failure does not stop the loop; the remaining files are still
                            // tried and the result becomes false.
                            moved = false;
                        }
                    }
                }

                return moved;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result)
                    listener.onFilesMoved(destination);
                else
                    Toast.makeText(activity, "Some file(s) could not be moved", Toast.LENGTH_LONG).show();
                super.onPostExecute(result);
            }

        }.execute();
    }

}
