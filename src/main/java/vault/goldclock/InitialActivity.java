/*
 * Shows the vault's albums, which are the direct children of a base folder in app-private storage,
 * in a one- or two-column grid, and lets the user create, rename, delete, restore and fill them.
 * The floating button opens an import dialog that starts gallery, music, camera, browser or
 * file-picker screens. Their results return through onActivityResult, which adds albums, moves a
 * picked file in with QuaraToTask, or saves a granted SD-card document tree URI in shared
 * preferences for later deletes and restores. Restores go through showRestoreChooser and
 * UnhideTask, after which the list is reloaded from disk. The albums list is shared by the
 * adapter, the dialogs and the tasks, and operationRunning, set by hide and unhide callbacks,
 * blocks leaving by back press. An optional face-down sensor and a timer started in onStop end the
 * screen when the phone is turned over, another app comes to the front, a call is active or the
 * screen goes off.
 */
package vault.goldclock;

import app.adapter.FolderCardAdapter;
import app.adapter.FolderItem;
import app.adapter.PathListAdapter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.processes.DeleteFilesTask;
import com.custompicturesgallery.NewImageAlbumActivity;
import com.custovideogallery.NewVideoAlbumActivity;
import com.example.browser.Activity.MainActivity;
import com.quarato.QuaraToTask;
import com.quarato.HideCallback;
import com.quarato.HideResult;
import com.quarato.UnhideTask;
import com.google.android.gms.ads.AdView;
import com.listeners.IndexViewCallback;
import com.listeners.IntCallback;

