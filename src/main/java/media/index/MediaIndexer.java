/*
 * Maps a hidden file's name to the folder it came from, in one SQLite table, origins, keyed by
 * name. Saving a name again replaces its folder. getOriginalPath returns an empty string for an
 * unknown name, and removeEntry deletes the row. getInstance keeps one helper per process.
 */
package media.index;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Remembers, per hidden file name, the folder the file was hidden from, so it can be restored
 * there.
 */
public class MediaIndexer extends SQLiteOpenHelper {
    private static MediaIndexer instance;

    private MediaIndexer(Context context) {
        super(context, "vault_index.db", null, 1);
    }

    public static synchronized MediaIndexer getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton never keeps an activity alive.
            instance = new MediaIndexer(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE origins (name TEXT PRIMARY KEY, folder TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveOriginalPath(String name, String folder) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("folder", folder);
        // CONFLICT_REPLACE turns a save of an existing name into an overwrite instead of a failed
        // insert.
        getWritableDatabase().insertWithOnConflict("origins", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getOriginalPath(String name) {
        Cursor cursor = getReadableDatabase().query("origins", new String[]{"folder"}, "name = ?", new String[]{name}, null, null, null);
        try {
            // Only the first row matters because name is the primary key. The cursor is closed
            // even when getString throws.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    public void removeEntry(String name) {
        // Deleting a name that is not present changes nothing.
        getWritableDatabase().delete("origins", "name = ?", new String[]{name});
    }
}
