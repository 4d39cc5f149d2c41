/*
 * Background task that sends one licence number with the device id to the server's addNumber
 * endpoint. It reports the outcome to an AddNumberListener as a boolean. onPreExecute checks the
 * network on the UI thread. doInBackground makes a GET request and maps the body to 1 or 0.
 * onPostExecute turns that value into numberSaved(true) or numberSaved(false).
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

public class AddNumber extends AsyncTask <Void, Void, Integer> {
    String number;
    String deviceId;
    AddNumberListener listener;
    AlertDialog alert;
    Activity activity;


    public AddNumber(String id, String number, AddNumberListener listener, AlertDialog alert, Activity activity) {
        this.deviceId = id;
        this.number = number;
        this.listener = listener;
        this.alert = alert;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!Server.isNetworkAvailable(activity)) {
            alert.show();
            // Cancelling skips onPostExecute, so the listener is never called; the caller closes
            // its progress dialog when the alert shows.
            cancel(true);
        }
    }


    @Override
    protected void onPostExecute(Integer s) {
        super.onPostExecute(s);
        // s is the 1 or 0 returned by doInBackground. Any value other than 1 counts as a failure.
        if (s == 1) {
            listener.numberSaved(true);
        } else {
            listener.numberSaved(false);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String result;
        try {
            // With encode set to true, HttpRequest appends the pairs as a URL-encoded query:
            // platform=Android, udid, then number.
            result = HttpRequest.get(Server.url + "addNumber/", true,
                    "platform", "Android",
                    "udid", deviceId,
                    "number", number).body();
        } catch (HttpRequest.HttpRequestException e) {
            // An unreachable server is a failed save, not a crash.
            return 0;
        }

        Log.d("***add number", result);
        // Only a body of exactly "SUCCESS" counts as saved. Any other body, including an empty
        // one, gives 0.
        if (result.equals("SUCCESS")) {
            return 1;
        } else {
            return 0;
        }


    }
}
