package com.dravimex.moocha;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Home screen: the tabs share one container and are switched by the tab buttons.
 */
public class MainFeed extends AppCompatActivity {
    Fragment[] tabs = {new Tab1(), new Tab3()};
    int[] tabButtons = {R.id.tabFeed, R.id.tabMyMoos};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_feed);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_color));
        setSupportActionBar(toolbar);
        for (int i = 0; i < tabs.length; i++) {
            final Fragment tab = tabs[i];
            findViewById(tabButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().beginTransaction().replace(R.id.tabContainer, tab).commit();
                }
            });
        }
        // After a recreation the fragment manager restores the tab that was showing.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.tabContainer, tabs[0]).commit();
        }
    }
}
