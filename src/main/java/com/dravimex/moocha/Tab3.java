/*
 * Shows a list of FeedObject items fetched by a MyFeed task into a list shared with the adapter.
 * Items are saved to the bundle as Gson JSON, but onViewStateRestored always ends with a fresh
 * fetch: on a restore it first shows the saved items, then clears them and calls getFeed.
 */
package com.dravimex.moocha;

import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * My Feed
 */
public class Tab3 extends Fragment {
    //region variable declaration

    //ProgressBar
    ProgressBar progressMyFeed;

    //listview
    ListViewAdapter adapter;
    ListView listView;
    /**
     * Shared with the adapter and the MyFeed task; it is only cleared or added to, never
     * reassigned.
     */
    ArrayList<FeedObject> feedItems=new ArrayList<FeedObject>();
    //endregion

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.tab_3, container, false);

        //region get list view items
        progressMyFeed=(ProgressBar) mainView.findViewById(R.id.progressMyFeed);

        listView = (ListView) mainView.findViewById(R.id.mymooList);
        adapter = new ListViewAdapter(getContext(), feedItems,getActivity());
        listView.setAdapter(adapter);
        //endregion

        return mainView;
    }

    private void getFeed() {

        // The device's ANDROID_ID goes to MyFeed together with the list, adapter, list view and
        // progress bar that the task is given to work on.
        String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID).toString();

        MyFeed myFeed = new MyFeed(feedItems,progressMyFeed,listView,adapter,androidId,getActivity());
        myFeed.execute();




    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {

            if(feedItems!=null){
                outState.putString("FEED_ITEMS", new Gson().toJson(feedItems));
            }
        }catch (Exception ex){

        }
    }
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState!=null) {


            String savedFeedObjs = savedInstanceState.getString("FEED_ITEMS");
            if (savedFeedObjs != null) {
                ArrayList<FeedObject> items;


                items = new Gson().fromJson(savedFeedObjs, new TypeToken<ArrayList<FeedObject>>() {
                }.getType());
                feedItems.addAll(items);
                adapter.notifyDataSetChanged();
            }
        }
        // Both branches reach getFeed; with restored items the list is emptied first, so the fetch
        // does not add to the saved items.
        if(feedItems.size()==0) {
            getFeed();
        }else{
            feedItems.clear();
            getFeed();
        }

    }
}
