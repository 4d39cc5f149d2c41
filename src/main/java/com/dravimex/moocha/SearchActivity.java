/*
 * Screen that lists the posts matching a number passed in the "VID" extra. onCreate styles the
 * toolbar, sets the number as the title, binds a ListViewAdapter to the feedItems list and starts
 * a SearchTask that fills that same list. A scroll listener tells the adapter when scrolling stops
 * so it can redraw, and sets isAtEnd once the last item is visible.
 */
package com.dravimex.moocha;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity{
    ArrayList<FeedObject> feedItems = new ArrayList<FeedObject>();
    ListView listView;
    ListViewAdapter adapter;
    boolean isAtEnd;
    String TOL;
    ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_color));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tab2_primary)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.tab2_top));
        }

        // The extras must exist and hold "VID", or this line or the next throws and the screen
        // does not open.
        String vid = getIntent().getExtras().getString("VID");
        getSupportActionBar().setTitle(vid.toUpperCase());


        listView = (ListView) findViewById(R.id.searchListView);
        adapter = new ListViewAdapter(this, feedItems, this);
        listView.setAdapter(adapter);
        getFeed(vid);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    // The adapter reads isScrolling; when the list settles, notifyDataSetChanged
                    // redraws the rows.
                    adapter.isScrolling = true;
                } else {
                    adapter.isScrolling = false;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list has a last visible position of -1, and size - 1 is also -1, so the
                // size check below keeps that match from marking the end.
                if (listView.getLastVisiblePosition() == feedItems.size() - 1) {
                    if (!isAtEnd) {
                        if (feedItems.size() > 0) {
                            // Only true is ever passed here, so once set, isAtEnd stays true for
                            // this screen.
                            markScrollViewEnd(true);
                        }

                    }
                }
            }
        });
    }

    private void markScrollViewEnd(boolean state) {
        isAtEnd = state;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button closes this screen.
                super.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void getFeed(String number) {
        try {
            String id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID).toString();
            // Dashes are stripped from the number, so "AB-12" is sent as "AB12", together with the
            // Android ID as deviceId.
            SearchTask task = new SearchTask(Server.url + "search/?number=" + number.replace("-", "") + "&deviceId=" + id, feedItems, adapter, this, listView);
            task.execute();
        } catch (Exception e) {

        }

    }
}
