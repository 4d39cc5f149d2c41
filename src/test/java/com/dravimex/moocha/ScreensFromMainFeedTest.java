package com.dravimex.moocha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensFromMainFeedTest extends AppUnderTest {
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private MainFeed mainFeedWithPosts(int posts) throws Exception {
        for (int i = 1; i <= posts; i++) {
            storePost(i == 3 ? "XYZ-5555" : "ABC-1234", "post " + i, DEVICE);
        }
        MainFeed feed = Robolectric.setupActivity(MainFeed.class);
        ListView list = feed.findViewById(R.id.feedListView);
        waitUntil(() -> list.getCount() == posts);
        shadowOf(Looper.getMainLooper()).idle();
        return feed;
    }

    @Test
    public void commentsAreListedAndAPostedCommentGoesOnTopAndIsStored() throws Exception {
        MainFeed feed = mainFeedWithPosts(1);
        HttpRequest.get(Server.url + "createcomments/", true, "comment", "first!", "deviceId", "someone-else", "postId", 1).body();
        touch(((ListView) feed.findViewById(R.id.feedListView)).getChildAt(0).findViewById(R.id.btnComment), MotionEvent.ACTION_UP, 0);
        CommentActivity comments = open(CommentActivity.class);
        waitUntil(() -> comments.feedItems.size() == 1);

        type(comments, R.id.txtComment, "seen it too");
        touch(comments.findViewById(R.id.addComment), MotionEvent.ACTION_UP, 0);
        waitUntil(() -> comments.feedItems.size() == 2);
        assertEquals("seen it too", comments.feedItems.get(0).comment);
        JSONArray stored = new JSONArray(HttpRequest.get(Server.url + "comments/", true, "postId", 1, "payload", 500, "deviceId", DEVICE).body());
        assertEquals("seen it too", stored.getJSONObject(0).getString("Comment"));
        assertEquals("", ((EditText) comments.findViewById(R.id.txtComment)).getText().toString());

        shadowOf(comments).clickMenuItem(android.R.id.home);
        assertTrue(comments.isFinishing());
    }

    @Test
    public void withoutNetworkACommentsRetryPostsTheSameText() throws Exception {
        storePost("ABC-1234", "post 1", DEVICE);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("POST_ID", 1)).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(comments, R.id.txtComment, "offline comment");
        touch(comments.findViewById(R.id.addComment), MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not connect to the internet.", shadowOf(alert).getMessage().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> comments.feedItems.size() == 1);
        assertEquals("offline comment", comments.feedItems.get(0).comment);

        server.stop();
        type(comments, R.id.txtComment, "server down");
        touch(comments.findViewById(R.id.addComment), MotionEvent.ACTION_UP, 0);
        waitUntil(() -> ShadowToast.showedToast("Could not post your comment :("));
    }

    @Test
    public void searchListsTheNumbersPostsOrShowsNoMatch() throws Exception {
        MainFeed feed = mainFeedWithPosts(3);
        feed.findViewById(R.id.tabSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(feed, R.id.searchNumber, "ABC-1234");
        feed.findViewById(R.id.btnSearch).performClick();
        SearchActivity search = open(SearchActivity.class);
        waitUntil(() -> search.feedItems.size() == 2);
        assertEquals("post 2", search.feedItems.get(0).Description);
        assertEquals(View.GONE, search.findViewById(R.id.noMatch).getVisibility());

        type(feed, R.id.searchNumber, "QQ-0000");
        feed.findViewById(R.id.btnSearch).performClick();
        SearchActivity none = open(SearchActivity.class);
        waitUntil(() -> none.findViewById(R.id.noMatch).getVisibility() == View.VISIBLE);
        assertEquals(0, none.feedItems.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewPostWithAPictureReachesTheFeedWithItsImageServed() throws Exception {
        MainFeed feed = Robolectric.setupActivity(MainFeed.class);
        shadowOf(feed).clickMenuItem(MainFeed.MENU_NEW_POST);
        NewPostActivity compose = open(NewPostActivity.class);
        compose.findViewById(R.id.btnPickImage).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = File.createTempFile("moo", ".png");
        Files.copy(getClass().getResourceAsStream("/moo.png"), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        type(compose, R.id.postNumber, "ABC-1234");
        type(compose, R.id.postDescription, "ran the red light");
        type(compose, R.id.postLocation, "Kandy");
        compose.findViewById(R.id.btnPost).performClick();

        started(MainFeed.class);
        assertEquals("Posted :D", ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isFinishing());
        JSONObject post = new JSONArray(HttpRequest.get(Server.url + "getFeed/", true, "payload", 10, "deviceId", DEVICE).body()).getJSONObject(0);
        assertEquals("ran the red light", post.getString("Description"));
        assertEquals("Kandy", post.getString("Location"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), HttpRequest.get(post.getString("Url")).bytes());
    }

    @Test
    public void withoutNetworkANewPostShowsTheAlertAndLeavesNoProgressDialog() {
        NewPostActivity compose = Robolectric.setupActivity(NewPostActivity.class);
        shadowOf((ConnectivityManager) compose.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        compose.findViewById(R.id.btnPost).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not connect to the internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void aboutUsLoadsItsPageAndHandsOtherLinksOn() {
        MainFeed feed = Robolectric.setupActivity(MainFeed.class);
        shadowOf(feed).clickMenuItem(MainFeed.MENU_ABOUT_US);
        AboutUsActivity about = open(AboutUsActivity.class);
        WebView web = about.findViewById(R.id.myWebView);
        assertEquals("http://appsite.example/about.html", shadowOf(web).getLastLoadedUrl());

        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/team.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://elsewhere.example/", view.getDataString());

        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
