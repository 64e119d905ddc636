package com.valtelor.processes;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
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
        selectedPaths = paths;
    }

    public void moveFiles(final MoveListener listener){
        new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(Void ... arg0) {

                for(String path: selectedPaths){
                    File fromFile  = new File(path);
                    File toFile = new File(destination + "/" + fromFile.getName());
                    fromFile.renameTo(toFile);
                }

                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                listener.onFilesMoved(destination);
                super.onPostExecute(result);
            }

        }.execute();
    }

}
