/*
 * Comment list for a post that uses the application's hub proxy instead of HTTP tasks. When the
 * view is created, it reads POST_ID from the host activity's intent and invokes the hub's
 * "comments" method. Posting invokes "createcomments" with the text, device id and post id, then
 * clears the input. This class never adds to feedItems; onStop removes two hub subscriptions and
 * empties the list.
 */
package com.dravimex.moocha;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public  class CommentFragment extends Fragment {
    String TOL;
    ProgressDialog progressDialog;
    View mainview;
    EditText txtComment;
    ListView listView;
    CommentListAdapter adapter;

    ArrayList<CommentObject> feedItems = new ArrayList<CommentObject>();
    int postId;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainview = inflater.inflate(R.layout.comment_view_layout, container, false);
        // Reads from the host activity's intent, so the host must have been started with extras.
        postId = getActivity().getIntent().getExtras().getInt("POST_ID");
        // Can run before the adapter exists because it only invokes the hub and does not touch the
        // list.
        LoadComments(postId);

        txtComment = (EditText) mainview.findViewById(R.id.txtComment);

        listView = (ListView) mainview.findViewById(R.id.commentListView);

        adapter = new CommentListAdapter(getActivity(), feedItems, getActivity());
        Log.d("**", "Loading is called");

        listView.setAdapter(adapter);

        // The button is found in the activity's layout, not in mainview, so the host layout must
        // contain R.id.addComment.
        Button btnComment = (Button) getActivity().findViewById(R.id.addComment);
        btnComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    if (!txtComment.getText().toString().equals("")) {
                        CreateComment(txtComment.getText().toString(), postId);
                    }
                }
                // Every touch is consumed. A comment is sent only on finger-up and only when text
                // is present.
                return true;
            }
        });


        return mainview;
    }

    @Override
    public void onStop() {
        super.onStop();
        MyApplication app = (MyApplication) getActivity().getApplication();
        app.myHubProxy.removeSubscription("addComments");
        app.myHubProxy.removeSubscription("commentsFeedback   ");
        // Both lists are cleared; they may be the same instance. The list view is told.
        feedItems.clear();
        adapter.feedItems.clear();
        adapter.notifyDataSetChanged();
    }

    private void CreateComment(final String comment, final int postID) {
        String id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID).toString();

        final MyApplication app = (MyApplication) getActivity().getApplication();
        // The call's result is not awaited, and no retry alert is built. The input is cleared
        // right away.
        app.myHubProxy.invoke("createcomments", comment, id, postID);

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide the keyboard and clear the input
                imm.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);
                txtComment.setText("");
            }
        });

    }

    private void LoadComments(int postID) {
        String id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID).toString();
        final MyApplication app = (MyApplication) getActivity().getApplication();

        // Invokes the hub's "comments" method with the post id, 20 and the device id, in that
        // order. Nothing is returned to this method.
        app.myHubProxy.invoke("comments", postID, 20, id);
    }
}
