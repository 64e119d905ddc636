/*
 * Stores intruder records as one JSON array string under the key "list" in the "intruders"
 * preferences. Each method reads the whole array, changes it and writes it back; synchronized
 * keeps those cycles from interleaving. savePhoto appends, which keeps the oldest record first,
 * and then notifies the callbacks. removePhoto drops the record and deletes its file. getIntruders
 * skips records whose file is gone. The callbacks belong to the singleton and live as long as it
 * does.
 */
package intruder.selfie;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import app.adapter.IntruderItem;
import bellatro.lockapps.update.IntruderPhotoCallback;

/**
 * Keeps the list of intruder photos (path, time, app name), oldest first, and tells the
 * registered callbacks about each new one.
 */
public class IntruderPhotoManager {
    private static IntruderPhotoManager instance;
    private Context context;
    private SharedPreferences store;
    private ArrayList<IntruderPhotoCallback> callbacks = new ArrayList<>();

    private IntruderPhotoManager(Context context) {
        this.context = context;
        store = context.getSharedPreferences("intruders", Context.MODE_PRIVATE);
    }

    public static synchronized IntruderPhotoManager getInstance(Context context) {
        // A different application context creates a new instance, and the callbacks registered on
        // the old one are dropped.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new IntruderPhotoManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addCallback(IntruderPhotoCallback callback) {
        // Adding the same callback again is ignored.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void savePhoto(String path, String time, String appName) {
        JSONArray list = read();
        try {
            list.put(new JSONObject().put("path", path).put("time", time).put("appName", appName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the record is stored before any callback runs.
        store.edit().putString("list", list.toString()).commit();
        // Callbacks run on the caller's thread while the lock is held.
        for (IntruderPhotoCallback callback : callbacks) {
            callback.onPhotoSaved(path, time, appName);
        }
    }

    public synchronized void removePhoto(String path) {
        JSONArray list = read();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // Removes every record with this path, not only the first one.
            if (!path.equals(o.optString("path"))) {
                kept.put(o);
            }
        }
        store.edit().putString("list", kept.toString()).commit();
        // The file is deleted after its record, and a failed delete is ignored.
        new File(path).delete();
    }

    public synchronized ArrayList<IntruderItem> getIntruders() {
        ArrayList<IntruderItem> items = new ArrayList<>();
        JSONArray list = read();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // A record whose file no longer exists is left out of the result but stays in the
            // store.
            if (new File(o.optString("path")).exists()) {
                items.add(new IntruderItem(o.optString("path"), o.optString("time"), o.optString("appName")));
            }
        }
        return items;
    }

    private JSONArray read() {
        try {
            // A missing key reads as an empty array. Unreadable data also gives an empty list,
            // which the next save then overwrites.
            return new JSONArray(store.getString("list", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
