/*
 * Fetches the device's own feed as a JSON array with one GET and appends the parsed items to a
 * list shared with a ListViewAdapter. The list, adapter and ListView come from the caller, and
 * this task never clears the list; it only adds to it. A progress bar is shown while the task runs
 * and hidden afterwards. Parsing happens on the background thread, while the list change and the
 * redraw run on the UI thread.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class MyFeed extends AsyncTask<Void, Void, Void> {
    ProgressBar progressBar;
    ArrayList<FeedObject> feedItems;
    ListView listView;
    Activity activity;
    ListViewAdapter adapter;
    String deviceId;


    public MyFeed(ArrayList<FeedObject> feedItems, ProgressBar progressBar, ListView listView, ListViewAdapter listViewAdapter, String deviceId, Activity activity) {
        this.feedItems = feedItems;
        this.progressBar = progressBar;
        this.listView = listView;
        this.adapter = listViewAdapter;
        this.deviceId = deviceId;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The true argument makes HttpRequest append deviceId to the URL as an encoded query
            // parameter.
            String response = HttpRequest.get(Server.url + "myFeed/", true, "deviceId", deviceId).body();
            Log.d("***Get My Feed", response);
            JSONArray jArray = new JSONArray(response);
            final ArrayList<FeedObject> page = new ArrayList<FeedObject>();
            for (int i = 0; i < jArray.length(); i++) {
                FeedObject tempObj = new FeedObject();
                // Each of the eight keys must exist with the right type; a missing key throws and
                // ends the whole parse.
                tempObj.Description = jArray.getJSONObject(i).getString("Description");
                tempObj.Location = jArray.getJSONObject(i).getString("Location");
                tempObj.Moos = jArray.getJSONObject(i).getInt("Moos");
                tempObj.PostId = jArray.getJSONObject(i).getInt("PostId");
                tempObj.TimeStamp = jArray.getJSONObject(i).getString("TimeStamp");
                tempObj.isLiked = jArray.getJSONObject(i).getBoolean("isLiked");
                tempObj.TOL = jArray.getJSONObject(i).getString("TOL");
                tempObj.Url = jArray.getJSONObject(i).getString("Url");
                // Items are collected here and added to the shared list on the UI thread.
                page.add(tempObj);
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Adding on the UI thread keeps the adapter's list from changing while the
                    // ListView reads it.
                    feedItems.addAll(page);
                    adapter.notifyDataSetChanged();
                    listView.invalidateViews();
                }
            });

        } catch (Exception ex) {
            // A network error, a non-array reply or a bad entry lands here, and the shared list is
            // left unchanged.
            ex.printStackTrace();
        }
        return null;
    }
}
