/*
 * Static helpers that build the app's dialogs and run the work their buttons start. Most
 * confirmation dialogs go through showChoice, which turns the positive and negative buttons into a
 * ChoiceCallback call with true or false. The album chooser leads either straight to an existing
 * folder or through the new-album dialog. Both routes end in hide, which hands the files to
 * QuaraToTask only when asked to. Passcode recovery posts a form with OkHttp on its own thread and
 * reports the result with a toast on the main thread.
 */
package bellatro.lockapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarato.HideCallback;
import com.quarato.QuaraToTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import vault.goldclock.FileUtils;
import vault.goldclock.R;

/**
 * Dialogs shared by the vault, app-lock and browser screens.
 */
public class AppDialogs {

    /**
     * onFolderChosen: an existing album was picked. onFolderCreated: a new album was created there.
     */
    public interface FolderChooserListener {
        void onFolderChosen(String folder);

        void onFolderCreated(String newDirPath);
    }

    public interface ChoiceCallback {
        void onChoice(boolean accept);
    }

    public static void ensureVaultFolders(Context context) {
        // mkdirs also creates missing parents, does nothing when the folder already exists, and
        // its result is ignored.
        new File(context.getFilesDir() + "/lockerVault").mkdirs();
    }

    public static void createFVaultFolders(Context context) {
        new File(context.getFilesDir() + "/FVault").mkdirs();
    }

    /** Address of the mail service that sends a forgotten passcode (the same kind as the intruder-photo mail). */
    public static String recoveryMailUrl = "https://www.photomail.example/gallerylock/passcode_mail/send-mail.php";

