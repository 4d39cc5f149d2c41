/*
 * Shows a scrolling feed of FeedObject items in a fragment, loaded by async tasks that all receive
 * the same feedItems list, the adapter and the TOL value. overrideLocation chooses between fixed
 * coordinates and the device's last reported location, and the two filter texts flip it and reload
 * through getFeed. Pull-to-refresh runs getLatest, and reaching the last row starts a
 * LoadFeedInterval page, guarded by isAtEnd until the fragment's chageIsAtEnd callback resets it.
 * Items survive recreation as Gson JSON in the saved bundle, and onViewStateRestored, which runs
 * after onCreateView has built the adapter, either shows them and refreshes or loads from scratch.
 */
package com.dravimex.moocha;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Feed
 */
public class Tab1 extends Fragment implements LocationListener,OnFeedIntervalComplete {

    //region global variable declaration

    //region listview variables
    ListViewAdapter adapter;
    ListView listView;
    /**
     * Cleared and refilled in place, never reassigned, so the adapter and each loader task keep
     * holding the same list; changes show only after adapter.notifyDataSetChanged.
     */
    ArrayList<FeedObject> feedItems = new ArrayList<FeedObject>();
    SwipeRefreshLayout pulToRefresh;
    //endregion

    //region location variables
    String latitude, longtitude;
    /**
     * Set in getLocation; onDestroyView removes this fragment's location updates from it.
     */
    LocationManager locationManager;
    /**
     * Best enabled provider from getBestProvider; null or empty means no location source was
     * found.
     */
    String provider;
    //endregion

    String response;

    View mainview;
    ProgressBar progressFeed;
    ProgressDialog loadingDialog;

    final Context context = getContext();
    /**
     * Handed to every loader; starts as "initial", then takes the TOL of the first item in the
     * cached JSON array (see retrieveCachedFeed) or the value saved in the bundle.
     */
    String TOL = "initial";

    /**
     * True from the moment the last row shows until chageIsAtEnd clears it, so only one page
     * request is made each time the end is reached.
     */
    boolean isAtEnd =false;
    /**
     * True sends the fixed coordinates with flag true to the loaders; false sends latitude and
     * longtitude with flag false. It starts true, so a first tap on filterSriLanka changes nothing
     * and only a tap on filterNearby reloads.
     */
    boolean overrideLocation = true;

    boolean haveToClearFeed = false;
    /**
     * Cleared by onViewStateRestored from the saved bundle, which always stores false, so a
     * recreated fragment shows the saved items instead of reloading; set again right after, so a
     * later filter switch or Retry loads.
     */
    boolean loadFromNetwork =true;
    //endregion


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainview = inflater.inflate(R.layout.tab_1, container, false);

        final TextView tempView = (TextView) mainview.findViewById(R.id.filterNearby);
        progressFeed = (ProgressBar) mainview.findViewById(R.id.progressFeed);
        // tempView is the same nearby filter view found again below; getLocation disables it when
        // coarse location permission is missing on API 23+ or no enabled provider exists, and a
        // disabled view gets no touch-listener calls.
        getLocation(tempView);

        //region Pull down to refresh

        if (getUserVisibleHint()) {
            // In a pager, only the tab the user sees sets the activity title.
            getActivity().setTitle("Feed");
        }

        listView = (ListView) mainview.findViewById(R.id.feedListView);


        //create the feed listview
        adapter = new ListViewAdapter(getContext(), feedItems,getActivity());
        listView.setAdapter(adapter);

