/*
 * Provides static helpers for a file-hiding app. They down-sample bitmaps, map file extensions to
 * FileType and then to drawable icons, add or remove MediaStore rows, and resolve java.io.File
 * paths to DocumentFile entries under a storage-access tree URI. getDocumentFileFromPath calls
 * getStorageRootFor, which calls getStorageDirectories, and then reads the "treeUri" string saved
 * in default shared preferences. UpdateCheckCallback parses a JSON reply on an OkHttp thread and
 * moves to the UI thread before showing a dialog. The public static fields are shared,
 * unsynchronized state that any caller can change.
 */
package vault.goldclock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.quarato.FileType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bellatro.lockapps.AppDialogs;
import bellatro.lockapps.MyAccessibilityService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    public static int lastHeight;
    public static String lastName;
    public static String lastPath;
    public static int lastWidth;

    /**
     * Handles the HTTP reply of an update check. A network failure is ignored, so the user sees no
     * dialog in that case.
     */
    public static class UpdateCheckCallback implements Callback {
        /**
         * Used both to read the installed versionCode and to host the dialog, so it stays
         * referenced until the call completes.
         */
        Activity activity;

        public UpdateCheckCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure(Call call, IOException iOException) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A non-2xx status or a missing body shows nothing. string() consumes the body, so it
            // can be read only once.
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string().trim();
                try {
                    if (body != null) {
                        JSONObject jsonObject = new JSONObject(body);
                        // verCode, doUpgrade and dialogMessage are required: if any is missing, a
                        // JSONException is thrown and the whole reply is dropped below. actionText
                        // and dialogTitle are optional. doUpgrade is true for any integer above
                        // zero, for example 1, but not 0 or -1.
                        final int verCode = jsonObject.getInt("verCode");
                        boolean doUpgrade = jsonObject.getInt("doUpgrade") > 0;
                        final String packageName = doUpgrade ? jsonObject.getString("newPackName") : "vault.goldclock";
                        final String dialogMessage = jsonObject.getString("dialogMessage");
                        final String actionText = jsonObject.has("actionText") ? jsonObject.getString("actionText") : null;
                        final String dialogTitle = jsonObject.has("dialogTitle") ? jsonObject.getString("dialogTitle") : null;
                        // The installed app's own versionCode, compared with the server's verCode
                        // in the non-upgrade branch.
                        int versionCode = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionCode;
                        // doUpgrade takes precedence and shows the dialog whatever the versions
                        // are. Otherwise a dialog appears only for a strictly newer verCode: 42
                        // against an installed 41 shows it, while 41 against 41 does not.
                        if (doUpgrade) {
                            if (!FileUtils.isActivityDestroyed(activity)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A dialogMessage of ten characters or fewer, such as ""
                                        // or "ok", is replaced by getDiscontinuedMessage. The
                                        // button defaults to "INSTALL" and the title to
                                        // "Upgrade!".
                                        AppDialogs.showUpdateDialog(activity, actionText != null ? actionText : "INSTALL", dialogMessage.length() > 10 ? dialogMessage : FileUtils.getDiscontinuedMessage(), packageName, dialogTitle != null ? dialogTitle : "Upgrade!");
                                    }
                                });
                            }
                        } else if (verCode > versionCode && !FileUtils.isActivityDestroyed(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The update case always targets this app's own package name,
                                    // never newPackName.
                                    AppDialogs.showUpdateDialog(activity, actionText != null ? actionText : "UPDATE", dialogMessage.length() > 10 ? dialogMessage : FileUtils.getUpdateMessage(), "vault.goldclock", dialogTitle != null ? dialogTitle : "Update");
                                }
                            });
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                } catch (NumberFormatException e2) {
                } catch (JSONException e3) {
                }
            }
        }
    }

    public static boolean isScanning;
    public static boolean isUpdating;
    public static String currentPath = null;

    public static boolean hasTreeUri = false;
    /**
     * Shared font read by WhatsNewDialog. It starts as null, and nothing in this class assigns it.
     */
    public static Typeface typeface = null;
    public static int thumbSize = 120;

    /**
     * Doubles the factor while both halved dimensions, divided by it, still exceed the request, so
     * the decoded size stays at or above the request. For example, 4000x3000 requested at 120x120
     * gives halves 2000 and 1500; these pass at 1, 2, 4 and 8 and fail at 16 (1500/16 = 93), so
     * the result is 16. Options must already hold outWidth and outHeight from a bounds-only
     * decode. An image no larger than the request in both dimensions gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Anything not listed, including UNKNOWN or null, falls through to the unknown-folder
     * drawable.
     */
    public static int getFileIcon(FileType fileType) {
        if (fileType == FileType.PHOTO) {
            return R.drawable.change_err_pic_placeholder;
        }
        if (fileType == FileType.VIDEO) {
            return R.drawable.err_movie_placeholder;
        }
        if (fileType == FileType.AUDIO) {
            return R.drawable.music_file;
        }
        if (fileType == FileType.TEXT) {
            return R.drawable.txt_file_placeholder;
        }
        if (fileType == FileType.DOC) {
            return R.drawable.file_word_placeholder;
        }
        if (fileType == FileType.CONTACTS) {
            return R.drawable.contacts_placeholder;
        }
        if (fileType == FileType.APP) {
            return R.drawable.app_file_placeholder;
        }
        if (fileType == FileType.PDF) {
            return R.drawable.pdf_placeholder;
        }
        return fileType == FileType.EXCEL ? R.drawable.exel_placeholder : R.drawable.ic_unknown_folder;
    }

    /**
     * Decodes in two passes: the first pass reads only the dimensions, and the second pass decodes
     * using the computed sample size.
     */
    public static Bitmap decodeAssetSampled(Context context, String assetPath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        try {
            InputStream in = context.getAssets().open(assetPath);
            // With inJustDecodeBounds set, this fills outWidth and outHeight and returns no
            // bitmap.
            bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
            in.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            // If the failure happens before the second decode, the bitmap is still the null from
            // the bounds pass.
            return bitmap;
        }
    }

    /**
     * Uses the same two-pass scheme as decodeAssetSampled, reading from a file path. A file that
     * cannot be decoded yields null from the final call.
     */
    public static Bitmap decodeFileSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // Walks the tree URI down to the file's parent folder, skipping the first three path segments.
    public static DocumentFile getDocumentFile(Context context, File file, Uri uri) {
        DocumentFile fromTreeUri = DocumentFile.fromTreeUri(context, uri);
        // Uses the parent folder's path. For "/storage/card/DCIM/a.jpg" the split gives "",
        // "storage", "card", "DCIM", and dropping three entries leaves only "DCIM". This means the
        // tree URI must point at the volume root.
        List<String> segments = new ArrayList<>(Arrays.asList(file.getParentFile().getAbsolutePath().split("/")));
        if (!segments.isEmpty() && segments.size() > 1) {
            segments.remove(0);
            segments.remove(0);
            segments.remove(0);
            for (String segment : segments) {
                // A folder missing from the tree ends the walk with null.
                if (fromTreeUri != null) fromTreeUri = fromTreeUri.findFile(segment);
            }
        }
        return fromTreeUri;
    }

    // Resolves the file below the saved tree URI, creating missing folders (and the file itself unless asDirectory).
    public static DocumentFile getDocumentFileFromPath(File file, boolean asDirectory, Context context) {
        DocumentFile documentFile = null;
        // A file under none of the known storage roots returns null without any tree lookup.
        String storageRoot = getStorageRootFor(file, context);
        if (storageRoot != null) {
            boolean isRoot = true;
            String relativePath;
            try {
                // The canonical path resolves links and "..", so it can be compared with the
                // canonical roots. With root "/storage/card" and file "/storage/card/Vault/a.jpg",
                // the +1 drops the slash and leaves "Vault/a.jpg".
                String canonicalPath = file.getCanonicalPath();
                if (!storageRoot.equals(canonicalPath)) {
                    relativePath = canonicalPath.substring(storageRoot.length() + 1);
                    isRoot = false;
                } else {
                    isRoot = true;
                    relativePath = null;
                }
            } catch (IOException iOException) {
                return documentFile;
            } catch (Exception e) {
                // Any non-IO exception here leaves isRoot true, so the tree root itself is
                // returned.
                relativePath = null;
            }
            // The tree URI comes from the "treeUri" preference. If it was never saved, the result
            // is null.
            String savedTreeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("treeUri", null);
            Uri treeUri = savedTreeUri != null ? Uri.parse(savedTreeUri) : null;
            if (treeUri != null) {
                documentFile = DocumentFile.fromTreeUri(context, treeUri);
                if (!isRoot) {
                    // Existing children are reused and missing ones are created. Only the last
                    // segment becomes a file, with MIME type "image", and only when asDirectory is
                    // false. For "Vault/a.jpg" with no Vault folder, Vault is created as a
                    // directory and then a.jpg as a file.
                    String[] split = relativePath.split("\\/");
                    for (int i = 0; i < split.length; i++) {
                        DocumentFile child = documentFile.findFile(split[i]);
                        if (child == null) {
                            if (i >= split.length - 1 && !asDirectory) {
                                documentFile = documentFile.createFile("image", split[i]);
                            } else {
                                documentFile = documentFile.createDirectory(split[i]);
                            }
                        } else {
                            documentFile = child;
                        }
                    }
                }
            }
        }
        return documentFile;
    }

    /**
     * Fallback text UpdateCheckCallback uses when the server's message is ten characters or
     * shorter in the upgrade case.
     */
    public static String getDiscontinuedMessage() {
        return "The app you are using is no more available on Play Store. Please Install our new released app to get our support and updates. Thank you!";
    }

    /**
     * The first storage directory that is a string prefix of the canonical path wins. No match, or
     * a failure to canonicalize, gives null.
     */
    @TargetApi(19)
    public static String getStorageRootFor(File file, Context context) {
        String[] storageDirectories = getStorageDirectories(context);
        try {
            for (int i = 0; i < storageDirectories.length; i++) {
                if (file.getCanonicalPath().startsWith(storageDirectories[i])) {
                    return storageDirectories[i];
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Applies form encoding, so a space becomes "+". If UTF-8 were unavailable, the text would be
     * returned unchanged.
     */
    public final static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * On API 19 and above, inserts a row directly, keyed by the absolute path in "_data", and
     * ignores every type except video, photo and audio. Below that, it asks the media scanner to
     * scan the file, whatever its type.
     */
    public static void addToMediaStore(Context context, File file, FileType fileType) {
        if (Build.VERSION.SDK_INT >= 19) {
            ContentValues contentValues;
            if (fileType == FileType.VIDEO) {
                contentValues = new ContentValues();
                contentValues.put("_data", file.getAbsolutePath());
                contentValues.put("mime_type", "video/*");
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else if (fileType == FileType.PHOTO) {
                contentValues = new ContentValues();
                contentValues.put("_data", file.getAbsolutePath());
                contentValues.put("mime_type", "image/*");
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else if (fileType == FileType.AUDIO) {
                contentValues = new ContentValues();
                contentValues.put("_data", file.getAbsolutePath());
                contentValues.put("mime_type", "audio/*");
                // The audio row is flagged as music, with the album fixed to "Unknown" and the
                // title set to the file name including its extension.
                contentValues.put("is_music", true);
                contentValues.put("album", "Unknown");
                contentValues.put("title", file.getName());
                // A file the player can not open is entered without its duration.
                MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(file));
                if (player != null) {
                    contentValues.put("duration", player.getDuration());
                    player.release();
                }
                context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    public static void showToast(Context context, String message) {
        // Appending "" turns a null message into the text "null" instead of passing null.
        Toast.makeText(context, message + "", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when the global accessibility switch reads 1 and the colon-separated list
     * of enabled services contains, ignoring case, this package name followed by a slash and the
     * service's canonical class name. A missing switch setting counts as 0, and a missing list
     * counts as disabled.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String serviceName = context.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
        int enabled = 0;
        try {
            enabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), "accessibility_enabled");
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
        if (enabled != 1) {
            return false;
        }
        String enabledServices = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "enabled_accessibility_services");
        if (enabledServices == null) {
            return false;
        }
        simpleStringSplitter.setString(enabledServices);
        while (simpleStringSplitter.hasNext()) {
            if (simpleStringSplitter.next().equalsIgnoreCase(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the package has no launch intent, or when starting it fails. Only the
     * second case shows a toast.
     */
    public static boolean launchApp(Context context, PackageManager packageManager, String packageName) {
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage != null) {
            try {
                context.startActivity(launchIntentForPackage);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Applications Not Found", Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    @TargetApi(21)
    public static boolean isRemovableStorageRoot(Uri uri) {
        return isExternalStorageUri(uri) && isRootTreeUri(uri) && !isPrimaryStorage(uri);
    }

    /**
     * Folder counterpart of getFileIcon, with the same unknown-folder fallback.
     */
    public static int getFolderIcon(FileType fileType) {
        if (fileType == FileType.PHOTO) {
            return R.drawable.pic_dir_placeholder;
        }
        if (fileType == FileType.VIDEO) {
            return R.drawable.movie_folder_placeholder;
        }
        if (fileType == FileType.AUDIO) {
            return R.drawable.music_folder;
        }
        if (fileType == FileType.TEXT) {
            return R.drawable.txt_dir_placeholder;
        }
        if (fileType == FileType.DOC) {
            return R.drawable.doc_placeholder_dir;
        }
        if (fileType == FileType.CONTACTS) {
            return R.drawable.contact_folder_placeholder;
        }
        if (fileType == FileType.APP) {
            return R.drawable.apk_folder;
        }
        if (fileType == FileType.PDF) {
            return R.drawable.pdf_folder_placeholder;
        }
        return fileType == FileType.EXCEL ? R.drawable.excel_dir_placeholder : R.drawable.ic_unknown_folder;
    }

    /**
     * Works like getDocumentFile, but walks the file's full path, including its own name, after
     * dropping the same three leading segments. Every missing segment is created as a directory,
     * so the last one becomes a folder too.
     */
    public static DocumentFile getOrCreateDocumentFile(Context context, File file, Uri uri) {
        DocumentFile fromTreeUri = DocumentFile.fromTreeUri(context, uri);
        List<String> segments = new ArrayList<>(Arrays.asList(file.getAbsolutePath().split("/")));
        if (!segments.isEmpty() && segments.size() > 1) {
            segments.remove(0);
            segments.remove(0);
            segments.remove(0);
            for (String segment : segments) {
                DocumentFile child = fromTreeUri.findFile(segment);
                fromTreeUri = child == null ? fromTreeUri.createDirectory(segment) : child;
            }
        }
        return fromTreeUri;
    }

    public static FileType getFileType(Context context, String fileName) {
        // The extension is the text after the last dot, lowercased. "Photo.JPG" gives "jpg",
        // "a.tar.gz" gives "gz", and a name without a dot is used whole.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        // Checks run in a fixed order and the first match wins: image, video, audio, txt, doc,
        // contacts, pdf, app, then excel. An extension found in two lists takes the earlier type.
        // The string arrays are reloaded on every call.
        if (Arrays.asList(context.getResources().getStringArray(R.array.image_types)).contains(extension)) {
            return FileType.PHOTO;
        }
        if (Arrays.asList(context.getResources().getStringArray(R.array.video_types)).contains(extension)) {
            return FileType.VIDEO;
        }
        if (Arrays.asList(context.getResources().getStringArray(R.array.audio_types)).contains(extension)) {
            return FileType.AUDIO;
        }
        if (extension.equals("txt")) {
            return FileType.TEXT;
        }
        if (Arrays.asList(context.getResources().getStringArray(R.array.doc_types)).contains(extension)) {
            return FileType.DOC;
        }
        if (Arrays.asList(context.getResources().getStringArray(R.array.contact_types)).contains(extension)) {
            return FileType.CONTACTS;
        }
        if (extension.equals("pdf")) {
            return FileType.PDF;
        }
        if (Arrays.asList(context.getResources().getStringArray(R.array.app_types)).contains(extension)) {
            return FileType.APP;
        }
        if (extension.equals("xlsx") || extension.equals("xls")) {
            return FileType.EXCEL;
        }
        return FileType.UNKNOWN;
    }

    public static String getUpdateMessage() {
        return "Update your app to get new features. Update app from play store now?";
    }

    /**
     * On API 19 and above, deletes rows whose "_data" equals the absolute path, so the path must
     * match what addToMediaStore stored. Below that, it broadcasts ACTION_MEDIA_MOUNTED for the
     * file's URI instead of deleting.
     */
    public static void removeFromMediaStore(Context context, File file, FileType fileType) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (fileType == FileType.VIDEO) {
                context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data= ?", new String[]{file.getAbsolutePath()});
            } else if (fileType == FileType.PHOTO) {
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data= ?", new String[]{file.getAbsolutePath()});
            } else if (fileType == FileType.AUDIO) {
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data= ?", new String[]{file.getAbsolutePath()});
            }
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file)));
        }
    }

    private static boolean isActivityDestroyed(Activity activity) {
        // isDestroyed exists only from API 17, so older versions fall back to isFinishing.
        return Build.VERSION.SDK_INT >= 17 ? activity.isDestroyed() : activity.isFinishing();
    }

    public static boolean isPrimaryStorage(Uri uri) {
        // Matches "primary" anywhere in the tree document id, for example "primary:Music".
        return isExternalStorageUri(uri) && DocumentsContract.getTreeDocumentId(uri).contains("primary");
    }

    /**
     * Returns the volume roots of secondary storage only. The entry equal to getExternalFilesDir,
     * which is the primary volume, is skipped, and so are null entries for unavailable volumes.
     */
    @TargetApi(19)
    public static String[] getStorageDirectories(Context context) {
        List<String> directories = new ArrayList<>();
        for (File file : context.getExternalFilesDirs("external")) {
            if (!(file == null || file.equals(context.getExternalFilesDir("external")))) {
                // Cuts the app-specific folder back to its volume, so
                // ".../card/Android/data/.../files/external" becomes ".../card".
                int androidDataIndex = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (androidDataIndex < 0) {
                    Log.w("AmazeFileUtils", "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String root = file.getAbsolutePath().substring(0, androidDataIndex);
                    try {
                        root = new File(root).getCanonicalPath();
                    } catch (IOException e) {
                    }
                    directories.add(root);
                }
            }
        }
        // A fixed fallback path is added when nothing was found, so the array is never empty.
        if (directories.isEmpty()) {
            directories.add("/storage/sdcard1");
        }
        return directories.toArray(new String[0]);
    }

    public static String getUpdateUrl() {
        // Decodes the constant with default Base64 flags and returns it as UTF-8 text. It returns
        // null only if UTF-8 is unsupported.
        byte[] decode = Base64.decode("aHR0cDovL3d3dy53b25kZXJzb2Z0d2FyZXMuY29tL2FwaS91cGRhdGUvY2hlY2tmb3JwYWNrLnBocD9wYWNrTmFtZT0=", 0);
        try {
            return new String(decode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Uses the same extension rule as getFileType, but checks only the image list.
     */
    public static boolean isImageFile(Context context, String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        return Arrays.asList(context.getResources().getStringArray(R.array.image_types)).contains(extension);
    }

    public static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isAudioFile(Context context, String fileName) {
        // Checks only the audio list. A name that getFileType classifies as PHOTO because it also
        // appears in the image list still returns true here.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        return Arrays.asList(context.getResources().getStringArray(R.array.audio_types)).contains(extension);
    }

    private static boolean isRootTreeUri(Uri uri) {
        // A document id ending in ":" names a whole volume, so "primary:" passes and
        // "primary:DCIM" does not.
        return DocumentsContract.getTreeDocumentId(uri).endsWith(":");
    }

    public int scaledDuration(int percent, int duration) {
        // Truncates the duration to whole seconds before scaling, then truncates the result to
        // whole seconds. With 50 percent of 125500 ms, this gives 125 s, then 62.5, then 62, so
        // the result is 62000.
        return ((int) (percent / 100.0d * (duration / 1000))) * 1000;
    }

    public int getPercentage(long position, long duration) {
        int seconds = (int) (position / 1000);
        // Both values are truncated to whole seconds. A position of 62500 in a duration of 125500
        // gives 62/125 = 0.496, which becomes 49.
        return (int) (100.0d * ((double) seconds / (int) (duration / 1000)));
    }

    /**
     * Hours appear only when non-zero, minutes are never padded, and seconds are padded to two
     * digits. For example, 3725000 ms gives "1:2:05", and 65000 ms gives "1:05".
     */
    public String formatDuration(long millis) {
        String str;
        int hours = (int) (millis / 3600000L);
        int minutes = ((int) (millis % 3600000L)) / 60000;
        int seconds = (int) (((millis % 3600000) % 60000) / 1000);
        if (hours > 0) {
            str = hours + ":";
        } else {
            str = "";
        }
        str = str + minutes + ":";
        return str + (seconds < 10 ? "0" + seconds : "" + seconds);
    }


}
