/*
 * Sends a moo or unmoo request for one post as an HTTP GET and reports the outcome to a
 * MooListener, with the post id and action. A missing network is reported as failure before any
 * request is made. Otherwise the reply text decides success, and onPostExecute checks the network
 * once more before reporting true.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

public class Moo extends AsyncTask<Void, Void, Boolean> {

    int feedItemId;
    String action;
    MooListener mooListener;
    String deviceId;
    Activity activity;

    public Moo(int feedItemId, String action, MooListener mooListener, String deviceId, Activity activity) {
        this.feedItemId = feedItemId;
        this.action = action;
        this.mooListener = mooListener;
        this.deviceId = deviceId;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!Server.isNetworkAvailable(activity)) {
            // Failure is reported first because a task cancelled here does not reach
            // onPostExecute, so this is the listener's only callback.
            mooListener.mooSuccessful(this.feedItemId, this.action, false);
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        boolean netConnection = Server.isNetworkAvailable(activity);
        if (aBoolean == true && netConnection) {
            mooListener.mooSuccessful(this.feedItemId, this.action, true);
        } else {
            mooListener.mooSuccessful(this.feedItemId, this.action, false);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String urlExtension;
        // Exactly "MOO" selects moo/; any other action value selects unmoo/.
        if (action.equals("MOO")) {
            urlExtension = "moo/";
        } else {
            urlExtension = "unmoo/";
        }
        String response;
        try {
            response = HttpRequest.get(Server.url + urlExtension, true, "deviceId", deviceId, "postId", feedItemId).body();
        } catch (HttpRequest.HttpRequestException e) {
            // An unreachable server counts as failure.
            return false;
        }
        Log.d("***Moo ", response);
        // Success needs the exact body "Successful" or "SUCCESS"; "success" or a body with a
        // trailing newline returns false.
        if (!response.equals("Successful") && !response.equals("SUCCESS")) {
            return false;
        } else {
            return true;
        }
    }

}
