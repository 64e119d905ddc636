/*
 * A single-choice dialog of three actions whose indices follow the options array: 0 close app, 1
 * another app, 2 website. The host activity must implement OptionListener, or a tap throws
 * ClassCastException. Arguments must be set, because getArguments() returning null would throw.
 */
package vault.goldclock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Chooser for the face-down action: close app, another app or a website. The argument
 * "position" is the choice checked when it opens; a pick is handed to the activity.
 */
public class OptionDialog extends DialogFragment {

    public interface OptionListener {
        void onOptionSelected(int i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing "position" checks the first option.
        int position = getArguments().getInt("position", 0);
        String[] options = {getString(R.string.action_close_app), getString(R.string.action_another_app), getString(R.string.action_website)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(options, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismissed before the activity is told, so the listener runs with the dialog
                // already closing.
                dialogInterface.dismiss();
                ((OptionListener) getActivity()).onOptionSelected(i);
            }
        });
        return builder.create();
    }
}
