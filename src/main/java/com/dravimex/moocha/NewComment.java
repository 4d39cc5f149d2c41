/*
 * Posts a comment on a post with one GET and hands the server's JSON reply to a
 * NewCommentListener. With no network it cancels and shows the given alert instead, so the
 * listener hears nothing. Otherwise a reply that parses as a JSON object counts as success.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;

public class NewComment extends AsyncTask<Void, Void, String> {
    Activity activity;
    String deviceId;
    String comment;
    int postId;
    NewCommentListener listener;
    AlertDialog alert;


    public NewComment(String comment, int postId, String deviceId, NewCommentListener listener, Activity activity, AlertDialog alert) {
        this.comment = comment;
        this.postId = postId;
        this.deviceId = deviceId;
        this.listener = listener;
        this.activity = activity;
        this.alert = alert;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!Server.isNetworkAvailable(activity)) {
            // A task cancelled here skips onPostExecute, so no listener callback follows the
            // alert.
            cancel(true);
            alert.show();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            JSONObject jObject = new JSONObject(s);
            listener.CommentPosted(true, jObject);
        } catch (Exception ex) {
            // Any reply that is not a JSON object, including the empty string, reports failure
            // with an empty object.
            JSONObject json = new JSONObject();
            listener.CommentPosted(false, json);
        }
    }

    @Override
    protected String doInBackground(Void... params) {

        String response;
        try {
            response = HttpRequest.get(Server.url + "createcomments/", true, "comment", comment, "deviceId", deviceId, "postId", postId).body();
        } catch (HttpRequest.HttpRequestException e) {
            // An unreachable server gives no reply, which reports a failed post.
            return "";
        }
        Log.d("***new comment ", response);
        return response;

    }
}
