/*
 * Comment screen for the post whose id comes in the "POST_ID" intent extra. LoadComments fetches
 * existing comments into feedItems, and the CommentListAdapter shows that list. NewComment posts
 * new comments and calls back CommentPosted, which parses the returned JSON and puts the comment
 * at the top. Each post attempt carries its own network alert, whose Retry sends the same text to
 * the same post again.
 */
package com.dravimex.moocha;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity implements NewCommentListener {
    String TOL;
    ProgressDialog progressDialog;
    EditText txtComment;
    EditText txtPostid;
    ListView listView;

    CommentListAdapter adapter;

    /**
     * The single list held by both the adapter and LoadComments, so rows added by either show
     * after notifyDataSetChanged.
     */
    ArrayList<CommentObject> feedItems = new ArrayList<CommentObject>();
    int postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_color));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Comment");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().
                getColor(R.color.tab1_primary)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.tab1_top));
        }

        txtComment = (EditText) findViewById(R.id.txtComment);

        listView = (ListView) findViewById(R.id.commentListView);

        // The adapter must exist before LoadComments, because the task receives it in its
        // constructor.
        adapter = new CommentListAdapter(this, feedItems, this);
        // The starting intent must carry extras. If extras exist but have no POST_ID key, getInt
        // returns 0.
        postId = getIntent().getExtras().getInt("POST_ID");
        LoadComments(postId);

        listView.setAdapter(adapter);

        Button btnComment = (Button) findViewById(R.id.addComment);
        // Returning true consumes every touch event. A comment is sent only on finger-up, and
        // empty text sends nothing.
        btnComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    if (!txtComment.getText().toString().equals("")) {
                        CreateComment(txtComment.getText().toString(), postId);
                    }
                }
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void CommentPosted(boolean status, JSONObject comment) {
        // The returned JSON must contain Comment, Id, Timestamp and Picture. If a key is missing,
        // a JSONException is thrown and the same toast appears as for a failed post.
        // descriptiveTime is set locally, not read from the server.
        if (status) {
            try {
                CommentObject tempObj = new CommentObject();
                tempObj.comment = comment.getString("Comment");
                tempObj.commentId = comment.getInt("Id");
                tempObj.timestamp = comment.getString("Timestamp");
                tempObj.descriptiveTime = "few seconds ago";
                tempObj.picture = comment.getString("Picture");
                // Inserting at index 0 puts the newest comment first.
                feedItems.add(0,tempObj);
                // The list refresh is posted to the UI thread, where the adapter is read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        // Scrolls to the newly added first row.
                        listView.smoothScrollToPosition(0);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Could not post your comment :(", Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(this, "Could not post your comment :(", Toast.LENGTH_LONG).show();
        }

    }

    private void CreateComment(final String comment, final int postId) {
        String id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID).toString();

        // The alert captures this exact text and post id, so Retry resends it even though the
        // field is cleared below.
        final NewComment newComment = new NewComment(comment, postId, id,this,
                this, networkAlert("Could not connect to the internet.", comment, postId));
        newComment.execute();

        // The field is cleared right after the task starts, without waiting for its result.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide the keyboard and clear the input
                imm.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);
                txtComment.setText("");
            }
        });

    }

    private void LoadComments(int postID) {
        String id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID).toString();
        // The task shows its own "Loading.." dialog and appends to feedItems; it does not replace
        // them.
        LoadComments loadComments = new LoadComments(feedItems, adapter, this,postID, id);
        loadComments.execute();

    }


    /**
     * Returns the alert without showing it; NewComment decides when to show it. Retry calls
     * CreateComment, which builds a new alert for the next attempt.
     */
    public AlertDialog networkAlert(String msg, final String comment, final int postId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        CreateComment(comment, postId);

                    }
                });
        AlertDialog alert = builder.create();
        return alert;
    }

}
