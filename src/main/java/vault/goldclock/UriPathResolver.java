/*
 * Checks document Uris first on API 19 and up, choosing by provider authority, then falls back to
 * the Uri's scheme. Every database lookup goes through getDataColumn, which reads MediaStore's
 * DATA column of the first row. Any case that fits no branch, or a lookup that fails, gives null.
 */
package vault.goldclock;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked Uri into a file path. A document of the external storage provider comes back
 * as its "volume:relative" id, which the caller rebuilds into a path; null when nothing fits.
 */
public class UriPathResolver {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Returned unchanged as "volume:relative", for example "primary:DCIM/a.jpg"; the
                // caller turns the volume into a folder.
                return docId;
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    // A "raw:" id carries the path itself after its four-character prefix, for
                    // example "raw:/x/a.pdf" gives "/x/a.pdf".
                    return docId.substring(4);
                }
                try {
                    // A numeric id is appended to the public downloads Uri, and an id that is not
                    // a number gives null.
                    return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // An id such as "image:42" splits into a kind and an _id. The kind picks the
                // collection, and an unknown kind queries the general Files collection.
                String[] split = docId.split(":");
                Uri contentUri = MediaStore.Files.getContentUri("external");
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Other content Uris are asked for their DATA column directly.
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already holds the path.
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Any failure, such as a refused query or a missing column, is swallowed and gives
            // null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including the early return.
                cursor.close();
            }
        }
        return null;
    }
}
