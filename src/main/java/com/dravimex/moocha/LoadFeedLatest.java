/*
 * Fetches feed items newer than the first one in the shared list and puts them at the top. The
 * spinner and network check in onPreExecute and the spinner hide in onPostExecute come before and
 * after the request. doInBackground builds the page and hands it to the UI thread to insert.
 */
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

public class LoadFeedLatest extends AsyncTask<Void, Void, Void>{

	ArrayList<FeedObject> feedItems;
	ListView listView;
	ListViewAdapter listViewAdapter;
	String lat, lon, TOL, deviceId;
	Activity activity;
	Boolean overrideLocation;
	ProgressBar progressFeed;
	AlertDialog networkAlert;
	
	public LoadFeedLatest(String lat, String lon, Boolean overrideLocation, String id, ArrayList<FeedObject> feedItems, String TOL, ListView listView, ListViewAdapter listViewAdapter, Activity activity, ProgressBar progressFeed, AlertDialog networkAlert) {
		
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
		
		if(!Server.isNetworkAvailable(activity))
		{
			// Cancelling here stops doInBackground from running, and onPostExecute is then
			// skipped, so the spinner is hidden in this branch.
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
		
		try
		{
			// feedItems.get(0) requires a loaded feed. On an empty list it throws before any
			// request is sent, and the catch below takes it, as it takes a failed request.
			String response = HttpRequest.get(Server.url + "getLatest/", true, "lat", lat, "lon", lon, "lowestTimeLimit", feedItems.get(0).TOL, "deviceId", deviceId, "overrideLocation", true).body();
			
			Log.d("***Get Feed Latest", response);
			
			// Any reply that is not a JSON array throws here, and nothing is added.
			JSONArray jArray = new JSONArray(response);
			final ArrayList<FeedObject> page = new ArrayList<FeedObject>();
			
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
				
				TOL = tempObj.TOL;
				
				// Each item goes to the front, so the page is the reverse of the server's order.
				// Example: a reply of A, B, C gives a page of C, B, A.
				page.add(0, tempObj);
			}
			
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The whole page goes in at index 0 ahead of the loaded items, so with the
					// example above the list reads C, B, A and then its old first item.
					feedItems.addAll(0, page);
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
