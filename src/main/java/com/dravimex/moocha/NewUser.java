/*
 * Registers this device with the server as an Android user through one GET and reports the result
 * to an AddNumberListener. With no network it shows the alert and cancels, so the listener is not
 * called.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

public class NewUser extends AsyncTask<Void, Void, Integer> {
    String deviceId;
    AddNumberListener listener;
    AlertDialog alert;
    Activity activity;

    public NewUser(String deviceId, AddNumberListener listener, AlertDialog alert, Activity activity) {
        this.deviceId = deviceId;
        this.listener = listener;
        this.alert = alert;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!Server.isNetworkAvailable(activity)) {
            alert.show();
            cancel(true);
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // A result of 1 becomes numberSaved(true); 0, from any other reply or an unreachable
        // server, becomes false.
        if (integer == 1) {
            listener.numberSaved(true);
        } else {
            listener.numberSaved(false);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String response;
        try {
            // platform is fixed to Android, and the id goes in the udid parameter.
            response = HttpRequest.get(Server.url + "newUser/", true, "platform", "Android", "udid", deviceId).body();
        } catch (HttpRequest.HttpRequestException e) {
            // An unreachable server is a failed registration, not a crash.
            return 0;
        }
        Log.d("***new user", response);
        // Only the exact body "SUCCESS" counts; "Success" returns 0.
        if (response.equals("SUCCESS")) {
            return 1;
        } else {
            return 0;
        }
    }
}
