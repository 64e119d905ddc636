/*
 * Builds and immediately shows a custom "what's new" dialog, whose text uses the shared FileUtils
 * typeface. When the dialog is closed with Done or cancelled, SetEmailActivity is opened if the
 * stored "regEmail" is shorter than two characters. The Done path opens it after a one-second
 * delay; the cancel path opens it at once. dismiss() does not fire the cancel listener, so only
 * one of the two paths runs.
 */
package vault.goldclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class WhatsNewDialog {
    WhatsNewDialog(final Activity activity, final SharedPreferences prefs) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);

        View content = activity.getLayoutInflater().inflate(R.layout.whatsnew_dialog, null);
        TextView textView = content.findViewById(R.id.textView2);
        textView.setTypeface(FileUtils.typeface);
        dialog.setContentView(content);
        content.findViewById(R.id.rlDone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A missing preference defaults to "", so an absent email or one of a single
                // character both count as unregistered.
                if (prefs.getString("regEmail", "").length() < 2) {
                    // The Handler is bound to the looper of the thread handling the click, and
                    // posts the start one second later.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            activity.startActivity(new Intent(activity.getApplicationContext(), SetEmailActivity.class));
                        }
                    }, 1000);
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (prefs.getString("regEmail", "").length() < 2) {
                    activity.startActivity(new Intent(activity.getApplicationContext(), SetEmailActivity.class));
                }
            }
        });
        dialog.show();
    }
}
