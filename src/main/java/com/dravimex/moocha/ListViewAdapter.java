/*
 * Builds one feed card per FeedObject and handles taps on it. The image opens Large_ImagePopup,
 * and the moo icon toggles a like at once and sends it through a Moo task. The comment button
 * opens CommentActivity with the post id, and share sends a text link through the chooser.
 * feedObjects is the same list the adapter was built on, and each card's text, icon tag and moo
 * count are read and written there by position. On a failed reply, moo and unMoo switch the icon
 * back after one second and redraw from the list.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<FeedObject>{

	Context context;
	ArrayList<FeedObject> feedObjects;
	public boolean isScrolling = false;
	Activity activity;
	
	public ListViewAdapter(Context context, ArrayList<FeedObject> values, Activity activity) {
		
		super(context, 0, values);
		
		feedObjects = values;
		this.context = context;
		this.activity = activity;
		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so listeners and the
        // Glide load are bound fresh for each row.
        final View newRow = inflater.inflate(R.layout.feed_card, parent, false);
		
        final ImageView mooImageView = (ImageView)newRow.findViewById(R.id.imageCard);
        final TextView mooCount = (TextView) newRow.findViewById(R.id.mooCount);
        final TextView mooLocation = (TextView) newRow.findViewById(R.id.mooLocation);
        final TextView mooTime = (TextView) newRow.findViewById(R.id.mooTime);
        final TextView mooDescription = (TextView) newRow.findViewById(R.id.mooDescription);
        final ProgressBar progressbar = (ProgressBar) newRow.findViewById(R.id.progress);
        final ImageView mooIcon = (ImageView) newRow.findViewById(R.id.btnMoo);
        
        // Any exception while filling the fields is dropped; fields after the failing one keep
        // their layout defaults and the row is still returned.
        try
        {
	        mooCount.setText(String.valueOf(feedObjects.get(position).Moos));
	        mooLocation.setText(feedObjects.get(position).Location);
	        mooTime.setText(feedObjects.get(position).TimeStamp);
	        mooDescription.setText(feedObjects.get(position).Description);
	        // The tag starts as the plain drawable and changes together with the image, so it
	        // names the drawable in view; the moo tap handler reads it instead of isLiked.
	        mooIcon.setTag(R.drawable.moo_action);
	        
	        if(feedObjects.get(position).isLiked)
	        {
	        	mooIcon.setImageResource(R.drawable.moo_action_activated);
	        	mooIcon.setTag(R.drawable.moo_action_activated);
	        }
        }
        catch (Exception ex){ }
        
        final ViewTreeObserver observer= mooImageView.getViewTreeObserver();
        
        // The image request waits for the first pre-draw, and the listener removes itself so it
        // runs once per row.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				
	            mooImageView.getViewTreeObserver().removeOnPreDrawListener(this);
	            
	            Glide.with(activity).load(feedObjects.get(position).Url)
	            .listener(new RequestListener<String, GlideDrawable>() {

	                @Override
	                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
	                    // Returning false lets Glide handle the error itself; the spinner is
	                    // hidden only on success, so it stays after a failed load.
	                    return false;
	                }

	                @Override
	                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
	                    progressbar.setVisibility(View.GONE);
	                    // false lets Glide put the drawable into mooImageView.
	                    return false;
	                }
	            }).into(mooImageView);
	            
				return true;
			}
		});
		

        mooImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the whole gesture on this view.
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					// The popup casts context to Activity, so this tap needs the adapter to hold
					// an Activity context.
					Large_ImagePopup imagePopup = new Large_ImagePopup(context, mooImageView, feedObjects.get(position).Url, activity);
					imagePopup.show();
				}
				return true;
			}
		});
        
        
        mooIcon.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					TextView mooCount = (TextView) newRow.findViewById(R.id.mooCount);
					// Example: the count shows 5 and the icon is plain, so the count becomes 6 and
					// moo sets the activated icon; a second tap gives 5 and calls unMoo.
					int oldMooValue = Integer.valueOf(mooCount.getText().toString());
					
					// the icon's tag holds the drawable currently shown, i.e. whether the post is mooed
					if((int)mooIcon.getTag() == R.drawable.moo_action_activated)
					{
						// The count changes at once, before the server answers. On failure, the
						// callbacks restore the icon and this number.
						oldMooValue = oldMooValue - 1;
						unMoo(feedObjects.get(position).PostId, mooIcon, position);
					}	
					else
					{
						oldMooValue = oldMooValue + 1;
						moo(feedObjects.get(position).PostId, mooIcon, position);
					}
					
					mooCount.setText(String.valueOf(oldMooValue));
					// Writing Moos back keeps the list in step with the text, so a later redraw
					// from notifyDataSetChanged shows the same number.
					feedObjects.get(position).Moos = oldMooValue;
				}
				
				return true;
			}
		});
        
        TextView mooComment = (TextView) newRow.findViewById(R.id.btnComment);
        mooComment.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					Intent commentIntent = new Intent(context, CommentActivity.class);
					commentIntent.putExtra("POST_ID", feedObjects.get(position).PostId);
					context.startActivity(commentIntent);
				}
				
				return true;
			}
		});
        
        TextView mooShare = (TextView) newRow.findViewById(R.id.btnShare);
        mooShare.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					Intent commentIntent = new Intent(Intent.ACTION_SEND);
					commentIntent.setType("text/plain");
					commentIntent.putExtra(Intent.EXTRA_SUBJECT, "Moocha");
					// The share text carries the post id as the moo query parameter of the link.
					commentIntent.putExtra(Intent.EXTRA_TEXT, "\nHey I've seen the moo on Moocha. Check it out \n\nhttp://share.feedshare.example/?moo=" + feedObjects.get(position).PostId);
					activity.startActivity(Intent.createChooser(commentIntent, "Share with the world!"));
				}
				
				return true;
			}
		});
        
		return newRow;
	}
	
	@Override
	public int getCount() {
		// Counts the shared list directly; it is the same list handed to super.
		return feedObjects.size();
	}
	
	/**
	 * Marks the post as mooed on screen, then sends "MOO" with the device's ANDROID_ID through a
	 * Moo task. The listener sets isLiked from the reply.
	 */
	public void moo(final int postId, final ImageView mooIcon, final int position)
	{
		try
		{
			MooListener mooListener = new MooListener() {
				
				@Override
				public void mooSuccessful(int feedItemId, String action, Boolean isSuccessful) { 
					
					if(!isSuccessful)
					{
						feedObjects.get(position).isLiked = false;
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								// The Handler is made inside runOnUiThread, so the delayed revert
								// also runs on the UI thread.
								Handler handler = new Handler(); 
								handler.postDelayed(new Runnable() { 
									public void run() { 
										mooIcon.setImageResource(R.drawable.moo_action);
							        	mooIcon.setTag(R.drawable.moo_action);
										// The count the tap raised goes back down with the icon.
										feedObjects.get(position).Moos--;
										// Redrawing rebuilds the row from feedObjects, so the
										// lowered Moos shows in its count text. Example: 5, a tap
										// makes 6, the reply fails, and one second later the count
										// is back to 5.
										notifyDataSetChanged();
									} 
								}, 1000);
							}
						});
						
					}
					else
					{
						feedObjects.get(position).isLiked = true;
					}
				}	
			};
			
			String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID).toString();
			
			mooIcon.setImageResource(R.drawable.moo_action_activated);
    		mooIcon.setTag(R.drawable.moo_action_activated);
			
			Moo mooTask = new Moo(postId, "MOO", mooListener, id, activity);
			mooTask.execute();
			
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Mirrors moo with "UNMOO": the plain icon is set at once, and on failure the activated icon,
	 * isLiked true and the raised count return after one second.
	 */
	public void unMoo(final int postId, final ImageView mooIcon, final int position)
	{
		try
		{
			MooListener mooListener = new MooListener() {
				
				@Override
				public void mooSuccessful(int feedItemId, String action, Boolean isSuccessful) { 
					
					if(!isSuccessful)
					{
						feedObjects.get(position).isLiked = true;
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								Handler handler = new Handler(); 
								handler.postDelayed(new Runnable() { 
									public void run() { 
										mooIcon.setImageResource(R.drawable.moo_action_activated);
							        	mooIcon.setTag(R.drawable.moo_action_activated);
										feedObjects.get(position).Moos++;
										notifyDataSetChanged();
									} 
								}, 1000);
							}
						});
						
					}
					else
					{
						feedObjects.get(position).isLiked = false;
					}
				}	
			};
			
			String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID).toString();
			
			mooIcon.setImageResource(R.drawable.moo_action);
    		mooIcon.setTag(R.drawable.moo_action);
			
			Moo mooTask = new Moo(postId, "UNMOO", mooListener, id, activity);
			mooTask.execute();
			
		}
		catch (Exception ex)
		{
			
		}
	}
}
