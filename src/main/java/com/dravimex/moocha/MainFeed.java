package com.dravimex.moocha;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Home screen: the tabs share one container and are switched by the tab buttons.
 */
public class MainFeed extends AppCompatActivity {
    static final int MENU_NEW_POST = 1, MENU_ABOUT_US = 2;
    Fragment[] tabs = {new Tab1(), new Tab2(), new Tab3()};
    int[] tabButtons = {R.id.tabFeed, R.id.tabSearch, R.id.tabMyMoos};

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_NEW_POST, Menu.NONE, "New post");
        menu.add(Menu.NONE, MENU_ABOUT_US, Menu.NONE, "About us");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEW_POST:
                startActivity(new Intent(this, NewPostActivity.class));
                return true;
            case MENU_ABOUT_US:
                startActivity(new Intent(this, AboutUsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