        pulToRefresh = (SwipeRefreshLayout) mainview.findViewById(R.id.pullToRefresh);
        // A pull asks for new items without clearing the list; getLatest also hides the spinner
        // after four seconds.
        pulToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLatest();
            }
        });
        //endregion

        //region filter buttons
        final TextView sriLankaView = (TextView) mainview.findViewById(R.id.filterSriLanka);
        final TextView nearbyView = (TextView) mainview.findViewById(R.id.filterNearby);


        try {
            sriLankaView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on finger lift. Example: overrideLocation is true, so a tap here
                    // leaves previous equal to the new value and no request goes out; after a tap
                    // on nearby it is false, and a tap here flips it back and getFeed clears and
                    // reloads.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        sriLankaView.setTextColor(getResources().getColor(R.color.filter_selected));
                        nearbyView.setTextColor(getResources().getColor(R.color.filter_notSelected));
                        boolean previous = overrideLocation;
                        overrideLocation = true;
                        if (previous != overrideLocation) {
                            haveToClearFeed = false;
                            getFeed();
                        }
                    }
                    // Every event is consumed; returning false on ACTION_DOWN would stop the view
                    // from getting the later ACTION_UP unless the view itself claimed the gesture.
                    return true;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            nearbyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Mirror of the other filter: colours swap at once, and a reload happens only
                    // when overrideLocation really changes to false.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        nearbyView.setTextColor(getResources().getColor(R.color.filter_selected));
                        sriLankaView.setTextColor(getResources().getColor(R.color.filter_notSelected));
                        boolean previous = overrideLocation;
                        overrideLocation = false;
                        if (previous != overrideLocation) {
                            haveToClearFeed = false;
                            getFeed();
                        }
                    }
                    return true;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //endregion

        //region listview scroll down dynamic loading
            final Tab1 tab = this;
            // Scroll state is pushed into adapter.isScrolling, while the scroll position drives
            // paging.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                            adapter.isScrolling=true;
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            adapter.isScrolling=true;
                            break;
                        case SCROLL_STATE_IDLE:
                            adapter.isScrolling=false;
                            // Rows are rebound once scrolling stops, so each visible row is drawn
                            // again with isScrolling false.
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires at the last row. Example: 10 items and last visible position 9 start a
                    // page. The size check matters because an empty list shows no rows, and then
                    // getLastVisiblePosition gives -1, which equals size-1.
                    if ((listView.getLastVisiblePosition() == feedItems.size()-1) && !isAtEnd && feedItems.size() > 0) {
                        // onScroll is called many times while the last row stays visible; setting
                        // the flag first makes the later calls skip until chageIsAtEnd(false)
                        // arrives.
                        markScrollViewEnd(true);

                    String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID).toString();

                    Log.d("**","at end now load new feed");
                        if (overrideLocation) {
                            // tab is passed as the OnFeedIntervalComplete listener; the same fixed
                            // coordinates as in getFeed are used when overrideLocation is true.
                            LoadFeedInterval lfi = new LoadFeedInterval("6.9217131", "79.7862608", true, androidId,
                                    feedItems, TOL, listView, adapter, getActivity(), progressFeed, networkAlert("Unable to connect to the internet"),tab);
                            lfi.execute();
                        } else {
                            // latitude and longtitude stay null until onLocationChanged has run
                            // once.
                            LoadFeedInterval lfi = new LoadFeedInterval(latitude, longtitude, false, androidId, feedItems,
                                    TOL, listView, adapter, getActivity(), progressFeed, networkAlert("Unable to connect to the internet"),tab);
                            lfi.execute();
                        }

                    }
                }
            });

        //endregion


        return mainview;
    }


    //region refresh loading indicator
    private void refreshFeed(){
        // Handler() binds to the looper of the calling thread, here the UI thread; the spinner is
        // hidden after 4000 ms whether or not the load has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pulToRefresh.setRefreshing(false);
            }
        }, 4000);
    }
    //endregion

    //region cache the gson feed object
    private void cacheFeed()
    {

            // Writes the whole list as a Gson JSON array to the private file "cachedFeed",
            // overwriting it; retrieveCachedFeed reads the same file back.
            if (feedItems != null) {
                Gson gson = new Gson();
                String stringToSave = gson.toJson(feedItems);
                FileOutputStream outputStream;

                try {
                    outputStream = getContext().openFileOutput("cachedFeed", Context.MODE_PRIVATE);
                    outputStream.write(stringToSave.getBytes());
                    System.out.println("success");
                    outputStream.close();
                } catch (Exception e) {

                }
            }

    }
    //endregion

    //region fill feed object from cached memory
    public String retrieveCachedFeed() {
        // Returned when anything in the block throws; on success the raw file text is returned
        // instead.
        String status = "0";
        try {

            MyApplication app = (MyApplication) getActivity().getApplication();
            // A disconnected hub is started by calling doInBackground directly, so that work runs
            // on the calling thread before this method goes on.
            if(app.hubConnection.getState().toString().equals("Disconnected")) {

                StartHub startHub = new StartHub(getContext(), app,
                        new ProgressDialog(getContext()), false);
                startHub.doInBackground();

               }

            File yourFile = new File("/data/user/0/com.dravimex.moocha/files/cachedFeed");
            // With no cache file, a "Connecting" dialog is shown and getFeed is queued for when
            // the hub connects; openFileInput below then throws FileNotFoundException, the outer
            // catch logs it, and "0" is returned.
            if (!yourFile.exists()) {
                ProgressDialog.show(getContext(), "", "Connecting", false);
                app.hubConnection.connected(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("**","Kntd");
                        getFeed();
                        Log.d("**", "Getting feed");

                    }
                });
            }


            FileInputStream inputStream = getContext().openFileInput("cachedFeed");
            // cacheFeed wrote the text as UTF-8.
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder builder = new StringBuilder();
            int ch;
            // Reads one char at a time; read returns -1 at the end of the stream.
            while ((ch = reader.read()) != -1) {
                builder.append((char) ch);


                System.out.println((char) ch);

            }
            inputStream.close();
            Log.d("**status", "hello " + builder.toString());


            if (!builder.toString().equals("")) {

                try {
                    Log.d("**", "Loading from cache");
                    feedItems.clear();
                    JSONArray jArray = new JSONArray(builder.toString());

                    FeedObject tempObj = null;
                    // Walking the array backwards and inserting each item at index 0 keeps file
                    // order. Example: [A,B,C] gives [C], then [B,C], then [A,B,C]; TOL is
                    // overwritten on each pass and ends as A's TOL.
                    for (int i = jArray.length()-1; i >=0; i--) {

                        tempObj = new FeedObject();
                        tempObj.Description = jArray.getJSONObject(i).getString("Description");
                        tempObj.Location = jArray.getJSONObject(i).getString("Location");
                        tempObj.Moos = jArray.getJSONObject(i).getInt("Moos");
                        tempObj.PostId = jArray.getJSONObject(i).getInt("PostId");
                        tempObj.TimeStamp = jArray.getJSONObject(i).getString("TimeStamp");
                        tempObj.isLiked = jArray.getJSONObject(i).getBoolean("isLiked");
                        tempObj.TOL = jArray.getJSONObject(i).getString("TOL");
                        tempObj.Url = jArray.getJSONObject(i).getString("Url");
                        TOL = tempObj.TOL;
                        feedItems.add(0, tempObj);
                    }

                    // The list view may only be touched on the UI thread, and this method may run
                    // elsewhere, so the refresh is posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            listView.invalidateViews();
                        }
                    });

                    // An empty array keeps the raw text as response; otherwise the parsed list is
                    // serialized again, in the same Gson form onSaveInstanceState uses for the
                    // items.
                    if (feedItems.size() <= 0) {
                        response = builder.toString();
                    } else {
                        Gson gson = new Gson();
                        response = gson.toJson(feedItems);
                    }
                } catch (JSONException e) {
                    // A malformed cache leaves a partial list; the feed is loaded afresh instead.
                    getFeed();
                }
            } else {
                Log.d("**", "no cache");
                // An empty cache file triggers a full load.
                getFeed();
            }
            return builder.toString();
        } catch (Exception e) {
            Log.d("**error ", e.getMessage());
        }
        return status;
    }
    //endregion

    private void getFeed() {

        try {
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID).toString();

                // False only between a restore and the end of onViewStateRestored; then nothing is
                // fetched, and the items taken from the bundle stay shown.
                if(loadFromNetwork) {
                    Log.d("**", "LOADING FROM NETWORK");
                    if (overrideLocation) {

                        // The list is emptied before the request, so a switched filter never mixes
                        // items from two locations; the list view is told, as it may lay out before
                        // the page comes.
                        feedItems.clear();
                        adapter.notifyDataSetChanged();
                        // Same fixed coordinates as the paging and refresh calls, with true as the
                        // flag.
                        LoadFeed lf = new LoadFeed("6.9217131", "79.7862608", true, androidId,
                                feedItems, TOL, listView,adapter, getActivity(), progressFeed, networkAlert("Unable to connect to the internet"));
                        lf.execute();

                    } else {

                        feedItems.clear();
                        adapter.notifyDataSetChanged();
                        // Device coordinates from onLocationChanged; they are null if no location
                        // has been reported yet.
                        LoadFeed lf = new LoadFeed(latitude, longtitude, false, androidId, feedItems,
                                TOL, listView,adapter, getActivity(), progressFeed, networkAlert("Unable to connect to the internet"));
                        lf.execute();
                    }
                }else{

                    Log.d("**","LOADED FROM INSTANCE");
                }

        } catch (Exception ex) {
            Log.d("**error", ex.getMessage());
        }
    }

    //region network error alert
    public AlertDialog networkAlert(String message){
        // Each call builds a new, unshown dialog that is handed to a loader. Retry runs getFeed,
        // which empties the list and loads it again; Cancel finishes the activity; because the
        // dialog is cancelable, back just closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setCancelable(true).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getFeed();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().finish();
            }
        });
        AlertDialog alert = builder.create();

        return alert;
    }
    //endregion

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("**","Saved instawnce state");
        try {
            // Each value is stored only when present, so the feed can be rebuilt after recreation
            // without the network.
            if (response != null) {
                outState.putString("RESPONSE", response);
            }
            if (TOL != null) {
                outState.putString("TOL", TOL);
            }
            if(feedItems!=null){
                // Same Gson form that onViewStateRestored reads back with a TypeToken for
                // ArrayList<FeedObject>.
                outState.putString("FEED_ITEMS", new Gson().toJson(feedItems));
                }

            outState.putBoolean("LOAD_FROM_NETWORK",false);
        }catch (Exception ex){

        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d("**","Saved instawnce state restored");
        if(savedInstanceState!=null){

            // A missing key also gives false, so any non-null bundle turns off network loading
            // until the end of this method.
            loadFromNetwork=savedInstanceState.getBoolean("LOAD_FROM_NETWORK");

            String savedFeedObjs = savedInstanceState.getString("FEED_ITEMS");
            if (savedFeedObjs != null) {
                ArrayList<FeedObject> items;


                items = new Gson().fromJson(savedFeedObjs, new TypeToken<ArrayList<FeedObject>>() {
                }.getType());
                // Appended, not replaced; a recreated fragment starts with an empty list, so the
                // saved items become the whole feed.
                feedItems.addAll(items);
                adapter.notifyDataSetChanged();
            }
            TOL = savedInstanceState.getString("TOL");
            Log.d("**tol", TOL);
        }

        // No items: a full load through getFeed, which is skipped if loadFromNetwork was cleared
        // above. Items present: getLatest refreshes on top of them, and it does not check
        // loadFromNetwork.
        if(feedItems.size()==0) {
            getFeed();
        }else{
            getLatest();
        }
        loadFromNetwork = true;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getLocation asked for updates when the view was made.
        locationManager.removeUpdates(this);
    }

    private void getLatest() {
        try {
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID).toString();

                // Fixed coordinates use LoadFeedLatest, while the nearby branch runs a plain
                // LoadFeed; unlike getFeed, neither branch clears the list first.
                if (overrideLocation) {

                    LoadFeedLatest lf = new LoadFeedLatest("6.9217131", "79.7862608", true, androidId,
                            feedItems, TOL, listView,adapter, getActivity(), progressFeed, networkAlert("Unable to connect to the internet"));
                    lf.execute();

                } else {

                    LoadFeed lf = new LoadFeed(latitude, longtitude, false, androidId,
                            feedItems, TOL, listView,adapter, getActivity(), progressFeed, networkAlert("Unable to connect to the internet"));
                    lf.execute();
                }

                // Stops the pull-to-refresh spinner after four seconds; this also runs when
                // getLatest is started from onViewStateRestored.
                refreshFeed();


        } catch (Exception ex) {
        }
    }

    //region get location
    private void getLocation(TextView textView) {
        try {

            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();

            // On API 23+ a missing coarse permission only warns and disables the nearby filter;
            // execution goes on, and a SecurityException thrown by the location calls below lands
            // in the outer catch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(),"Make sure you have allowed location access for this application",Toast.LENGTH_SHORT).show();
                textView.setEnabled(false);
                }
            }
            // true limits the choice to enabled providers; null or empty means none is available,
            // and the nearby filter is disabled.
            provider = locationManager.getBestProvider(criteria, true);
            if(provider!=null && !provider.equals("")){
            Location location = locationManager.getLastKnownLocation(provider);
            // Updates are requested with a 20000 ms minimum interval and a 1 metre minimum
            // distance, each delivered through onLocationChanged.
            locationManager.requestLocationUpdates(provider, 20000, 1, this);
                if (location != null) {
                    // The last known fix fills the coordinates at once, before the first update
                    // arrives.
                    onLocationChanged(location);
                } else {
                    Toast.makeText(getContext(), "Location can't be retrieved", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getContext(),"Make sure you have allowed location access for this application",Toast.LENGTH_SHORT).show();
                textView.setEnabled(false);
            }



        }catch (Exception ex){


        }
    }
    //endregion

    @Override
    public void onLocationChanged(Location location) {
        // Kept as strings because the loader constructors take the coordinates as strings.
        latitude = String.valueOf(location.getLatitude());
        longtitude = String.valueOf(location.getLongitude());

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private void markScrollViewEnd(boolean state) {
        isAtEnd = state;
    }

    @Override
    public void chageIsAtEnd(Boolean value) {
        isAtEnd =value;
    }
}
