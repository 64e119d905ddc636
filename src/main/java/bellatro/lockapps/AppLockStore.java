/*
 * Keeps one row per package in the apps table of applock.db through a single process-wide helper
 * built on the application context. setLockState writes 1 or 0 with replace-on-conflict, so the
 * package primary key keeps exactly one row whatever was stored before. getLockedApps returns only
 * the packages whose state is 1.
 */
package bellatro.lockapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The lock state of each package: 1 for locked, 0 for unlocked.
 */
public class AppLockStore extends SQLiteOpenHelper {

    private static AppLockStore instance;

    private AppLockStore(Context context) {
        super(context, "applock.db", null, 1);
    }

    /**
     * Uses the application context so the singleton does not keep the first activity that asks for
     * it.
     */
    public static synchronized AppLockStore getInstance(Context context) {
        if (instance == null)
            instance = new AppLockStore(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE apps (package TEXT PRIMARY KEY, locked INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rows with state 0 stay in the table and are only filtered out by this query.
     */
    public synchronized ArrayList<String> getLockedApps() {
        ArrayList<String> packages = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT package FROM apps WHERE locked = ?", new String[]{"1"});
        while (cursor.moveToNext())
            packages.add(cursor.getString(0));
        cursor.close();
        return packages;
    }

    public synchronized void setLockState(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("locked", state);
        getWritableDatabase().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
