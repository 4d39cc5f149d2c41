/*
 * Shows one image full screen in a dialog over an activity, loaded from a URL by Picasso while a
 * spinner turns. The constructor sizes the window and sends cancel to goBack. onCreate wires the
 * back button, turns the activity's status bar black on API 21 and up, and starts the load. goBack
 * is the exit path: it resets the status bar when prevColor was recorded, then dismisses.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class Large_ImagePopup extends Dialog{

	ImageView image;
	String url;
	Context context;
	Activity activity;
	ProgressBar progressBar;
	String TAG = "**pinch zoom";
	/**
	 * -1 means no color was recorded, and goBack then leaves the status bar alone.
	 */
	int prevColor = -1;
	
	public Large_ImagePopup(final Context context, ImageView image, final String url, Activity activity) {
		
		super(context);
		this.url = url;
		this.image = image;
		this.context = context;
		this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_preview);
        
	    // The context must be an Activity, or this cast throws ClassCastException; the window then
	    // takes the display's full width and height.
	    Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
	    int w = d.getWidth();
	    int h = d.getHeight();
	    
	    getWindow().setLayout(w, h);
	    
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        // The back key and a tap outside cancel the dialog; they restore the status bar as the back
        // button does.
        setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				goBack();
			}
		});

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        final ViewTreeObserver observer = image.getViewTreeObserver();
        final ImageView backButton = (ImageView) findViewById(R.id.btnBack);
        
        progressBar = (ProgressBar) findViewById(R.id.imagePopupProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        
        backButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The dialog closes when the finger lifts, not when it goes down.
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					goBack();
				}
				return true;
			}
		});
        
        activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        		{
					Log.d("**", "Changing color");
					// prevColor comes from the dialog's own window, while black goes on the
					// activity's window.
					prevColor = getWindow().getStatusBarColor();
        			activity.getWindow().setStatusBarColor(Color.BLACK);
        		}
			}
		});
        
        // The listener hangs on the thumbnail's view tree and removes itself on its first call, so
        // the full image loads once.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				
	            image.getViewTreeObserver().removeOnPreDrawListener(this);
	            final ImageView large = (ImageView)findViewById(R.id.imageLayout);
	            Picasso.with(context).load(url).into(large, new Callback()
				{
					@Override
			        public void onSuccess() {
						progressBar.setVisibility(View.GONE);
					}

					// A failed load hides the spinner too, so it does not keep turning after
					// Picasso reports back.
					@Override
					public void onError() {
						progressBar.setVisibility(View.GONE);
					}
					
				});
				
				return true;
			}
		});
	}
	
	public void goBack()
	{
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                	if(prevColor != -1)
                	{
                		// The bar goes to the tab1_top color resource, not to the recorded
                		// prevColor.
                		activity.getWindow().setStatusBarColor(getContext().getResources().getColor(R.color.tab1_top));
                	}
                }
                
			}
		});
		
		
		// dismiss does not wait for the posted status bar change to run.
		dismiss();
	}
}
