package com.dravimex.moocha;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Loads the first page of the feed into the shared list and refreshes the adapter.
 */
public class LoadFeed extends AsyncTask<Void, Void, Void>{

	ArrayList<FeedObject> feedItems;
	ListView listView;
	ListViewAdapter listViewAdapter;
	String lat, lon, TOL, deviceId;
	Activity activity;
	Boolean overrideLocation;
	ProgressBar progressFeed;
	AlertDialog networkAlert;
	
	public LoadFeed(String lat, String lon, Boolean overrideLocation, String id, ArrayList<FeedObject> feedItems, String TOL, ListView listView, ListViewAdapter listViewAdapter, Activity activity, ProgressBar progressFeed, AlertDialog networkAlert) {
		
		this.lat = lat;
		this.lon = lon;
		this.overrideLocation = overrideLocation;
		this.deviceId = id;
		this.feedItems = feedItems;
		this.TOL = TOL;
		this.listView = listView;
		this.listViewAdapter = listViewAdapter;
		this.activity = activity;
		this.progressFeed = progressFeed;
		this.networkAlert = networkAlert;

	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressFeed.setVisibility(View.VISIBLE);
		
		// When the network check fails, the task is cancelled and the alert shown. doInBackground
		// will not run, and onCancelled replaces onPostExecute, so the spinner is hidden here.
		if(!Server.isNetworkAvailable(activity))
		{
			cancel(true);
			networkAlert.show();
			progressFeed.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		
		progressFeed.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// The locationOverride flag is always sent as true. The overrideLocation field is never
		// read.
		try
		{
			// A failed request is taken by the catch below, like a bad reply.
			String response = HttpRequest.get(Server.url + "getFeed/", true, "lat", lat, "lon", lon, "payload", 10, "isMobile", 1, "deviceId", deviceId , "locationOverride" , true).body();
			
			Log.d("***Get Feed", response);
			
			JSONArray jArray = new JSONArray(response);
			final ArrayList<FeedObject> page = new ArrayList<FeedObject>();
			
			// Items are appended in the order the server returns them. A missing key aborts the
			// page, and none of it is added.
			for (int i = 0; i < jArray.length(); i++) {
				FeedObject tempObj = new FeedObject();
				tempObj.Description = jArray.getJSONObject(i).getString("Description");
				tempObj.Location = jArray.getJSONObject(i).getString("Location");
				tempObj.Moos = jArray.getJSONObject(i).getInt("Moos");
				tempObj.PostId = jArray.getJSONObject(i).getInt("PostId");
				tempObj.TimeStamp = jArray.getJSONObject(i).getString("TimeStamp");
				tempObj.isLiked = jArray.getJSONObject(i).getBoolean("isLiked");
				tempObj.TOL =  jArray.getJSONObject(i).getString("TOL");
				tempObj.Url =  jArray.getJSONObject(i).getString("Url");
				
				// The TOL field ends up holding the last item's value. Nothing here reads it
				// afterwards.
				TOL = tempObj.TOL;
				
				page.add(tempObj);
			}
			
			// The shared list is changed on the UI thread only, where the adapter reads it.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					feedItems.addAll(page);
					listViewAdapter.notifyDataSetChanged();
					listView.invalidateViews();
				}
			});
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}

}
