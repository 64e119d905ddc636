/*
 * Deletes a list of file paths through the document tree granted by the given Uri, with a modal
 * dialog showing a count and a percentage. The background pass collects each path's parent folder
 * and name, lists those folders as documents, and deletes the document whose path matches each
 * original. Each file it deletes is also removed from the media store. The result is true only
 * when every path was found and deleted. The listener gets it on the main thread after the dialog
 * is dismissed.
 */
package com.valtelor.processes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import com.quarato.FileType;

import vault.goldclock.FileUtils;
import vault.goldclock.R;

public class DeleteFilesTask extends AsyncTask<Void, Integer, Boolean> {

	private Activity activity;
	private ArrayList<String> paths;

	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private TextView progressView, countView;
	/**
	 * startIndex is 1, so the dialog reads "1/total" before the first update arrives.
	 */
	private int total, startIndex = 1;
	
	private Uri uri;
	private DeleteListener listener;
	
	public DeleteFilesTask(Activity activity, ArrayList<String> paths, Uri uri, DeleteListener listener){
		this.activity = activity;
		this.paths = paths;
		this.uri = uri;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Void ... params) {

		boolean allDeleted = true;
		try {	
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> parents = new ArrayList<String>();
			for (String startPath: paths) {
				File file = new File(startPath);
				parents.add(file.getParent());
				names.add(file.getName());
			}
			// keep each parent directory only once
			if (parents.size() > 1) {
				Set<String> unique = new HashSet<String>();
				unique.addAll(parents);
				parents.clear();
				parents.addAll(unique);
			}

			// document entries of the parent directories whose names were selected
			ArrayList<DocumentFile> fileList = new ArrayList<DocumentFile>();
			ArrayList<String> docPaths = new ArrayList<String>();

			for (String parentPath: parents) {
				// The returned document is treated as the parent folder and listed, so only
				// entries directly inside it are candidates.
				DocumentFile dFile = FileUtils.getDocumentFile(activity.getApplicationContext(), new File(parentPath + "/dummy.txt"), uri);
				// a folder missing from the tree holds none of the originals; they count as not found below
				if (dFile == null) continue;
				for (DocumentFile file: dFile.listFiles()) {
					// Names are matched across all parents, so a same-named file in another
					// selected folder is also collected. The full-path lookup below keeps it from
					// being deleted unless its own path was selected.
					if (names.contains(file.getName())) {
						fileList.add(file);
						docPaths.add(parentPath + "/" + file.getName());
					}
				}
			}
			int index = 0;
			for (String startPath: paths) {
				index++;
				// Progress is 1-based: with 8 paths the third step shows 3/8.
				publishProgress(index);
				// File.getPath gives the same "parent/name" form built above, so this finds the
				// matching document; -1 means it was never listed.
				int at = docPaths.indexOf(new File(startPath).getPath());
				if (at >= 0 && fileList.get(at).delete()) {

					FileType fileType;
					try {
						// If the type lookup fails, UNKNOWN is used so the media store entry is
						// still removed.
						fileType = FileUtils.getFileType(activity, new File(startPath).getName());
					} catch (Exception e) {
						fileType = FileType.UNKNOWN;
					}
					FileUtils.removeFromMediaStore(activity, new File(startPath), fileType);
				} else {
					// an original that was not found or not deleted makes the result a failure
					allDeleted = false;
				}
			}
		} catch (Exception e) {
			// Any unexpected exception ends the pass and reports failure, even when some files
			// were already deleted.
			return false;
		}
		return allDeleted;
	}

	protected void finish(Boolean result) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
		listener.onResult(result);

		super.onPostExecute(result);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finish(result);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity, R.style.CustomDialogTheme);
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.delete_sd_progress_dialog, null);
		progressDialog.show();
		progressDialog.setContentView(view);
		progressDialog.setCancelable(false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		countView = (TextView) view.findViewById(R.id.tvCount);
		progressView = (TextView) view.findViewById(R.id.tvProgress);
		// With an empty list the maximum is 0 and no progress is ever published, so the percentage
		// division never runs.
		total = paths.size();
		countView.setText(startIndex + "/" + total);
		progressBar.setMax(total);
		super.onPreExecute();
	}

	protected void updateProgress(Integer... progress) {
		progressBar.setProgress(progress[0]);
		// Integer division: step 3 of 8 gives 300/8 = 37%.
		progressView.setText((progress[0]*100)/total + "%");
		countView.setText(progress[0] + "/" + total);
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}

	public interface DeleteListener{
		void onResult(boolean result);
	}
}
