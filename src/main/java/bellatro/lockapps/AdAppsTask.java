/*
 * Fetches a JSON list of promoted apps from a web endpoint on a background thread, then filters it
 * on the UI thread and reports the result through the callback. The background step returns the
 * raw body text, or null when the request throws an IOException. The UI-thread step keeps only
 * entries that neither point at the running app nor name an installed package. It then calls
 * either onListLoaded or onFailure.
 */
package bellatro.lockapps;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.listeners.AppListCallback;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdAppsTask extends AsyncTask<Void, Void, String> {
    private String url = "https://www.apps.example/ads/ad_gifts.php?tableName=";
    AppListCallback listener;
    JSONArray apps = null;
    PackageManager packageManager;
    Activity activity;

    public AdAppsTask(Activity activity, AppListCallback listener, String tableName) {
        this.activity = activity;
        this.listener = listener;
        // The table name is appended as given to the query string, so each task instance targets
        // exactly one table.
        this.url += tableName;
        packageManager = activity.getPackageManager();
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        OkHttpClient client = new OkHttpClient();

        Request request = new Request
                .Builder()
                .url(url)
                .build();
        try {
            Response resp = client.newCall(request).execute();

            // The whole body is read into one string; any IOException here also leaves the result
            // null.
            response = resp.body().string();
        } catch (IOException e) {
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // If we get some response
        if (response != null) {
            // Parsing the received JSON object
            ArrayList<AppItem> consumedList = new ArrayList<>();

            try {
                JSONObject jPost = new JSONObject(response);
                int success = jPost.getInt("success");
                // Any success value other than 1 ends the task without calling either callback.
                if (success == 1) {
                    apps = jPost.getJSONArray("apps");
                    for (int i = 0; i < apps.length(); i++) {

                        JSONObject c = apps.getJSONObject(i);

                        String name = c.getString("name");
                        String link = c.getString("link");
                        String icon = c.getString("icon");
                        String shortDesc = c.getString("shortDesc");

                        String id = link.substring(link.lastIndexOf("?id=")+4, link.length());

                        // Entries whose link contains this app's own package name are skipped, so
                        // the app never promotes itself.
                        if(!link.contains(activity.getPackageName())){
                            if(!AppUtils.isPackageInstalled(id, packageManager)){
                                consumedList.add(new AppItem(true, name, link, icon, shortDesc));
                            }
                        }
                    }
                    // An empty filtered list is reported as a failure, not as an empty success.
                    if(consumedList.size() > 0) {
                        listener.onListLoaded(consumedList);
                    } else {
                        listener.onFailure();
                    }
                }
            } catch (JSONException e) {
                listener.onFailure();
            } catch (Exception e) {
                listener.onFailure();
            }
            super.onPostExecute(response);
        }
    }
}
