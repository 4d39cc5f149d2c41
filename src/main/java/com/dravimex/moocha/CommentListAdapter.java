/*
 * Renders each CommentObject as a comment_card row showing its text, its descriptive time, and an
 * avatar that Glide loads from the picture URL. The adapter keeps its own reference to the
 * caller's list, and getCount reads from it. Changes the caller makes to that list appear after
 * notifyDataSetChanged.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class CommentListAdapter extends ArrayAdapter<CommentObject> {
    Context context;
    ArrayList<CommentObject> feedItems;
    Activity activity;
    public CommentListAdapter(Context context, ArrayList<CommentObject> values, Activity activity) {
        super(context, 0, values);
        this.context = context;
        feedItems = values;
        this.activity = activity;

    }

    @Override
    public int getCount(){
        return feedItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call; convertView is never reused.
        View newRow = inflater.inflate(R.layout.comment_card, parent, false);
        ImageView commentAvatar = (ImageView) newRow.findViewById(R.id.commentAvatar);
        TextView comment = (TextView) newRow.findViewById(R.id.commentViewComment);
        TextView commentTime = (TextView) newRow.findViewById(R.id.commentTime);

        comment.setText(feedItems.get(position).comment);
        commentTime.setText(feedItems.get(position).descriptiveTime);
        // Glide is asked to load only when picture is not the empty string. Otherwise the card
        // keeps whatever image its layout sets.
        if (!feedItems.get(position).picture.equals("") && feedItems.get(position).picture != null) {
            // Glide.with(activity) ties the image load to the activity's lifecycle.
            Glide.with(activity).load(feedItems.get(position).picture)
                    .into(commentAvatar);
        }

        return newRow;
    }
}
