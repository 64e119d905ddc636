/*
 * A folder browser whose current folder is kept in path, which the click listener and list() both
 * read. Every move refills the same list behind the adapter. Entry 0 is always "..", so position 0
 * means the parent and every other position is a name in that list. Outside "FileOpen" mode a tap
 * on a file does nothing.
 */
package vault.goldclock;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plain file browser for devices without the system document picker. It starts at path (the
 * external storage root when empty); ".." goes up, a folder opens, a file is handed to the
 * listener. mode "FileOpen" picks an existing file.
 */
public class FileChooserDialog {
    /**
     * Public so the caller can set the start folder before show().
     */
    public String path;
    private Activity activity;
    private String mode;
    private FileSelectListener listener;

    public interface FileSelectListener {
        void onFileSelected(String path);
    }

    public FileChooserDialog(Activity activity, String mode, FileSelectListener listener) {
        this.activity = activity;
        this.mode = mode;
        this.listener = listener;
    }

    public void show() {
        if (path == null || path.length() == 0) {
            // Both null and an empty string start at the external storage root.
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        final TextView title = (TextView) dialogView.findViewById(R.id.textView1);
        final ListView lv = (ListView) dialogView.findViewById(R.id.lvDirs);
        final ArrayList<String> entries = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_item_layout, R.id.textView1, entries);
        lv.setAdapter(adapter);
        list(title, entries, adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Example: with path /sdcard/DCIM, pos 0 gives /sdcard and pos 2 gives
                // /sdcard/DCIM/ plus entries[2]. At the filesystem root getParentFile returns
                // null, and the tap is ignored.
                File picked = pos == 0 ? new File(path).getParentFile() : new File(path, entries.get(pos));
                if (picked == null) {
                    return;
                }
                if (picked.isDirectory()) {
                    path = picked.getAbsolutePath();
                    list(title, entries, adapter);
                } else if ("FileOpen".equals(mode)) {
                    // The dialog is dismissed before the listener gets the absolute path.
                    dialog.dismiss();
                    listener.onFileSelected(picked.getAbsolutePath());
                }
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    private void list(TextView title, ArrayList<String> entries, ArrayAdapter<String> adapter) {
        title.setText(path);
        entries.clear();
        entries.add("..");
        // list() returns null for a folder that cannot be read, and then only ".." is shown.
        String[] names = new File(path).list();
        if (names != null) {
            // String order is case-sensitive, so uppercase names sort before lowercase ones.
            Arrays.sort(names);
            entries.addAll(Arrays.asList(names));
        }
        // The adapter wraps this same ArrayList, so a notify is enough to redraw it.
        adapter.notifyDataSetChanged();
    }
}
