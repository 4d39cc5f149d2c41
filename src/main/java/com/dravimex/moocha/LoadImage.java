/*
 * Shows a progress bar, then asks Glide to load an image from a URL into an ImageView, and hides
 * the bar once Glide reports the image ready. The four fields are set once by the constructor and
 * read from the lifecycle callbacks. The task returns no result, and onPostExecute does nothing
 * beyond the base call.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class LoadImage extends AsyncTask<Void, Void, Void> {

    ImageView imageView;
    String url;
    Activity activity;
    ProgressBar progressbar;

    public LoadImage(ImageView imageView, Activity activity, String url, ProgressBar progressbar) {
        this.imageView = imageView;
        this.activity = activity;
        this.url = url;
        this.progressbar = progressbar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Made visible before the load starts; only onResourceReady hides it again.
        progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            Glide.with(activity)
                    .load(url)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false leaves error handling to Glide instead of marking
                            // the failure as handled.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressbar.setVisibility(View.GONE);
                            // Returning false lets Glide place the drawable into the ImageView
                            // itself.
                            return false;
                        }
                    })
                    .into(imageView);
        } catch (Exception e) {

        }

        return null;
    }

}
