/*
 * Runs a search GET on a URL built by the caller and appends the matching posts to a list shared
 * with a ListViewAdapter. A blocking progress dialog is shown for the whole run. An empty result
 * shows the noMatch image. A non-empty one is parsed on the background thread, and then added to
 * the list with the adapter notified on the UI thread. Errors are logged and leave the list
 * unchanged.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class SearchTask extends AsyncTask<Void, Void, Void> {
    String url;
    ProgressDialog progressDialog;
    ArrayList<FeedObject> feedItems;
    ListViewAdapter adapter;
    Activity activity;
    ListView listView;

    public SearchTask(String url, ArrayList<FeedObject> feedItems, ListViewAdapter adapter, Activity activity, ListView listView) {
        this.url = url;
        this.feedItems = feedItems;
        this.adapter = adapter;
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, "", "Loading..", false);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        progressDialog.dismiss();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The URL already carries its query, so no parameters are added here.
            String result = HttpRequest.get(url).body();
            Log.d("***search ", result);
            JSONArray jArray = new JSONArray(result);
            final ArrayList<FeedObject> page = new ArrayList<FeedObject>();

            // Looked up once and held final so the Runnable below can use it.
            final ImageView noMatch = (ImageView) activity.findViewById(R.id.noMatch);
            // An empty array shows the image and then skips the loop, adding nothing.
            if (jArray.length() == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noMatch.setVisibility(View.VISIBLE);
                    }
                });
            }

            // A bad entry stops the loop, and no item of the result is added.
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    FeedObject tempObj = new FeedObject();
                    tempObj.Description = jArray.getJSONObject(i).getString("Description");
                    tempObj.Location = jArray.getJSONObject(i).getString("Location");
                    tempObj.Moos = jArray.getJSONObject(i).getInt("Moos");
                    tempObj.PostId = jArray.getJSONObject(i).getInt("PostId");
                    tempObj.TimeStamp = jArray.getJSONObject(i).getString("TimeStamp");
                    tempObj.isLiked = jArray.getJSONObject(i).getBoolean("isLiked");
                    tempObj.TOL = jArray.getJSONObject(i).getString("TOL");
                    tempObj.Url = jArray.getJSONObject(i).getString("Url");
                    page.add(tempObj);
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The list change runs on the UI thread because the ListView reads this
                        // list through the adapter.
                        feedItems.addAll(page);
                        adapter.notifyDataSetChanged();
                    }
                });

            } catch (Exception ex) {
                Log.d("**error", ex.getMessage());
            }

        } catch (Exception ex) {
            // Reached for a network error or a reply that is not a JSON array.
            Log.d("**error", ex.getMessage());
        }


        return null;
    }
}
