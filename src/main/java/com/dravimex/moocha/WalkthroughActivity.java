package com.dravimex.moocha;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * First-run walkthrough: the pages of WalkthroughSwipeAdapter, swiped or stepped with Next; Next on
 * the last page returns to the licence screen beneath.
 */
public class WalkthroughActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        final ViewPager pager = (ViewPager) findViewById(R.id.walkthroughPager);
        pager.setAdapter(new WalkthroughSwipeAdapter(this, getWindow()));
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    finish();
                }
            }
        });
    }
}