import media.index.MediaIndexer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.AppIntruderActivity;
import bellatro.lockapps.AppUtils;
import bellatro.lockapps.ListApplicationActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class InitialActivity extends android.support.v7.app.AppCompatActivity
        implements View.OnClickListener,
        Animation.AnimationListener,
        HideCallback, IndexViewCallback, IntCallback, AppDialogs.FolderChooserListener {
    /**
     * Face-down action read from the "selectedPos" preference: 0 goes to the home screen, 1
     * launches the saved "Package_Name" app, and 2 opens the saved "URL_Name" address.
     */
    public int selectedPos;
    /**
     * Items the adapter shows. loadAlbums replaces this reference, and a new adapter is built for
     * each new list. Dialogs and results add items to it on the main thread, and DeleteTask
     * removes them on the main thread.
     */
    public ArrayList<FolderItem> albums = new ArrayList<>();
    /**
     * Sort flag handed to the adapter. It starts from the "isOldFirst" preference and changes
     * through setOldFirst.
     */
    boolean isOldFirst;
    /**
     * Folder whose children are the albums. It is copied from FileUtils.currentPath in onCreate
     * and is either "<filesDir>/FVault" or "<filesDir>/lockerVault" unless currentPath already
     * held another value.
     */
    String baseDirectory;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    /**
     * Set from the "fromFake" intent extra. Together with fromView it selects the FVault folder,
     * hides the app-lock and settings menu items, and is passed on to the album screen.
     */
    boolean fromFake;
    /**
     * Set from the "fromView" intent extra. It also changes how back presses are counted in
     * onBackPressed.
     */
    boolean fromView;
    ImageButton fab;
    Dialog dialog;
    RecyclerView recyclerView;
    FolderCardAdapter albumAdapter;
    ImageButton addFolderButton;
    TextView emptyText;
    MediaIndexer vaultHelper;
    private Animation fabScaleUp;
    private Animation fabScaleOut;
    private AdView adView;
    /**
     * True after the scale-out animation has started. The scroll listener reads it so each
     * animation plays once per change and not on every scroll event.
     */
    boolean fabHidden;
    Animation hideAnimation, showAnimation;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Request codes compared in onActivityResult. The photo and video codes share the
     * rating-prompt logic there, and the capture code hands the camera file to the destination
     * chooser.
     */
    int requestImageCapture = 111;
    int requestPhoto = 333;
    int requestVideo = 444;
    SensorManager sensorManager;
    Sensor accelerometer;
    /**
     * Latch for the face-down action. It is cleared in onResume.
     */
    boolean faceDownTriggered;
    String urlName;
    /**
     * Index of the first visible album at the last scroll-state change. -1 means no scroll has
     * been seen yet, so the first reading only seeds it.
     */
    int lastFirstVisible = -1;
    Dialog importDialog;
    /**
     * Paths of files already moved into the vault whose originals on the SD card still have to be
     * deleted. They are kept here until the tree grant arrives as request 42.
     */
    private ArrayList<String> pendingImportPaths = new ArrayList<>();
    /**
     * Set before another app is opened for a result and cleared in onActivityResult. While it is
     * set, the onStop timer does not close this screen just because another package is in front.
     */
    boolean pickingFile;
    /**
     * Album waiting for an SD-card grant before it can be restored. onActivityResult uses it for
     * request 142.
     */
    FolderItem pendingFolder;
    /**
     * Used in the restore chooser under FileUtils.isUpdating. The first tap on an SD path sets it
     * and shows a dialog, and the next SD tap clears it and restores.
     */
    private boolean waitingForPermission;
    /**
     * Cleared while the open-album animation runs, so a second tap cannot start a second album
     * screen.
     */
    boolean clickEnabled = true;
    /**
     * True between the start and finish callbacks of a hide or unhide task. Back presses are
     * refused while it is set.
     */
    private boolean operationRunning;
    /**
     * True for two seconds after the first back press. A second press inside that window leaves
     * the screen.
     */
    boolean exitPending;
    /**
     * Name of the album being restored, passed to UnhideTask.
     */
    private String originalName;
    /**
     * Counts back presses only when fromView is set. It is reset by the same two-second timer as
     * exitPending.
     */
    int backPressCount = 0;
    /**
     * Set in onCreate. showRestoreChooser and onIndexChanged build their dialogs and adapters from
     * it.
     */
    public static InitialActivity instance;
    GridLayoutManager layoutManager;
    /**
     * True for one column. It is saved under the "viewType" preference by the grid menu item and
     * read back in onCreate.
     */
    public static boolean singleColumn = false;
    // Runs the configured action once the device is laid face down
    private SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // z is the acceleration along the axis out of the screen in m/s². Lying flat it
                // reads about +9.8 face up and about -9.8 face down, so only the band between -10
                // and -9 counts as face down.
                float z = event.values[2];
                if (z > 9 && z < 10) {
                } else if (z > -10 && z < -9) {
                    // Once set, later face-down readings do nothing, so the action fires only once
                    // per visit. onResume clears the flag.
                    if (!faceDownTriggered) {
                        faceDownTriggered = true;
                        // The branches test selectedPos separately. With the value 2, for example,
                        // only the URL branch runs, and any error, such as a missing package or
                        // URL, is swallowed by the catch below.
                        if (selectedPos == 1) {
                            String name = prefs.getString("Package_Name", null);
                            FileUtils.launchApp(getApplicationContext(), getPackageManager(), name);
                        }
                        if (selectedPos == 2) {
                            urlName = prefs.getString("URL_Name", null);
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
                            startActivity(urlIntent);
                        }
                        if (selectedPos == 0) {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Imports one file picked outside the vault. The user picks an existing album (onFolderChosen)
     * or creates one (onFolderCreated), and QuaraToTask moves the file there. originalOnSd means
     * the original lives on the removable card and must be deleted through the saved document
     * tree URI.
     */
    private void importFiles(final String path, final boolean originalOnSd, final boolean hideOriginal) {
        // The chooser reports one of two outcomes: an existing folder, or a folder it has just
        // created. Each path starts its own QuaraToTask with this single file.
        AppDialogs.showDestinationChooser(InitialActivity.this, null,
                false, new AppDialogs.FolderChooserListener() {
                    @Override
                    public void onFolderChosen(final String folder) {
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(path);
                        // QuaraToTask takes a list, so the single path is wrapped in one. Its
                        // callbacks keep operationRunning set for the whole move.
                        new QuaraToTask(InitialActivity.this, paths, originalOnSd, folder, new HideCallback() {
                            @Override
                            public void onHideStarted() {
                                operationRunning = true;
                            }

                            @Override
                            public void onFileHidden(String path) {

                            }

                            @Override
                            public void onHideFinished(HideResult result, int done, int errors, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths) {
                                operationRunning = false;
                                // The list is scrolled to its last item and redrawn before the
                                // result message, because the chosen folder's contents may have
                                // changed.
                                recyclerView.scrollToPosition(albums.size() - 1);
                                albumAdapter.notifyDataSetChanged();
                                if (result == HideResult.CANCELLED || result == HideResult.FAIL) {
                                    String desc = (HideResult.CANCELLED == result ? "Cancelled" : "Fail");
                                    Snackbar.make(recyclerView, "Operation " + desc, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(recyclerView, "Success. File Imported", Snackbar.LENGTH_SHORT).show();
                                }
                                // With a saved "treeUri", the originals are deleted at once on the
                                // thread pool. Without one, hiddenPaths is parked in
                                // pendingImportPaths and the user is asked for the card; the
                                // deletion then runs when request 42 returns.
                                if (originalOnSd) {
                                    String uriString = prefs.getString("treeUri", null);
                                    if (uriString != null) {
                                        new DeleteFilesTask(InitialActivity.this, hiddenPaths,
                                                Uri.parse(uriString), new DeleteFilesTask.DeleteListener() {
                                            @Override
                                            public void onResult(boolean ok) {
                                            }
                                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        pendingImportPaths = hiddenPaths;
                                        requestSdCardAccess(false);
                                    }
                                } else if (hideOriginal && FileUtils.isUpdating) {
                                    AppDialogs.showKitkatDeleteDialog(InitialActivity.this, null);
                                }
                            }
                        }).execute();
                    }

                    @Override
                    public void onFolderCreated(final String newDirPath) {
                        // The new album is put at index 0 and scrolled into view before the move
                        // starts, so it shows at the top while the file is being moved.
                        final FolderItem item = new FolderItem(newDirPath, new File(newDirPath).getName());
                        albums.add(0, item);
                        albumAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(path);
                        new QuaraToTask(InitialActivity.this, paths, originalOnSd, newDirPath, new HideCallback() {
                            @Override
                            public void onHideStarted() {
                                operationRunning = true;
                            }

                            @Override
                            public void onFileHidden(String path) {

                            }

                            @Override
                            public void onHideFinished(HideResult result, int done, int errors, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths) {
                                operationRunning = false;
                                // Same deletion rules as the existing-folder branch. Here they run
                                // before the result message instead of after it.
                                if (originalOnSd) {
                                    String uriString = prefs.getString("treeUri", null);
                                    if (uriString != null) {
                                        new DeleteFilesTask(InitialActivity.this, hiddenPaths, Uri.parse(uriString), new DeleteFilesTask.DeleteListener() {
                                            @Override
                                            public void onResult(boolean ok) {
                                            }
                                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        pendingImportPaths = hiddenPaths;
                                        requestSdCardAccess(false);
                                    }
                                } else if (hideOriginal && FileUtils.isUpdating) {
                                    AppDialogs.showKitkatDeleteDialog(InitialActivity.this, null);
                                }
                                recyclerView.scrollToPosition(albums.size() - 1);
                                if (result == HideResult.CANCELLED || result == HideResult.FAIL) {
                                    String desc = (HideResult.CANCELLED == result ? "Cancelled" : "Fail");
                                    Snackbar.make(recyclerView, "Operation " + desc, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(recyclerView, "Success. File Imported", Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }).execute();
                    }
                }, null, false, originalOnSd);
    }

    /**
     * Renames the album at position inside its current parent. The new name must be non-empty and
     * not already taken there. On success the item's name and path are changed in place and the
     * adapter is redrawn, so the list order stays as it was.
     */
    private void showRenameDialog(final int position) {
        final Dialog dialog1 = new Dialog(this, R.style.CustomDialogTheme);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.custom_dialog, null);
        TextView title = (TextView) dialogView.findViewById(R.id.textView1);
        title.setText("Rename");
        dialogView.findViewById(R.id.rlRename).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.rlCreate).setVisibility(View.GONE);
        RelativeLayout btnCancel = (RelativeLayout) dialogView.findViewById(R.id.rlCancel);
        final FolderItem item = albums.get(position);
        final File filepath = new File(item.path);
        final String oldName = filepath.getName();
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.editText1);
        // The field starts with the old name and the cursor at its end, so the user can edit the
        // name instead of retyping it.
        nameEdit.setText(oldName);
        try {
            nameEdit.setSelection(oldName.length());
        } catch (Exception ignored) {
        }
        nameEdit.setTypeface(FileUtils.typeface);
        // The soft keyboard opens with the dialog.
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialogView.findViewById(R.id.rlRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName = nameEdit.getText().toString();
                if (newName.length() > 0) {
                    // The target is a sibling in the same parent folder. Checking exists first
                    // gives a clear message for a taken name before renameTo is tried.
                    final File newFile = new File(filepath.getParentFile(), newName);
                    if (!newFile.exists()) {
                        // A name the folder can not take, such as one with "/", leaves the album
                        // as it is and the dialog open.
                        if (!filepath.renameTo(newFile)) {
                            FileUtils.showToast(InitialActivity.this, "can not rename. choose different name");
                            return;
                        }
                        filepath.delete();
                        item.name = newName;
                        item.path = newFile.getAbsolutePath();
                        dialog1.dismiss();
                        albumAdapter.notifyDataSetChanged();
                    } else {
                        FileUtils.showToast(InitialActivity.this, "already exists. choose different name");
                    }
                } else {
                    FileUtils.showToast(getApplicationContext(), "Please Enter Vaule");
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        dialog1.setContentView(dialogView);
        dialog1.show();
    }

    /**
     * forRestore false means the SD-card grant is for deleting originals after an import, and its
     * result arrives as request 42. true means it is for restoring an album to the SD card, and
     * its result arrives as request 142. If the user declines an import grant, they are told how
     * to delete the files by hand. If they decline a restore grant, they get the destination
     * chooser again.
     */
    private void requestSdCardAccess(final boolean forRestore) {
        // The grant dialog also receives forRestore, so it can word the request for either case.
        AppDialogs.showSdCardDialog(InitialActivity.this, new AppDialogs.ChoiceCallback() {
            @Override
            public void onChoice(boolean ok) {
                if (ok) {
                    // The system tree picker puts another package in front. pickingFile keeps the
                    // onStop timer from finishing this screen meanwhile.
                    pickingFile = true;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, !forRestore ? 42 : 142);
                } else {
                    if (!forRestore) {
                        AppDialogs.showManualDeleteDialog(InitialActivity.this, new AppDialogs.ChoiceCallback() {
                            @Override
                            public void onChoice(boolean ok) {
                                if (!ok) {
                                    AppDialogs.showHowToDeleteDialog(InitialActivity.this);
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.descr_delete_files_manually_toast), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        FileUtils.showToast(getApplicationContext(), "Choose Internal Storage to restore");
                        // The chooser is reopened for the same album, looked up again by object,
                        // so the user can pick an internal destination instead.
                        showRestoreChooser(albums.indexOf(pendingFolder));
                    }
                }
            }
        }, forRestore);
    }

    /**
     * Builds one item for each direct child of dir, with its absolute path and name. Files and
     * folders are both included, in the order listFiles returns them.
     */
    private ArrayList<FolderItem> listAlbums(String dir) {
        ArrayList<FolderItem> file_list = new ArrayList<>();
        File f = new File(dir);
        File[] files = f.listFiles();
        for (File file : files) {
            FolderItem item = new FolderItem(file.getAbsolutePath(), file.getName());
            file_list.add(item);
        }
        return file_list;
    }

    /**
     * Asks for confirmation. The album is looked up by position only when Delete is tapped, and
     * DeleteTask then removes it from disk and from the list.
     */
    private void showDeleteDialog(final int position) {
        final Dialog dialog1 = new Dialog(this, R.style.CustomDialogTheme);
        LayoutInflater li = getLayoutInflater();
        View dialogView = li.inflate(R.layout.delete_dialog, null);
        dialog1.setContentView(dialogView);
        dialogView.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteTask deleteTask = new DeleteTask(albums.get(position));
                deleteTask.execute();
                dialog1.dismiss();
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        dialog1.show();
    }

    /**
     * Offers restore targets for one album: the internal "Clock" folder, a "Clock" folder on the
     * SD card if one is found, and, first in the list, the files' original folder when they all
     * share one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showRestoreChooser(final int position) {
        final FolderItem folderItem = albums.get(position);
        originalName = folderItem.name;
        File file = new File(folderItem.path);
        String origPath = "";
        // Each file name in the album is looked up in the index to find its original path, and a
        // set keeps the distinct results. Example: three files that all came from one camera
        // folder give a set of size 1, so that folder becomes "Original Path". Files from two
        // folders give size 2, and no original option is offered.
        HashSet<String> origs = new HashSet<String>();
        String[] files_in_folder = file.list();
        if (files_in_folder != null && files_in_folder.length > 0) {
            for (String file_in_folder : files_in_folder) {
                String originalPath = vaultHelper.getOriginalPath(file_in_folder);
                origs.add(originalPath);
            }
            if (origs.size() == 1) {
                origPath = origs.iterator().next();
            }
        }
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> paths = new ArrayList<>();
        names.add("Clock folder (internal memory)");
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Clock");
        // getExternalFilesDirs returns one app-specific "Clock" folder per storage volume. Index 0
        // is primary storage, so an entry at index 1 means a second volume such as an SD card.
        File[] sdDirs = android.support.v4.content.ContextCompat.getExternalFilesDirs(getApplicationContext(), "Clock");
        if (sdDirs != null && sdDirs.length > 1) {
            if (FileUtils.isUpdating) {
                File sdDir = new File(sdDirs[1], "");
                String extPath = sdDir.getAbsolutePath();
                if (extPath.length() > 2) {
                    names.add("Clock folder (external sdcard)");
                    paths.add(extPath);
                }
            } else {
                File sdDir = new File(sdDirs[1], "");
                // Stripping the app-specific part turns a path like
                // "/storage/ABCD-1234/Android/data/<package>/files/Clock" into
                // "/storage/ABCD-1234/Clock". If the strip did not match, the package name remains
                // in the path and the option is left out.
                final String tmp = "/Android/data/" + getPackageName() + "/files";
                String extPath = sdDir.getAbsolutePath().replace(tmp, "");
                if (extPath.length() > 2 && !extPath.contains(getPackageName())) {
                    names.add("Clock folder (external sdcard)");
                    paths.add(extPath);
                }
            }
        }
        if (!FileUtils.isUpdating) {
            // origPath stays "" unless exactly one original was found, so the length check drops
            // it. Under FileUtils.isUpdating, the original is offered only when it lies on primary
            // external storage.
            if (origPath.length() > 5) {
                names.add(0, "Original Path");
                paths.add(0, origPath);
            }
        } else {
            if (origPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && origPath.length() > 5) {
                names.add(0, "Original Path");
                paths.add(0, origPath);
            }
        }
        final Dialog dialog = new Dialog(instance, R.style.CustomDialogTheme);
        View dialogView = instance.getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        ListView dirListView = (ListView) dialogView.findViewById(R.id.lvDirs);
        dirListView.setAdapter(new PathListAdapter(names, paths, getApplicationContext()));
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positionNew, long id) {
                // The tapped destination becomes FileUtils.lastPath, which is shared with other
                // code, before the restore starts.
                FileUtils.lastPath = paths.get(positionNew);
                if (FileUtils.lastPath == null) {
                    FileUtils.lastPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
                }
                final String path = FileUtils.lastPath;
                File target = new File(path);
                // Any destination outside primary external storage counts as SD. The document-tree
                // method is used only when FileUtils.isScanning is also true.
                final boolean isSd = !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
                final boolean doDocMethod = isSd && FileUtils.isScanning;
                if (FileUtils.isUpdating) {
                    if (!isSd) {
                        dialog.dismiss();
                        if (!target.exists())
                            target.mkdirs();
                        restoreAlbum(doDocMethod, albums.get(position));
                    } else {
                        // The dialog stays open after the first SD tap. The user taps again after
                        // reading the notice, and that second tap restores.
                        if (waitingForPermission) {
                            dialog.dismiss();
                            waitingForPermission = false;
                            if (!target.exists())
                                target.mkdirs();
                            restoreAlbum(doDocMethod, albums.get(position));
                        } else {
                            waitingForPermission = true;
                            AppDialogs.showKitkatUnhideDialog(InitialActivity.this);
                        }
                    }
                } else {
                    if (!doDocMethod) {
                        dialog.dismiss();
                        if (!target.exists()) {
                            target.mkdirs();
                        }
                        restoreAlbum(doDocMethod, albums.get(position));
                    } else {
                        // For the document method, the target folder is created through the saved
                        // tree URI before restoring. Without a grant, the album is remembered in
                        // pendingFolder and the restore resumes from onActivityResult with request
                        // 142.
                        dialog.dismiss();
                        String uriString = prefs.getString("treeUri", null);
                        if (uriString != null) {
                            FileUtils.getOrCreateDocumentFile(getApplicationContext(), target, Uri.parse(uriString));
                            restoreAlbum(doDocMethod, albums.get(position));
                        } else {
                            pendingFolder = albums.get(position);
                            requestSdCardAccess(true);
                        }
                    }

                }
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Records the current SD-card root in FileUtils.lastName. It also drops the saved "treeUri"
     * when the card path saved with the grant ("extSdCardPath") differs from the current one.
     * Example: saved "/storage/AAAA-1111" and current "/storage/BBBB-2222" clears the grant, so
     * the next SD operation asks again.
     */
    private void updateSdCardPath() {
        File[] sdDirs = android.support.v4.content.ContextCompat.getExternalFilesDirs(getApplicationContext(), "");
        if (sdDirs != null && sdDirs.length > 1) {
            File sdDir = new File(sdDirs[1], "");
            final String tmp = "/Android/data/" + getPackageName() + "/files";
            String extPath = sdDir.getAbsolutePath().replace(tmp, "");
            if (extPath.length() > 2 && !extPath.contains(getPackageName())) {
                FileUtils.lastName = extPath;
            }
            if (prefs.getString("treeUri", null) != null) {
                String savedName = prefs.getString("extSdCardPath", null);
                if (savedName != null && !savedName.equals(FileUtils.lastName)) {
                    // putString with null removes the key, so later getString("treeUri", null)
                    // calls return null.
                    prefsEditor.putString("treeUri", null);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates an album under baseDirectory. The name must have a non-blank character and not
     * already exist, and its first character is upper-cased, so "photos" becomes "Photos".
     */
    private void showNewFolderDialog() {
        final Dialog dialog1 = new Dialog(this, R.style.CustomDialogTheme);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.custom_dialog, null);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.editText1);
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameEdit.setTypeface(FileUtils.typeface);
        dialogView.findViewById(R.id.rlCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newFolder = nameEdit.getText().toString();
                if (newFolder.trim().length() > 0) {
                    String firstCapital = Character.toString(newFolder.charAt(0)).toUpperCase() + newFolder.substring(1);
                    File folder = new File(baseDirectory + "/" + firstCapital);
                    if (!folder.exists()) {
                        folder.mkdirs();
                        dialog1.dismiss();
                        String tempPath = folder.getAbsolutePath();
                        String name = folder.getName();
                        FolderItem item = new FolderItem(tempPath, name);
                        // The new album goes at the end of the list. The empty-state views are
                        // hidden directly because the list now has at least one item.
                        albums.add(item);
                        emptyText.setVisibility(View.GONE);
                        addFolderButton.setVisibility(View.GONE);
                        albumAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(albums.size() - 1);
                    } else {
                        FileUtils.showToast(getApplicationContext(), "Error!! Folder already exists.");
                    }
                } else {
                    FileUtils.showToast(getApplicationContext(), "Please Enter Some Name");
                }
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        dialog1.setContentView(dialogView);
        dialog1.show();
    }

    /**
     * Every button in the import dialog is routed to this activity's onClick. Those cases dismiss
     * importDialog, so this method must run before any of them.
     */
    private void showImportDialog() {
        importDialog = new Dialog(this, R.style.CustomDialogTheme);
        LayoutInflater li = getLayoutInflater();
        View dialogView = li.inflate(R.layout.dialog_import_file, null);
        dialogView.findViewById(R.id.btnPhoto).setOnClickListener(this);
        dialogView.findViewById(R.id.btnVideo).setOnClickListener(this);
        dialogView.findViewById(R.id.btnAudio).setOnClickListener(this);
        dialogView.findViewById(R.id.btnCamera).setOnClickListener(this);
        dialogView.findViewById(R.id.btnDiscover).setOnClickListener(this);
        dialogView.findViewById(R.id.btnOther).setOnClickListener(this);
        importDialog.setContentView(dialogView);
        importDialog.show();
    }

    /**
     * Lists baseDirectory off the main thread, then builds a new adapter over the new list on the
     * main thread. A new adapter is needed because albums now points to a different list object.
     */
    private void loadAlbums() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                albums = listAlbums(baseDirectory);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                albumAdapter = new FolderCardAdapter(albums, isOldFirst, InitialActivity.this, InitialActivity.this);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(albumAdapter);
                // Shows the empty-folder prompt and add button when the listing found nothing.
                updateEmptyState();
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * With no albums, the prompt is shown and the add button is wired to onClick, which opens the
     * new-folder dialog after its animation.
     */
    private void updateEmptyState() {
        if (albums.size() > 0) {
            emptyText.setVisibility(View.GONE);
            addFolderButton.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getResources().getString(R.string.new_folder));
            addFolderButton.setVisibility(View.VISIBLE);
            addFolderButton.setOnClickListener(this);
        }
    }

    /**
     * The camera writes to one fixed file, "tmp_image.jpg" under Android/data/<package> on
     * external storage, which each capture overwrites. onActivityResult then offers that file to
     * the destination chooser.
     */
    private void launchCamera() {
        pickingFile = true;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/tmp_image.jpg");
        File tmp = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
        // The folder and an empty file are created first, so the URI below points to an existing
        // file. A failure to create the file is only printed.
        if (!tmp.exists()) {
            tmp.mkdirs();
        }
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // From Android 7 a file:// Uri may not leave the app, so the camera gets a content Uri of
        // the app's FileProvider with write access.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? android.support.v4.content.FileProvider.getUriForFile(this, "vault.goldclock.VidPlayerActivity", f) : Uri.fromFile(f));
        // The write grant lets the camera app write into the URI it was handed.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(takePictureIntent, requestImageCapture);
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection, so the toolbar
     * shows its overflow menu even on devices with a menu key. Any failure leaves the default
     * behaviour.
     */
    private void disableHardwareMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called by the adapter with an album's position. The row index maps to the items array: 0
     * delete, 1 restore, 2 rename.
     */
    @Override
    public void onIndexChanged(final int position) {
        final String[] items = {"Delete", "Unhide and Restore", "Rename"};
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
        TextView title = (TextView) dialogView.findViewById(R.id.textView1);
        title.setText("Select Action");
        ListView lv = (ListView) dialogView.findViewById(R.id.lvDirs);
        lv.setAdapter(new ArrayAdapter<>(instance, R.layout.list_item_layout, R.id.textView1, items));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                dialog.dismiss();
                switch (pos) {
                    case 0:
                        showDeleteDialog(position);
                        break;
                    case 1:
                        showRestoreChooser(position);
                        break;
                    case 2:
                        showRenameDialog(position);
                }
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Plays a scale animation on the tapped card and opens the album only when it ends. fromFake
     * is passed as true when either entry flag is set, and clickEnabled is turned back on only
     * after the new screen has been started.
     */
    @Override
    public void onIndexViewEvent(final int position, final View view) {
        if (clickEnabled) {
            clickEnabled = false;
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.scale_view);

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    String path = albums.get(position).path;
                    Intent intent = new Intent(getApplicationContext(), ViewAlbActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("fromFake", fromFake || fromView);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter_animation, android.R.anim.fade_out);
                    clickEnabled = true;
                }
            });
            view.startAnimation(anim);
        }
    }

    /**
     * This activity is passed to the destination chooser for camera captures. Picking an existing
     * folder needs no list change here, so this method does nothing.
     */
    @Override
    public void onFolderChosen(String folder) {
    }

    /**
     * The activity-level hide callbacks track operationRunning the same way the anonymous ones in
     * importFiles do, and redraw the grid when a move ends.
     */
    @Override
    public void onHideFinished(HideResult result, int done, int errors, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths) {
        operationRunning = false;
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFileHidden(String path) {

    }

    @Override
    public void onHideStarted() {
        operationRunning = true;
    }

    /**
     * Unhides the whole album folder with UnhideTask, passing baseDirectory and the name saved by
     * showRestoreChooser. When it finishes, lastPath is reset to the app-named folder on external
     * storage, and the list is reloaded from disk instead of being patched.
     */
    public void restoreAlbum(final boolean doDocMethod, FolderItem folderItem) {
        ArrayList<String> objects = new ArrayList<>();
        objects.add(folderItem.path);
        new UnhideTask(this, objects, doDocMethod, new HideCallback() {
            @Override
            public void onHideStarted() {
                operationRunning = true;
            }

            @Override
            public void onFileHidden(String path) {

            }

            @Override
            public void onHideFinished(HideResult result, int done, int errors, ArrayList<String> hiddenPaths, ArrayList<String> resultPaths) {
                operationRunning = false;
                try {
                    FileUtils.lastPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
                    loadAlbums();
                } catch (Exception ignored) {
                }
            }
        }, baseDirectory, originalName).execute();
    }

    /**
     * The adapter exists only after loadAlbums finishes, so a folder created earlier is not added
     * here.
     */
    @Override
    public void onFolderCreated(String newDirPath) {
        if (albums != null && albumAdapter != null) {
            FolderItem item = new FolderItem(newDirPath, new File(newDirPath).getName());
            albums.add(item);
            albumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * albumAdapter must already be built; the adapter is told the new order directly.
     */
    public void setOldFirst(boolean isOldFirst) {
        this.isOldFirst = isOldFirst;
        albumAdapter.setAscending(isOldFirst);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, so the onStop guard only covers the time another app was
        // actually open.
        pickingFile = false;
        if (requestCode == requestPhoto || requestCode == requestVideo) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("newDirPath")) {
                    String newDirPath = data.getStringExtra("newDirPath");
                    FolderItem item = new FolderItem(newDirPath, new File(newDirPath).getName());
                    albums.add(item);
                    albumAdapter.notifyDataSetChanged();
                } else if (data != null && data.hasExtra("doRefresh")) {
                    albumAdapter.notifyDataSetChanged();
                }
                // rateCount is checked before it is incremented. Example: a stored 4 shows the
                // rate alert and saves 5, so the alert comes on the 5th and 9th successful photo
                // or video import, unless the user chose never. On other imports, the rate dialog
                // is shown while "isRated" is false.
                boolean neverRate = prefs.getBoolean("neverRate", false);
                if ((prefs.getInt("rateCount", 0) == 4 || prefs.getInt("rateCount", 0) == 8) && !neverRate) {
                    AppDialogs.showRateAlert(this, prefs);
                } else if (!prefs.getBoolean("isRated", false)) {
                    AppDialogs.showRateDialog(this, prefsEditor);
                }
                prefsEditor.putInt("rateCount", prefs.getInt("rateCount", 0) + 1);
                prefsEditor.commit();
            }
        }

        // A second, independent chain. The photo and video codes match none of its branches, so
        // those results stop after the rating logic.
        if (resultCode == RESULT_OK) {
            String targetPath;
            if (requestCode == requestImageCapture) {
                targetPath = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/tmp_image.jpg";
                File f = new File(targetPath);
                ArrayList<String> paths = new ArrayList<>();
                paths.add(f.getAbsolutePath());
                AppDialogs.showDestinationChooser(this, paths,
                        true, this, this, true, false);
            } else if (requestCode == 784) {
                if (data != null && data.hasExtra("newDirPath")) {
                    FolderItem item = new FolderItem(data.getStringExtra("newDirPath"), new File(data.getStringExtra("newDirPath")).getName());
                    albums.add(item);
                    albumAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 21324) {
                // The resolver may return a volume-prefixed form. "primary:DCIM/a.jpg" becomes
                // "<external storage>/DCIM/a.jpg". "ABCD-1234:Music/b.mp3" becomes the SD root
                // plus "/Music/b.mp3" when a root is found, and otherwise stays as it was.
                Uri selectedUri = data.getData();
                String pickedPath = UriPathResolver.getPath(getApplicationContext(), selectedUri);
                if (pickedPath != null) {
                    String[] parts = pickedPath.split(":");
                    if (parts.length > 1) {
                        if (parts[0].contains("primary")) {
                            pickedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + parts[1];
                        } else {
                            File[] sdDirs = android.support.v4.content.ContextCompat.getExternalFilesDirs(getApplicationContext(), "");
                            if (sdDirs != null && sdDirs.length > 1) {
                                File sdDir = new File(sdDirs[1], "");
                                final String tmp = "/Android/data/" + getPackageName() + "/files";
                                String extPath = sdDir.getAbsolutePath().replace(tmp, "");
                                if (extPath.length() > 2 && !extPath.contains(getPackageName())) {
                                    pickedPath = extPath + "/" + parts[1];
                                }
                            }
                        }
                    }
                    // Example: a path on the SD card with FileUtils.isScanning true gives
                    // isInsideSd and doDocMethod both true, so the original is removed through the
                    // tree URI after the move.
                    final boolean isInsideSd = !pickedPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
                    final boolean doDocMethod = isInsideSd && FileUtils.isScanning;
                    importFiles(pickedPath, doDocMethod, isInsideSd);
                } else {
                    Toast.makeText(getApplicationContext(), "File Choose error", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 42) {
                Uri treeUri = data.getData();
                // Only a grant on the card's root is accepted. Any other folder repeats the
                // request.
                if (!FileUtils.isRemovableStorageRoot(treeUri)) {
                    Toast.makeText(getApplicationContext(), "Grant Failed. Please choose the root directory of SD card", Toast.LENGTH_SHORT).show();
                    requestSdCardAccess(false);
                } else {
                    // Only the read and write bits of the returned flags are kept for
                    // takePersistableUriPermission, so the grant survives restarts.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    prefsEditor.putString("treeUri", treeUri + "");
                    // The card path is saved with the grant, so updateSdCardPath can tell when a
                    // different card is inserted.
                    prefsEditor.putString("extSdCardPath", FileUtils.lastName);
                    prefsEditor.commit();
                    // Finishes the deletion that importFiles parked when no grant existed.
                    new DeleteFilesTask(InitialActivity.this, pendingImportPaths,
                            treeUri, new DeleteFilesTask.DeleteListener() {
                        @Override
                        public void onResult(boolean ok) {
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (requestCode == 142) {
                Uri treeUri = data.getData();
                if (!FileUtils.isRemovableStorageRoot(treeUri)) {
                    Toast.makeText(getApplicationContext(), "Grant Failed. Please choose the root directory of SD card", Toast.LENGTH_SHORT).show();
                    requestSdCardAccess(true);
                } else {
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    prefsEditor.putString("treeUri", treeUri + "");
                    prefsEditor.putString("extSdCardPath", FileUtils.lastName);
                    prefsEditor.commit();
                    // Resumes the restore that showRestoreChooser parked, now using the document
                    // method.
                    restoreAlbum(true, pendingFolder);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * This listener belongs to fabScaleOut, as set in onCreate. After the shrink, the button is
     * removed from layout and stops taking taps.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        fab.setVisibility(View.GONE);
        fab.setClickable(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Example without fromView: the first press sets exitPending and shows a toast, and a second
     * press within two seconds opens ManageSpaceActivity and finishes. With fromView, each press
     * adds to backPressCount, so the second press within two seconds reaches the count-of-2
     * branch, which also sets MyApplication.adsDisabled. After two seconds, the timer resets both
     * values.
     */
    @Override
    public void onBackPressed() {
        final boolean launchedFromView = getIntent().getBooleanExtra("ViewShow", false);
        if (operationRunning) {
            FileUtils.showToast(getApplicationContext(),
                    "Hiding process is running..\nPlease wait this may take a time depending on file size");
        } else if (launchedFromView) {
            finish();
        } else {
            if (fromView) {
                // Points the shared path back at lockerVault before leaving the FVault view.
                FileUtils.currentPath = getFilesDir() + "/lockerVault";
                backPressCount++;
                exitPending = false;
            }
            if (backPressCount == 2) {
                Intent homeIntent;
                homeIntent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
                homeIntent.putExtra("animEnable", true);
                startActivity(homeIntent);
                super.onBackPressed();
                MyApplication.adsDisabled = true;
                MyApplication.getInstance().showInterstitialAd(getApplicationContext());
            } else if (!exitPending) {
                exitPending = true;
                Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                        backPressCount = 0;
                    }
                }, 2000);
            } else {
                Intent homeIntent;
                homeIntent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
                homeIntent.putExtra("animEnable", true);
                startActivity(homeIntent);
                super.onBackPressed();
                MyApplication.getInstance().showInterstitialAd(getApplicationContext());
            }
        }
    }

    /**
     * Plays the scale animation on the tapped view and acts on its id only when the animation
     * ends. The import cases first dismiss importDialog.
     */
    @Override
    public void onClick(final View view) {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.scale_view);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (view.getId()) {
                    case R.id.btnAddFolder1:
                        showNewFolderDialog();
                        break;
                    case R.id.btnPhoto: {
                        importDialog.dismiss();
                        Intent newGallery;
                        newGallery = new Intent(getApplicationContext(), NewImageAlbumActivity.class);
                        startActivityForResult(newGallery, requestPhoto);
                    }
                    break;
                    case R.id.btnVideo: {
                        importDialog.dismiss();
                        Intent newGallery;
                        newGallery = new Intent(getApplicationContext(), NewVideoAlbumActivity.class);
                        startActivityForResult(newGallery, requestVideo);
                    }
                    break;
                    case R.id.btnAudio: {
                        importDialog.dismiss();
                        Intent intent;
                        intent = new Intent(getApplicationContext(), ListMusicActivity.class);
                        startActivityForResult(intent, 784);
                    }
                    break;
                    case R.id.btnCamera: {
                        importDialog.dismiss();
                        launchCamera();
                    }
                    break;
                    case R.id.btnDiscover: {
                        importDialog.dismiss();
                        Intent discoverIntent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(discoverIntent);
                    }
                    break;
                    case R.id.btnOther: {
                        importDialog.dismiss();
                        // From KitKat on, the system picker returns through request 21324 and the
                        // path is resolved there. Older devices use FileChooserDialog, which
                        // imports with both SD flags false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            pickingFile = true;
                            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            galleryIntent.setType("*/*");
                            Intent chooserIntent = Intent.createChooser(galleryIntent, "Choose a file");
                            startActivityForResult(chooserIntent, 21324);
                        } else {
                            FileChooserDialog chooserDialog;
                            chooserDialog = new FileChooserDialog(InitialActivity.this, "FileOpen",
                                    new FileChooserDialog.FileSelectListener() {

                                        @Override
                                        public void onFileSelected(final String path) {
                                            importFiles(path, false, false);
                                        }
                                    });
                            chooserDialog.path = "";
                            chooserDialog.show();
                        }
                    }
                }
            }
        });
        view.startAnimation(anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag set by the fromView back-press exit is cleared here, and a new interstitial is
        // preloaded.
        if (MyApplication.adsDisabled) {
            MyApplication.adsDisabled = false;
            MyApplication.getInstance().preloadInterstitialAd();
        }
        fromFake = getIntent().getBooleanExtra("fromFake", false);
        fromView = getIntent().getBooleanExtra("fromView", false);
        setContentView(R.layout.activity_start);
        // Optional update check. The URL-encoded package name is appended to the URL, and OkHttp's
        // enqueue runs the call off the main thread, so FileUtils.UpdateCheckCallback receives the
        // response later.
        String url = FileUtils.getUpdateUrl();
        if (url != null) {
            OkHttpClient client = new OkHttpClient.Builder().build();
            Request request = new Request.Builder().url(url + FileUtils.urlEncode(getPackageName())).get().build();
            client.newCall(request).enqueue(new FileUtils.UpdateCheckCallback(this));
        }
        instance = this;
        dialog = new Dialog(this);
        fab = (ImageButton) findViewById(R.id.fab);
        fabScaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_scale_up);
        fabScaleOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_scale_out);
        fabScaleOut.setAnimationListener(this);
        adView = (AdView) findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) fab.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                super.onAdLoaded();
            }
        });
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen size is stored in FileUtils for other code to read.
        FileUtils.lastWidth = displaymetrics.widthPixels;
        FileUtils.lastHeight = displaymetrics.heightPixels;
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_to_clock);
        disableHardwareMenuKey();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        FileUtils.hasTreeUri = prefs.getBoolean("doCopy", false);
        isOldFirst = prefs.getBoolean("isOldFirst", false);
        prefsEditor = prefs.edit();
        try {
            // The face-down listener is registered only when the "faceDown" preference is set. A
            // device with no accelerometer throws on get(0), and the feature is skipped.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
        vaultHelper = MediaIndexer.getInstance(this);
        String subdir;
        // Example: entering with fromFake uses "<filesDir>/FVault". A normal entry keeps
        // FileUtils.currentPath unless it is null or shorter than 5 characters, in which case it
        // uses "<filesDir>/lockerVault". onDestroy and onBackPressed set lockerVault back.
        if (fromFake || fromView) {
            subdir = "/FVault";
            FileUtils.currentPath = getFilesDir() + subdir;
        } else if (FileUtils.currentPath == null || FileUtils.currentPath.length() < 5) {
            subdir = "/lockerVault";
            FileUtils.currentPath = getFilesDir() + subdir;

        }
        baseDirectory = FileUtils.currentPath;
        File baseDir = new File(baseDirectory);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        addFolderButton = (ImageButton) findViewById(R.id.btnAddFolder1);
        emptyText = (TextView) findViewById(R.id.tvLoading);
        recyclerView = (RecyclerView) findViewById(R.id.album_recyclerView);
        // Span count 1 or 2 follows the saved "viewType" preference.
        singleColumn = prefs.getBoolean("viewType", false);
        if (singleColumn) {
            layoutManager = new GridLayoutManager(this, 1);
        } else {
            layoutManager = new GridLayoutManager(this, 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getItemAnimator().setChangeDuration(250);
        // The button hides when the first visible item moves away from 0 and comes back when it
        // returns to 0. Example: first visible 0 to 3 plays scale-out; 3 to 5 does nothing,
        // because fabHidden is already true; 5 to 0 plays scale-up.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int mFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                if (lastFirstVisible == -1) {
                    lastFirstVisible = mFirstVisiblePosition;
                }
                if (lastFirstVisible != mFirstVisiblePosition) {
                    lastFirstVisible = mFirstVisiblePosition;
                    if (lastFirstVisible == 0 && fabHidden) {
                        fab.startAnimation(fabScaleUp);
                        fab.setClickable(true);
                        fabHidden = false;
                    } else if (!fabHidden) {
                        fab.startAnimation(fabScaleOut);
                        fab.setClickable(false);
                        fabHidden = true;
                    }
                }
            }
        });
        loadAlbums();
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.trans_to_bottom);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.setVisibility(View.GONE);
                fab.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_from_bottom);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportDialog();
            }
        });
        // The button slides in one second after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.setVisibility(View.VISIBLE);
                fab.setClickable(true);
                Animation slide_in_bottom = AnimationUtils.loadAnimation(InitialActivity.this, R.anim.fab_slide_from_botton_in);
                fab.startAnimation(slide_in_bottom);
            }
        }, 1000);

        // When "isNew" is set, AppIntruderActivity is opened over this screen.
        if (prefs.getBoolean("isNew", false)) {
            Intent i = new Intent(getApplicationContext(), AppIntruderActivity.class);
            startActivity(i);
        }

        // The stored versionCode is raised before the dialog is shown, so the what's-new dialog
        // appears once for each newer installed version.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int cVersion = pInfo.versionCode;
            int lVersion = prefs.getInt("vCode", 0);
            if (cVersion > lVersion) {
                prefsEditor.putInt("vCode", cVersion);
                prefsEditor.commit();
                new WhatsNewDialog(this, prefs);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            // Needs prefs and prefsEditor, which are set above. Any failure here leaves the saved
            // grant untouched.
            updateSdCardPath();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_start, menu);
        // The vault opened from the fake or view entry shows neither app lock nor settings.
        if (fromFake || fromView) {
            menu.findItem(R.id.action_applock).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Resets the shared path, so a later normal entry does not open FVault.
        if (fromFake || fromView) {
            FileUtils.currentPath = getFilesDir() + "/lockerVault";
        }
        super.onDestroy();
    }

    /**
     * The grid item toggles between 1 and 2 columns, redraws every item for the new width, and
     * saves "viewType" for onCreate. The info and settings items return true at once; the other
     * items fall through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_grid:
                if (layoutManager.getSpanCount() == 1) {
                    singleColumn = false;
                    layoutManager.setSpanCount(2);
                    albumAdapter.notifyItemRangeChanged(0, albumAdapter.getItemCount());
                } else {
                    singleColumn = true;
                    layoutManager.setSpanCount(1);
                    albumAdapter.notifyItemRangeChanged(0, albumAdapter.getItemCount());
                }

                SharedPreferences.Editor spe = prefs.edit();
                spe.putBoolean("viewType", singleColumn);
                spe.apply();

                break;

            case R.id.action_applock:
                Intent intent;
                intent = new Intent(getApplicationContext(), ListApplicationActivity.class);
                startActivity(intent);
                break;

            case R.id.action_new_folder:
                showNewFolderDialog();
                break;

            case R.id.action_info:
                AppDialogs.showProtectionNotice(this);
                return handled;

            case R.id.action_settings:
                intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
                return handled;
            case android.R.id.home:
                // With "ViewShow" the screen simply finishes. Otherwise it finishes, opens
                // ManageSpaceActivity with a shrink and grow transition, and shows an
                // interstitial; the fromView and non-fromView branches do the same.
                boolean launchedFromView = getIntent().getBooleanExtra("ViewShow", false);
                if (launchedFromView) {
                    finish();
                } else if (!fromView) {
                    finish();
                    Intent homeIntent;
                    homeIntent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
                    startActivity(homeIntent);
                    overridePendingTransition(R.anim.calc_shrinktomiddle, R.anim.calc_grow_from_middle);
                    MyApplication.getInstance().showInterstitialAd(getApplicationContext());
                } else if (fromView) {
                    finish();
                    Intent homeIntent;
                    homeIntent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
                    startActivity(homeIntent);
                    overridePendingTransition(R.anim.calc_shrinktomiddle, R.anim.calc_grow_from_middle);
                    MyApplication.getInstance().showInterstitialAd(getApplicationContext());
                }
                break;
            default:
                break;
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Rearms the face-down action on every return to this screen.
        faceDownTriggered = false;
        if (adView != null) {
            adView.resume();
        }
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }
        try {
            if (prefs != null) {
                // selectedPos is read again so a change made in settings takes effect. The
                // listener is registered again because onStop unregistered it.
                if (prefs.getBoolean("faceDown", false)) {
                    selectedPos = prefs.getInt("selectedPos", 0);
                    if (sensorManager == null) {
                        selectedPos = prefs.getInt("selectedPos", 0);
                        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                        sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        sensorManager.registerListener(faceDownListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                } else {
                    if (sensorManager != null) {
                        sensorManager = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Unregisters the sensor listener, then checks once, one second later on a Timer thread. If a
     * call is active or another package is in front while no picker is open, the screen finishes
     * together with its task's activities. If the screen is off, it finishes as well.
     */
    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception ignored) {
        }
        if (telephonyManager != null) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if ((AppUtils.isCallActive(telephonyManager) || (!AppUtils.getForegroundPackage(getApplicationContext())
                                .equals(getPackageName())))
                                && !pickingFile) {
                            finish();
                            finishAffinity();
                        }
                        if (!AppUtils.isScreenOn(powerManager)) {
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The timer runs this task once and is then cancelled, so its thread does not
                    // stay alive.
                    timer.cancel();
                }
            };
            timer.schedule(task, 1000);
        }
        super.onStop();
    }

    /**
     * Deletes one album. A plain file is removed with its index entry. A folder is emptied
     * depth-first and then removed. The item leaves albums in onPostExecute, where the list and
     * empty state are refreshed.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. It cannot be cancelled.
         */
        ProgressDialog progressDialog;
        FolderItem album;

        public DeleteTask(FolderItem album) {
            this.album = album;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InitialActivity.this);
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Deleting file...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dir = new File(album.path);
            // A plain file is deleted with its index entry, looked up by file name.
            if (!dir.isDirectory()) {
                dir.delete();
                vaultHelper.removeEntry(dir.getName());
            } else {
                deleteRecursively(dir);
                dir.delete();
            }
            return null;
        }

        /**
         * Goes depth first: each subfolder is emptied before it is deleted, because File.delete
         * removes only empty folders. Each plain file's index entry is removed by name as the file
         * is deleted.
         */
        private void deleteRecursively(File folder) {
            File[] files = folder.listFiles();
            for (File del : files) {
                if (del.isDirectory()) {
                    deleteRecursively(del);
                    del.delete();
                } else {
                    del.delete();
                    vaultHelper.removeEntry(del.getName());
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // The list the adapter shows is changed here, on the main thread.
            albums.remove(album);
            // Removing the last album shows the empty-folder prompt again.
            updateEmptyState();
            albumAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }
}
