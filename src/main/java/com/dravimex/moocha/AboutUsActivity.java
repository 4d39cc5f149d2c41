/*
 * Shows a fixed about page in a WebView under a toolbar that has an Up button. Links followed from
 * the page, except URLs containing "android_asset", are handed to whichever app handles
 * ACTION_VIEW instead of loading inside the view. Up closes the activity.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutUsActivity extends AppCompatActivity {

    Activity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_color));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("About us");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView mWebView = (WebView) findViewById(R.id.myWebView);
        mWebView.loadUrl("http://appsite.example/about.html");

        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load asset URLs itself. Returning true after
                // starting the intent tells it the URL is handled, so the page stays where it was.
                if (url.contains("android_asset")) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(intent);

                    return true;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up finishes the activity instead of opening a parent, so the user goes back to
                // whatever screen started this one.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
