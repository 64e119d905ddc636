/*
 * Stand-in for the lock-pattern library's loading task (library not served here): an AsyncTask
 * that shows a progress view while it runs.
 */
package patternlock.security;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

public abstract class PasscodeCheckTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final View progressView;

    public PasscodeCheckTask(Context context, View progressView) {
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }

    @Override
    protected void onCancelled() {
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }
}