    /**
     * Mails the passcode to the recovery address by a form POST on a background thread, and tells
     * the user how it went. The context may be a Service, so it only toasts.
     */
    public static void showPasscodeRecovery(final Context context, final String email, final String passcode) {
        // The worker thread cannot show a toast itself, so the result is posted through this
        // main-looper handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        Toast.makeText(context.getApplicationContext(), "Sending your password to " + email, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends three form fields: the address, the passcode and the app's name.
                FormBody formBody = new FormBody.Builder().add("email", email).add("passcode", passcode)
                        .add("name", context.getString(R.string.app_name)).build();
                // The Connection: close header asks the server not to keep the connection open
                // after this single request.
                Request request = new Request.Builder().url(recoveryMailUrl).post(formBody).header("Connection", "close").build();
                boolean sent;
                try {
                    // execute blocks, which is why the call runs on its own thread.
                    Response response = new OkHttpClient().newCall(request).execute();
                    // isSuccessful is true only for 2xx responses; the response is closed to free
                    // its connection.
                    sent = response.isSuccessful();
                    response.close();
                } catch (IOException e) {
                    // A network failure is reported to the user the same way as a non-2xx reply.
                    sent = false;
                }
                final String message = sent ? "Your password has been sent to " + email
                        : "Sorry, the password could not be sent. Please check your internet connection.";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Lists the albums of the vault root and a "New Album" row. When hideNow is set and paths is
     * given, the picked album receives the files through QuaraToTask; the camera's fixed temp
     * file is given a time-stamped name first, so shots do not overwrite each other.
     */
    public static void showDestinationChooser(final Activity activity, final ArrayList<String> paths, final boolean fromCamera,
                                              final FolderChooserListener listener, final HideCallback hideCallback,
                                              final boolean hideNow, final boolean originalOnSd) {
        // Albums live under FileUtils.currentPath when it is set; otherwise they live under
        // lockerVault in the private files folder.
        final String root = FileUtils.currentPath != null ? FileUtils.currentPath : activity.getFilesDir() + "/lockerVault";
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> dirs = new ArrayList<>();
        // Row 0 is always the new-album row with a null folder, which keeps names and dirs aligned
        // by index.
        names.add("+ New Album");
        dirs.add(null);
        File[] files = new File(root).listFiles();
        // listFiles returns null when root is missing or is not a folder; the chooser then offers
        // only the new-album row.
        if (files != null) {
            for (File file : files) {
                // Only subfolders become album rows; plain files at the root are skipped.
                if (file.isDirectory()) {
                    names.add(file.getName());
                    dirs.add(file.getAbsolutePath());
                }
            }
        }
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        ((TextView) dialogView.findViewById(R.id.textView1)).setText("Choose Album");
        ListView lv = (ListView) dialogView.findViewById(R.id.lvDirs);
        lv.setAdapter(new ArrayAdapter<>(activity, R.layout.list_item_layout, R.id.textView1, names));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The chooser closes before either route, so only the new-album dialog or nothing
                // stays on screen.
                dialog.dismiss();
                if (pos == 0) {
                    showNewAlbumDialog(activity, root, paths, fromCamera, listener, hideCallback, hideNow, originalOnSd);
                } else {
                    // The listener hears about the choice whether or not any files are hidden
                    // afterwards.
                    listener.onFolderChosen(dirs.get(pos));
                    hide(activity, paths, fromCamera, dirs.get(pos), hideCallback, hideNow, originalOnSd);
                }
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    private static void showNewAlbumDialog(final Activity activity, final String root, final ArrayList<String> paths, final boolean fromCamera,
                                           final FolderChooserListener listener, final HideCallback hideCallback,
                                           final boolean hideNow, final boolean originalOnSd) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.editText1);
        dialogView.findViewById(R.id.rlCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                // An empty or blank name keeps the dialog open after the toast.
                if (name.length() == 0) {
                    FileUtils.showToast(activity, "Please Enter Some Name");
                    return;
                }
                // Only the first character is upper-cased, so for example "trips" becomes "Trips"
                // and the rest is kept as typed.
                File folder = new File(root + "/" + Character.toString(name.charAt(0)).toUpperCase() + name.substring(1));
                // The check runs on the capitalized name, so "trips" is refused when "Trips"
                // already exists.
                if (folder.exists()) {
                    FileUtils.showToast(activity, "Error!! Folder already exists.");
                    return;
                }
                folder.mkdirs();
                dialog.dismiss();
                // The listener gets the new folder's absolute path before the files are handed on.
                listener.onFolderCreated(folder.getAbsolutePath());
                hide(activity, paths, fromCamera, folder.getAbsolutePath(), hideCallback, hideNow, originalOnSd);
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    private static void hide(Activity activity, ArrayList<String> paths, boolean fromCamera, String folder,
                             HideCallback hideCallback, boolean hideNow, boolean originalOnSd) {
        // Without hideNow or any paths, choosing an album only informs the listener.
        if (!hideNow || paths == null) {
            return;
        }
        if (fromCamera) {
            ArrayList<String> renamed = new ArrayList<>();
            for (String path : paths) {
                // The new name stays in the same folder and is stamped with the current
                // milliseconds, for example IMG_1700000000000.jpg.
                File shot = new File(new File(path).getParent(), "IMG_" + System.currentTimeMillis() + ".jpg");
                // When the rename fails, the original path is kept so the file is still hidden.
                renamed.add(new File(path).renameTo(shot) ? shot.getAbsolutePath() : path);
            }
            paths = renamed;
        }
        new QuaraToTask(activity, paths, originalOnSd, folder, hideCallback).execute();
    }

    private static void showChoice(Activity activity, String title, String message, String yes, String no,
                                   final ChoiceCallback callback) {
        // Not cancelable, so only a button ends the dialog; Back and outside taps do nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
        builder.setPositiveButton(yes, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface d, int which) {
                // A null callback is allowed for dialogs that only inform the user.
                if (callback != null) {
                    callback.onChoice(true);
                }
            }
        });
        // With no negative label the dialog has a single button, so the callback only ever gets
        // true.
        if (no != null) {
            builder.setNegativeButton(no, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface d, int which) {
                    if (callback != null) {
                        callback.onChoice(false);
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Asks for the SD card's root folder. forRestore: the grant is to restore files onto the card;
     * otherwise it is to delete the originals that were hidden from it.
     */
    public static void showSdCardDialog(Activity activity, ChoiceCallback callback, boolean forRestore) {
        // Continue gives the callback true and Cancel gives it false.
        showChoice(activity, "SD Card Access",
                (forRestore ? "To restore files to the SD card" : "To delete the originals from the SD card")
                        + ", choose the root folder of the SD card on the next screen and tap \"Select\".",
                "Continue", "Cancel", callback);
    }

    public static void showManualDeleteDialog(Activity activity, ChoiceCallback callback) {
        // OK reports true and How? reports false.
        showChoice(activity, "Originals not deleted",
                "The files are in the vault, but their originals are still on the SD card. Delete them yourself?",
                "OK", "How?", callback);
    }

    public static void showHowToDeleteDialog(Activity activity) {
        showChoice(activity, "How to delete",
                "Open your file manager, go to the SD card folder the files came from and delete them there.",
                "OK", null, null);
    }

    public static void showKitkatDeleteDialog(Activity activity, ChoiceCallback callback) {
        showChoice(activity, "Note",
                "Android 4.4 does not let apps delete files on the SD card. The originals stay there: delete them with your file manager.",
                "OK", null, callback);
    }

    public static void showKitkatUnhideDialog(Activity activity) {
        showChoice(activity, "Note",
                "Android 4.4 lets apps write only to their own folder on the SD card. Tap the SD card entry again to restore there.",
                "OK", null, null);
    }

    public static void showRateAlert(final Activity activity, final SharedPreferences prefs) {
        showChoice(activity, "Rate us", "Do you like the app? Please rate it.", "Rate", "Never", new ChoiceCallback() {
            @Override
            public void onChoice(boolean accept) {
                if (accept) {
                    // Sets isRated, or neverRate on refusal, with a synchronous commit.
                    prefs.edit().putBoolean("isRated", true).commit();
                    openStorePage(activity, activity.getPackageName());
                } else {
                    prefs.edit().putBoolean("neverRate", true).commit();
                }
            }
        });
    }

    public static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        showChoice(activity, "Rate us", "Enjoying the app? Rate it in the store.", "Rate", "Later", new ChoiceCallback() {
            @Override
            public void onChoice(boolean accept) {
                if (accept) {
                    // commit on the caller's editor also saves any other changes already made on
                    // that editor.
                    editor.putBoolean("isRated", true).commit();
                    openStorePage(activity, activity.getPackageName());
                }
            }
        });
    }

    public static void showProtectionNotice(Activity activity) {
        showChoice(activity, "Your files are protected",
                "Files in the vault are kept in the app's private storage. Uninstalling the app or clearing its data deletes them: restore them first.",
                "OK", null, null);
    }

    public static void showUpdateDialog(final Activity activity, String actionText, String message, final String packageName, String title) {
        // packageName may name any app, so the store page shown is not necessarily this app's.
        showChoice(activity, title, message, actionText, "Later", new ChoiceCallback() {
            @Override
            public void onChoice(boolean accept) {
                if (accept) {
                    openStorePage(activity, packageName);
                }
            }
        });
    }

    public static boolean hasUsageStatsPermission(Context context) {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Checks the usage-stats app-op for this app's own uid and package without throwing on a
        // mismatch.
        int mode = appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts; MODE_DEFAULT and every other mode return false.
        return mode == android.app.AppOpsManager.MODE_ALLOWED;
    }

    public static void showUsagePermissionDialog(final ListApplicationActivity activity) {
        showChoice(activity, "Usage access needed",
                "To know when a locked app is opened, App Lock needs usage access. Turn it on for this app on the next screen.",
                "Allow", "Later", new ChoiceCallback() {
                    @Override
                    public void onChoice(boolean accept) {
                        if (accept) {
                            activity.requestUsageAccess();
                        }
                    }
                });
    }

    private static void openStorePage(Activity activity, String packageName) {
        try {
            // Tries the store app's details URI first.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
