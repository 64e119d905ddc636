/*
 * Downloads one URL into the app's private "Bgs" folder under the URL's last path segment, behind
 * a dialog that cannot be cancelled. The background pass streams the body to the file and
 * publishes whole-number percentages as strings. On the main thread these update the dialog text.
 * The final result dismisses the dialog and calls onSuccess or onFailure.
 */
package com.valtelor.processes;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import vault.goldclock.R;

public class Downloader {
	
	Activity activity;
	DownloadListener listener;
	
	public Downloader(Activity activity, DownloadListener listener){
		this.activity = activity;
		this.listener = listener;
	}

	public void download(final String fileUrl) {

		new AsyncTask<Void, String, Boolean>() {

			TextView textView;
			Dialog dialog;
			
			@Override
			protected Boolean doInBackground(Void ... arg0) {
				
				String directoryPath = activity.getFilesDir() + "/Bgs";
				// Creates the folder on first use; when it already exists nothing changes.
				new File(directoryPath).mkdirs();

				try {
					URL url = new URL(fileUrl);
					URLConnection connection = url.openConnection();
					connection.connect();

					int fileLength = connection.getContentLength();
					// download the file
					InputStream input = new BufferedInputStream(url.openStream(), 8192);

					// The text after the last slash is the file name, so ".../bg/sky.jpg" is saved
					// as Bgs/sky.jpg, replacing any file with that name.
					File outputFile = new File(directoryPath + "/" + new File(fileUrl).getName());
					OutputStream output = new FileOutputStream(outputFile);

					byte buffer[] = new byte[1024];
					// total is a long so total * 100 cannot overflow on large files; 8192 of 32768
					// bytes gives 25.
					long total = 0;
					int count;
					while ((count = input.read(buffer)) != -1) {
						total += count;
						// A length of -1 (not sent) or 0 gives no percentage.
						if (fileLength > 0)
							publishProgress("" + (int) ((total * 100) / fileLength));
						output.write(buffer, 0, count);
					}
					output.flush();
					output.close();
					input.close();

				} catch (Exception e) {
					// Any network or file error yields false and so onFailure; bytes already
					// written are not removed.
					return false;
				}
				return true;
			}

			// Runs on the main thread; exceptions from dismissing the dialog or from the listener
			// are swallowed.
			protected void finishDownload(Boolean result) {
				try {
					dialog.dismiss();
					if(result){
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				} catch (Exception e) {
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				finishDownload(result);
			}

			// Each value is a whole-number percentage, so the text reads like "25%".
			protected void showPercent(String... progress) {
				Log.d("Downloader", "" + progress[0]);
				textView.setText(progress[0] + "%");
				super.onProgressUpdate(progress);
			}

			@Override
			protected void onPreExecute() {
				dialog = new Dialog(activity, R.style.CustomDialogTheme);
				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(R.layout.download_progress_dialog, null);
				textView = (TextView) view.findViewById(R.id.tvDownloading);
				dialog.setContentView(view);
				dialog.setCancelable(false);
				dialog.show();

				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				showPercent(progress);
			}
		}.execute();
	}
	
	public interface DownloadListener{
		
		public void onSuccess();
		public void onFailure();
	}

}
