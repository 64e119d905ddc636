/*
 * Single SQLite helper, one instance per process, behind every bookmark, history and download read
 * or write. Each method opens the database through getWritableDatabase or getReadableDatabase and
 * closes its own cursor, so callers hold no database state. Bookmarks and history are matched by
 * URL, downloads by the task's own id. Download rows store a task's file path in the name column,
 * and getDownloads maps it back.
 */
package com.example.browser.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.browser.model.BookmarkItem;
import com.example.browser.model.DownloadTask;
import com.example.browser.model.HistoryItem;

import java.util.ArrayList;

/**
 * One store for the browser: bookmarks, history and downloads, each in its own table. Rows come
 * back in insertion order.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {
    /**
     * Created once with the application context, so no Activity is held for the life of the
     * process.
     */
    private static BookmarkDatabase instance;

    private BookmarkDatabase(Context context) {
        super(context, "browser.db", null, 1);
    }

    /**
     * synchronized so that two threads asking at once still share one instance.
     */
    public static synchronized BookmarkDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, icon_path TEXT, color INTEGER)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        // downloads.id has no AUTOINCREMENT, so each row takes the id of its DownloadTask.
        db.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY, url TEXT, name TEXT, dir TEXT, total_bytes INTEGER, progress INTEGER, status INTEGER, size_text TEXT, speed TEXT)");
    }

    /**
     * The database is opened at version 1, so this has no steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the colour stored for the tile, 0 when the row was not written. A colour of 0 is
     * replaced by an opaque one made from the URL.
     */
    public int addBookmark(String title, String url, String iconPath, int color) {
        if (color == 0) {
            // OR-ing in the alpha byte makes the hash colour opaque, e.g. hash 0x12345678 gives
            // 0xFF345678.
            color = 0xff000000 | url.hashCode();
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("icon_path", iconPath);
        values.put("color", color);
        // SQLiteDatabase.insert returns -1 on failure, which becomes 0 here.
        return getWritableDatabase().insert("bookmarks", null, values) == -1 ? 0 : color;
    }

    /**
     * Each item holds the title in name, the icon path in iconPath and the colour in color.
     */
    public ArrayList<BookmarkItem> getBookmarks() {
        ArrayList<BookmarkItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("bookmarks", new String[]{"title", "url", "icon_path", "color"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            BookmarkItem item = new BookmarkItem();
            item.setName(cursor.getString(0));
            item.setUrl(cursor.getString(1));
            // A null icon_path comes back as "", so callers need no null check.
            item.setIconPath(cursor.isNull(2) ? "" : cursor.getString(2));
            item.setColor(cursor.getInt(3));
            item.setSelected(false);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes the bookmarks of this URL and returns the icon path they had, "" when none.
     */
    public String removeBookmark(String url) {
        // The path is read before the delete, which would otherwise leave nothing to find. With
        // several rows for the URL, the oldest row's path is returned and all rows are deleted.
        String iconPath = getBookmarkImagePath(url);
        getWritableDatabase().delete("bookmarks", "url = ?", new String[]{url});
        return iconPath;
    }

    public String getBookmarkImagePath(String url) {
        String iconPath = "";
        Cursor cursor = getReadableDatabase().query("bookmarks", new String[]{"icon_path"}, "url = ?", new String[]{url}, null, null, "id");
        // Ordered by id, so with duplicate URLs the first-added row's icon wins. A missing row or
        // null icon gives "".
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            iconPath = cursor.getString(0);
        }
        cursor.close();
        return iconPath;
    }

    public Boolean isBookmarked(String url) {
        Cursor cursor = getReadableDatabase().query("bookmarks", new String[]{"id"}, "url = ?", new String[]{url}, null, null, null);
        // True for one or more rows with this URL.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    public void setBookmarkColor(String url, int color) {
        ContentValues values = new ContentValues();
        values.put("color", color);
        // Every bookmark row with this URL gets the colour; a URL with no row changes nothing.
        getWritableDatabase().update("bookmarks", values, "url = ?", new String[]{url});
    }

    public void addHistory(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // There is no duplicate check, so each visit of the same URL adds a row.
        getWritableDatabase().insert("history", null, values);
    }

    /**
     * Oldest first.
     */
    public ArrayList<HistoryItem> getHistory() {
        ArrayList<HistoryItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("history", new String[]{"title", "url"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            list.add(new HistoryItem(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return list;
    }

    public void deleteHistory(String url) {
        // Removes every history row of this URL.
        getWritableDatabase().delete("history", "url = ?", new String[]{url});
    }

    public boolean clearHistory() {
        getWritableDatabase().delete("history", null, null);
        // Returns true regardless of how many rows were deleted.
        return true;
    }

    private ContentValues downloadValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("id", task.getId());
        values.put("url", task.getUrl());
        // The file path is stored under name; getDownloads reads it back with setFilePath.
        values.put("name", task.getFilePath());
        values.put("dir", task.getDir());
        values.put("total_bytes", task.getTotalBytes());
        values.put("progress", task.getProgress());
        values.put("status", task.getStatus());
        values.put("size_text", task.getSizeText());
        values.put("speed", task.getSpeedText());
        return values;
    }

    public void insertDownload(DownloadTask task) {
        // With an id already in the table the insert fails, and since its result is not used, no
        // row changes.
        getWritableDatabase().insert("downloads", null, downloadValues(task));
    }

    /**
     * Updates the row of this task; a row already removed stays removed.
     */
    public void saveDownload(DownloadTask task) {
        // Matches on id only; with no row for the id, nothing is written.
        getWritableDatabase().update("downloads", downloadValues(task), "id = ?", new String[]{String.valueOf(task.getId())});
    }

    /**
     * running: the tasks not complete (status 4); otherwise the complete ones. In id order.
     */
    public ArrayList<DownloadTask> getDownloads(boolean running) {
        ArrayList<DownloadTask> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("downloads", new String[]{"id", "url", "name", "dir", "total_bytes", "progress", "status", "size_text", "speed"},
                running ? "status != 4" : "status = 4", null, null, null, "id");
        while (cursor.moveToNext()) {
            DownloadTask task = new DownloadTask();
            task.setId(cursor.getInt(0));
            task.setUrl(cursor.getString(1));
            task.setFilePath(cursor.getString(2));
            task.setDir(cursor.getString(3));
            // total_bytes is read as a long; the other numbers are read as int.
            task.setTotalBytes(cursor.getLong(4));
            task.setProgress(cursor.getInt(5));
            task.setStatus(cursor.getInt(6));
            task.setSizeText(cursor.getString(7));
            task.setSpeedText(cursor.getString(8));
            list.add(task);
        }
        cursor.close();
        return list;
    }

    public void removeDownload(int id) {
        getWritableDatabase().delete("downloads", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes through the given database, not this instance, one row per task id. An empty list
     * deletes nothing.
     */
    public void removeAll(BookmarkDatabase db, ArrayList<DownloadTask> tasks) {
        for (DownloadTask task : tasks) {
            db.removeDownload(task.getId());
        }
    }
}
