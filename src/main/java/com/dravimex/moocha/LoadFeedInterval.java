/*
 * Fetches the next page of older feed items after the last one in the shared list and appends them
 * at the end, on a background thread. onPreExecute shows the spinner and cancels when there is no
 * network. doInBackground requests and parses the page and hands it to the UI thread.
 * onPostExecute hides the spinner and calls the listener when the reply held items.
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

public class LoadFeedInterval extends AsyncTask<Void, Void, Integer>{

	ArrayList<FeedObject> feedItems;
	ListView listView;
	ListViewAdapter listViewAdapter;
	String lat, lon, TOL, deviceId;
	Activity activity;
	Boolean overrideLocation;
	ProgressBar progressFeed;
	AlertDialog networkAlert;
	/**
	 * Told through chageIsAtEnd(false) from onPostExecute.
	 */
	OnFeedIntervalComplete listener;
	
	public LoadFeedInterval(String lat, String lon, Boolean overrideLocation, String id, ArrayList<FeedObject> feedItems, String TOL, ListView listView, ListViewAdapter listViewAdapter, Activity activity, ProgressBar progressFeed, AlertDialog networkAlert, OnFeedIntervalComplete listener) {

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
		this.listener = listener;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressFeed.setVisibility(View.VISIBLE);
		
		if(!Server.isNetworkAvailable(activity))
		{
			// cancel(true) from onPreExecute keeps doInBackground from running, and AsyncTask then
			// calls onCancelled rather than onPostExecute, so the listener is not called either.
			cancel(true);
			networkAlert.show();
			progressFeed.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onPostExecute(Integer returnLength) {
		super.onPostExecute(returnLength);
		
		progressFeed.setVisibility(View.INVISIBLE);

		// The listener is told only when items were returned. An empty page, a failed request or a
		// parse failure leaves its state unchanged.
		if(returnLength>0)
		{
			listener.chageIsAtEnd(false);
		}

	}
	
	@Override
	protected Integer doInBackground(Void... params) { 
		
		
		int returnLength = 0;
		
		try
		{
			// Older items are paged by the TOL of the list's last item. An empty list throws
			// IndexOutOfBoundsException here; it and a failed request end in the catch below.
			String response = HttpRequest.get(Server.url + "getFeedInterval/", true, "lat", lat, "lon", lon, "payload", 10, "lowestTimeLimit", feedItems.get(feedItems.size() - 1).TOL, "deviceId", deviceId, "overrideLocation" , true).body();
			
			Log.d("***Get Feed Interval", response);
			
			JSONArray jArray = new JSONArray(response);
			final ArrayList<FeedObject> page = new ArrayList<FeedObject>();
			// The count is taken from the array before any item is parsed. A reply that parses as
			// an array returns its full length even if an item later throws in the loop.
			returnLength = jArray.length();
			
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
				
				TOL =  tempObj.TOL;

				page.add(tempObj);
				
			}
			
			// feedItems is the adapter's list, so the append and the notify go to the UI thread
			// together.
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
		
		// 0 when the request or the array parse failed.
		return returnLength;
	}

}
