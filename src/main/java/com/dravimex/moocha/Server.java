package com.dravimex.moocha;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The server's base URL and the network check every task makes before it calls it. The system
 * property moocha.server points the app at another server, such as a local stand-in.
 */
public class Server {
    public static String url = System.getProperty("moocha.server", "http://api.example:8041/Comments/");

    public static boolean isNetworkAvailable(Activity activity) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
