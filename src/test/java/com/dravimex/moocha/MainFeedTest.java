package com.dravimex.moocha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainFeedTest extends AppUnderTest {
    private MainFeed activity;

    private Tab1 openFeed(int posts) throws Exception {
        for (int i = 1; i <= posts; i++) {
            storePost("ABC-" + (1000 + i), "post " + i, i % 2 == 0 ? DEVICE : "someone-else");
        }
        activity = Robolectric.setupActivity(MainFeed.class);
        Tab1 feed = (Tab1) activity.getFragmentManager().findFragmentById(R.id.tabContainer);
        waitUntil(() -> feed.feedItems.size() == Math.min(posts, 10));
        return feed;
    }

    private static void pullDown(Tab1 feed) {
        touch(feed.pulToRefresh, MotionEvent.ACTION_DOWN, 10);
        touch(feed.pulToRefresh, MotionEvent.ACTION_MOVE, 300);
        touch(feed.pulToRefresh, MotionEvent.ACTION_UP, 300);
    }

    /** Pulls down without network, so the refresh offers Retry, then gives the network back. */
    private static AlertDialog failedRefresh(Tab1 feed) {
        ConnectivityManager connectivity = (ConnectivityManager) feed.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pullDown(feed);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static JSONArray feedOf(String deviceId) throws Exception {
        return new JSONArray(HttpRequest.get(Server.url + "getFeed/", true, "payload", 10, "deviceId", deviceId).body());
    }

    @Test
    public void feedShowsNewestPageThenRefreshAddsNewerOnTopAndScrollingAppendsOlder() throws Exception {
        Tab1 feed = openFeed(12);
        assertEquals("post 12", feed.feedItems.get(0).Description);
        assertEquals("post 3", feed.feedItems.get(9).Description);

        storePost("XYZ-9999", "newer post", "someone-else");
        pullDown(feed);
        waitUntil(() -> feed.feedItems.size() == 11);
        assertEquals("newer post", feed.feedItems.get(0).Description);

        feed.listView.setSelection(10);
        waitUntil(() -> feed.feedItems.size() == 13);
        assertEquals("post 1", feed.feedItems.get(12).Description);
        assertFalse(feed.isAtEnd);
    }

    @Test
    public void withoutLocationPermissionNearbyIsDisabledWithItsToast() throws Exception {
        openFeed(1);
        assertFalse(activity.findViewById(R.id.filterNearby).isEnabled());
        assertTrue(ShadowToast.showedToast("Make sure you have allowed location access for this application"));
    }

    @Test
    public void recreatedFeedKeepsItsPostsAndOnlyAsksForNewerOnes() throws Exception {
        openFeed(2);
        ActivityController<MainFeed> controller = Robolectric.buildActivity(MainFeed.class).setup();
        Tab1 before = (Tab1) controller.get().getFragmentManager().findFragmentById(R.id.tabContainer);
        waitUntil(() -> before.feedItems.size() == 2);
        storePost("XYZ-9999", "newer post", "someone-else");
        controller.recreate();
        Tab1 after = (Tab1) controller.get().getFragmentManager().findFragmentById(R.id.tabContainer);
        assertTrue(after != before);
        waitUntil(() -> after.feedItems.size() == 3);
        assertEquals("newer post", after.feedItems.get(0).Description);
        assertEquals("post 1", after.feedItems.get(2).Description);

        // a full reload (Retry after a failed refresh) still reaches the server once restored
        HttpRequest.get(Server.url + "moo/", true, "deviceId", DEVICE, "postId", after.feedItems.get(0).PostId).body();
        failedRefresh(after).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> after.feedItems.size() == 3 && after.feedItems.get(0).isLiked);
    }

    @Test
    public void withoutNetworkTheFeedOffersRetryAndCancelClosesIt() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        storePost("ABC-1001", "post 1", DEVICE);
        activity = Robolectric.setupActivity(MainFeed.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to connect to the internet", shadowOf(alert).getMessage().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tab1 feed = (Tab1) activity.getFragmentManager().findFragmentById(R.id.tabContainer);
        waitUntil(() -> feed.feedItems.size() == 1);

        AlertDialog retry = failedRefresh(feed);
        assertTrue(retry != alert);
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mooAndUnmooChangeTheCountAndTheStandInCountsThem() throws Exception {
        Tab1 feed = openFeed(1);
        View card = row(feed.listView, 0);
        ImageView moo = card.findViewById(R.id.btnMoo);
        touch(moo, MotionEvent.ACTION_UP, 0);
        assertEquals("1", ((TextView) card.findViewById(R.id.mooCount)).getText().toString());
        waitUntil(() -> feed.feedItems.get(0).isLiked);
        assertEquals(1, feedOf("someone-else").getJSONObject(0).getInt("Moos"));

        touch(moo, MotionEvent.ACTION_UP, 0);
        assertEquals("0", ((TextView) card.findViewById(R.id.mooCount)).getText().toString());
        waitUntil(() -> !feed.feedItems.get(0).isLiked);
        assertEquals(0, feedOf("someone-else").getJSONObject(0).getInt("Moos"));
    }

    @Test
    public void failedMooRevertsTheIcon() throws Exception {
        Tab1 feed = openFeed(1);
        ImageView moo = row(feed.listView, 0).findViewById(R.id.btnMoo);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        touch(moo, MotionEvent.ACTION_UP, 0);
        assertEquals(R.drawable.moo_action_activated, (int) (Integer) moo.getTag());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.moo_action, (int) (Integer) moo.getTag());
        assertFalse(feed.feedItems.get(0).isLiked);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.stop();
        touch(moo, MotionEvent.ACTION_UP, 0);
        assertEquals(R.drawable.moo_action_activated, (int) (Integer) moo.getTag());
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (int) (Integer) moo.getTag() == R.drawable.moo_action;
        });
    }

    @Test
    public void shareOpensAChooserWithThePostId() throws Exception {
        Tab1 feed = openFeed(1);
        touch(row(feed.listView, 0).findViewById(R.id.btnShare), MotionEvent.ACTION_UP, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?moo=" + feed.feedItems.get(0).PostId));
    }

    @Test
    public void tappingThePictureShowsItLargeUntilBack() throws Exception {
        Tab1 feed = openFeed(1);
        touch(row(feed.listView, 0).findViewById(R.id.imageCard), MotionEvent.ACTION_UP, 0);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof Large_ImagePopup && popup.isShowing());
        // the screen beneath redraws, and the popup's image loads on that pass
        activity.getWindow().getDecorView().requestLayout();
        ImageView large = popup.findViewById(R.id.imageLayout);
        for (int i = 0; i < 100 && large.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(large.getDrawable() != null);
        assertEquals(View.GONE, popup.findViewById(R.id.imagePopupProgressBar).getVisibility());

        touch(popup.findViewById(R.id.btnBack), MotionEvent.ACTION_UP, 0);
        assertFalse(popup.isShowing());

        // the back key closes it too, and gives the status bar back its colour
        touch(row(feed.listView, 0).findViewById(R.id.imageCard), MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getColor(R.color.tab1_top), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void myMoosShowsOnlyThisDevicesPosts() throws Exception {
        openFeed(4);
        activity.findViewById(R.id.tabMyMoos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Tab3 mine = (Tab3) activity.getFragmentManager().findFragmentById(R.id.tabContainer);
        waitUntil(() -> mine.feedItems.size() == 2);
        assertEquals("post 4", mine.feedItems.get(0).Description);
        assertEquals("post 2", mine.feedItems.get(1).Description);
    }

    @Test
    public void whenTheServerIsDownRetryEmptiesTheFeedAndTheSpinnerHides() throws Exception {
        Tab1 feed = openFeed(2);
        server.stop();
        failedRefresh(feed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, feed.listView.getCount());
        waitUntil(() -> feed.progressFeed.getVisibility() == View.INVISIBLE);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        pullDown(feed);
        assertEquals(View.VISIBLE, feed.progressFeed.getVisibility());
        waitUntil(() -> feed.progressFeed.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theFeedStopsItsLocationUpdatesWhenClosed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<MainFeed> controller = Robolectric.buildActivity(MainFeed.class).setup();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }
}
