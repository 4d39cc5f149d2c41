/*
 * Starts the application's shared SignalR hub connection off the UI thread and closes a progress
 * dialog when the connection either comes up or fails. On connecting it can also open MainFeed,
 * depending on the startActivity flag; on failure it shows a toast. The task's own result is
 * always 1 and carries no meaning, and its pre and post steps do nothing.
 */
package com.dravimex.moocha;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.github.signalr4j.client.ErrorCallback;

public class StartHub extends AsyncTask<Void, Void, Integer> {

    private Context context;
    private MyApplication myApplication;
    private ProgressDialog pDialog;
    private boolean startActivity = false;

    public StartHub(Context context, MyApplication myApplication, ProgressDialog pDialog, boolean startActivity) {
        this.context = context;
        this.myApplication = myApplication;
        this.pDialog = pDialog;
        this.startActivity = startActivity;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(Void... params) {


        // The connected callback is registered before start() so it is in place when the
        // connection comes up.
        myApplication.hubConnection.connected(new Runnable() {
            @Override
            public void run() {
                Log.d("**", "Connected");
                pDialog.dismiss();
                if (startActivity) {
                    Intent intent = new Intent(context, MainFeed.class);
                    context.startActivity(intent);
                }
            }
        });

        try {
            // A failure to start closes the dialog and tells the user.
            myApplication.hubConnection.start().onError(new ErrorCallback() {
                @Override
                public void onError(Throwable error) {
                    pDialog.dismiss();
                    // The error callback may run off the main thread, so the toast is posted to
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Could not connect to the server", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } catch (Exception ex) {

        }

        return 1;
    }


    @Override
    protected void onPostExecute(Integer aVoid) {

    }
}
