package com.dravimex.moocha;

import android.app.Application;

import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;

/**
 * Holds the hub connection on the server's root; StartHub starts it.
 */
public class MyApplication extends Application {
    public HubConnection hubConnection;
    public HubProxy myHubProxy;

    @Override
    public void onCreate() {
        super.onCreate();
        hubConnection = new HubConnection(Server.url.substring(0, Server.url.indexOf('/', "http://".length()) + 1));
        myHubProxy = hubConnection.createHubProxy("CommentsHub");
    }
}
