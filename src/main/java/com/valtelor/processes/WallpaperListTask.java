/*
 * Fetches the wallpaper list for one category from a web endpoint and turns it into image and
 * thumbnail URL pairs. The background step posts the category as a form field and returns the raw
 * body. The main-thread step expects JSON like
 * {"success":1,"wallpapers":[{"imageurl":…,"thumburl":…}]} and calls onListLoaded with the items.
 * A network error, a success value other than 1, a missing key or an empty list calls onFailure
 * instead.
 */
package com.valtelor.processes;

import android.content.Context;
import android.os.AsyncTask;

import com.listeners.AppListCallback;

import app.adapter.BackgroundItem;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperListTask extends AsyncTask<Void, Void, String> {

    Context context;
    String category = "";
    private String endpoint = "http://api.sample.example/wallpapers/getlist_from_category.php";

    private final String successKey = "success";
    private String wallpapersKey = "wallpapers";
    private final String imageUrlKey = "imageurl";
    private final String thumbUrlKey = "thumburl";

    AppListCallback listener;
    ArrayList<BackgroundItem> items = new ArrayList<>();

    public WallpaperListTask(Context context, String category, AppListCallback listener) {
        this.context = context;
        this.category = category;
        this.listener = listener;
    }

    protected String requestList(Void... voids) {
        // Stays null when the call throws IOException, which parseList reports as a failure.
        String responseBody = null;

        OkHttpClient client = new OkHttpClient();

        FormBody requestBody = new FormBody.Builder()
                .add("category", category)
                .build();

        Request request = new Request.Builder()
                .url(endpoint)
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            // OkHttp returns error statuses without throwing, so an error page's body reaches
            // parseList and the success flag decides the outcome.
            responseBody = response.body().string();
        } catch (IOException e) {

        }


        return responseBody;
    }

    protected void parseList(String response) {

        if (response == null) {
            listener.onFailure();
        } else {

            ArrayList<BackgroundItem> items = new ArrayList<>();

            try {
                JSONObject jsonObject = new JSONObject(response);
                // getInt throws when the key is absent or not numeric, which lands in the
                // JSONException branch.
                int success = jsonObject.getInt(successKey);
                if (success == 1) {

                    JSONArray jsonArray = jsonObject.getJSONArray(wallpapersKey);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        // Each entry must have both keys; one bad entry fails the whole list
                        // instead of being skipped.
                        String imageUrl = object.getString(imageUrlKey);
                        String thumbUrl = object.getString(thumbUrlKey);

                        items.add(new BackgroundItem(imageUrl, thumbUrl));
                    }

                    // A successful response with an empty array is still reported as a failure.
                    if (items != null && !items.isEmpty()) {
                        listener.onListLoaded(items);
                    } else {
                        listener.onFailure();
                    }

                } else {
                    listener.onFailure();
                }
            } catch (JSONException e) {
                listener.onFailure();
            } catch (Exception e) {
                listener.onFailure();
            }
            super.onPostExecute(response);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Runs off the main thread, where the blocking network call is allowed.
        return requestList();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the listener's callbacks can update views.
        parseList(result);
    }
}
