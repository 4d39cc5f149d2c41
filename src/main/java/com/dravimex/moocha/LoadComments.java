/*
 * Fetches a post's comments over HTTP and appends them to a list shared with a CommentListAdapter.
 * onPreExecute shows a "Loading.." dialog on the activity. doInBackground requests a JSON array
 * and turns each element into a CommentObject. onPostExecute dismisses the dialog whether or not
 * the fetch worked.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadComments extends AsyncTask<Void, Void, Void> {
    ProgressDialog progressDialog;
    ArrayList<CommentObject> feedItems;
    CommentListAdapter adapter;
    Activity activity;
    int postId;
    String deviceId;

    public LoadComments(ArrayList<CommentObject> feedItems, CommentListAdapter adapter, Activity activity, int postId, String deviceId) {
        this.feedItems = feedItems;
        this.adapter = adapter;
        this.activity = activity;
        this.postId = postId;
        this.deviceId = deviceId;
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = ProgressDialog.show(activity, "", "Loading..", false);
    }

    @Override
    protected void onPostExecute(Void s) {
        progressDialog.dismiss();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Runs off the UI thread; the shared list is filled on the UI thread, where the adapter
            // reads it.
            String result = HttpRequest.get(Server.url + "comments/", true,
                    "postId", postId,
                    "payload", 500,
                    "deviceId", deviceId).body();
            Log.d("***comments ", result);

            JSONArray jArray = new JSONArray(result);
            // Elements are parsed into a local page first. If any element lacks a field, the
            // JSONException drops the whole batch and the shared list stays unchanged.
            final ArrayList<CommentObject> page = new ArrayList<CommentObject>();
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    CommentObject tempObj = new CommentObject();
                    tempObj.comment = jArray.getJSONObject(i).getString("Comment");
                    tempObj.commentId = jArray.getJSONObject(i).getInt("Id");
                    tempObj.timestamp = jArray.getJSONObject(i).getString("Timestamp");
                    tempObj.descriptiveTime = jArray.getJSONObject(i).getString("DescriptiveTime");
                    tempObj.picture = jArray.getJSONObject(i).getString("Picture");
                    page.add(tempObj);
                }
                //call adapter.notifyDataSetChanged from within the parent Class's runOnUiThread() method
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appends rather than replaces, so running the task twice on the same list
                        // shows each comment twice.
                        feedItems.addAll(page);
                        adapter.notifyDataSetChanged();
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return null;
    }
}
