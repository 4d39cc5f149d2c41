/*
 * Uploads an image as a multipart POST, then creates a post that refers to the returned image URL,
 * and finally returns the user to the main feed. A progress dialog covers the work; with no
 * network the dialog is dismissed, the task is cancelled and the given alert is shown.
 * doInBackground returns 1 only when the upload answers 200 with a non-empty ImageURL and the
 * second GET answers exactly "SUCCESS". It returns 0 in every other case, including any exception.
 * onPostExecute turns that result into a toast, starts MainFeed and finishes the current activity
 * whatever the result.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NewPost extends AsyncTask<Void, Void, Integer> {
    private String location;
    private String description;
    private String number;
    private Uri image;
    private Activity activity;
    private ProgressDialog progressDialog;
    private Context context;
    private AlertDialog alert;

    public NewPost(Activity activity, String location, String description, String number, Uri image, Context context, AlertDialog alert) {
        this.activity = activity;
        this.location = location;
        this.description = description;
        this.number = number;
        this.image = image;
        this.context = context;
        this.alert = alert;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created before the network check; on cancel onPostExecute never runs, so
        // it is dismissed here.
        progressDialog = ProgressDialog.show(context, "", "Posting..", false);
        if (!Server.isNetworkAvailable(activity)) {
            progressDialog.dismiss();
            cancel(true);
            alert.show();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The Android ID is sent as deviceId with the post.
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).toString();
        try {
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();

            FileBody fileBody;
            try {
                // getPath gives null when the Uri has no MediaStore entry, so new File(null)
                // throws and the raw Uri path is used instead, as for a file Uri.
                fileBody = new FileBody(new File(getPath(image)));
            } catch (Exception e) {
                fileBody = new FileBody(new File(image.getPath()));

            }
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntity.addPart("UploadedFile", fileBody);

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(Server.url + "CreateImage");
            post.setEntity(multipartEntity.build());
            HttpResponse response = client.execute(post);
            String responseString;
            // Only status 200 continues; for example, 201 or 500 is logged and returns 0.
            if (response.getStatusLine().getStatusCode() == 200) {
                responseString = entityToString(response.getEntity());
                // The body must be a JSON object with an ImageURL string; otherwise an exception
                // leads to 0.
                String url = new JSONObject(responseString).getString("ImageURL");
                Log.d("**", url);
                if (!url.equals("")) {
                    // Sending the image URL ties the new post to the upload; the text fields go as
                    // encoded query parameters.
                    String postResponse = HttpRequest.get(Server.url + "newPost/", true, "description", description, "vehicalnumber", number, "image", url, "location", location, "deviceId", id).body();
                    Log.d("***new post", postResponse);
                    if (postResponse.equals("SUCCESS")) {
                        return 1;
                    } else {
                        return 0;
                    }

                } else {
                    return 0;
                }
            } else {
                Log.d("***", "request failed " + Server.url + "CreateImage " + response.getStatusLine().getStatusCode());
                return 0;
            }

        } catch (Exception e) {
            // e.getMessage() may be null, which Log.d does not take.
            Log.d("***error", String.valueOf(e.getMessage()));
            e.printStackTrace();
            return 0;
        }

    }

    @Override
    protected void onPostExecute(Integer number) {
        // The dialog from onPreExecute is set by now, since a cancelled task never gets here.
        progressDialog.dismiss();
        // Here number is the task result, which hides the field of the same name.
        if (number == 0) {
            Toast.makeText(activity, "Could not add your new post :(", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "Posted :D", Toast.LENGTH_LONG).show();
        }

        // MainFeed is opened and this activity is finished on both outcomes.
        Intent intent = new Intent(activity, MainFeed.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Reads the file path from the MediaStore DATA column of the first row. Returns null when the
     * query yields no cursor; when a cursor is returned, it is closed even if reading fails.
     */
    public String getPath(Uri uri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                res = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Reads the whole entity as text line by line, adding a newline after each line, so "{...}"
     * comes back as "{...}\n". A read error becomes a RuntimeException, and the stream is closed
     * afterwards.
     */
    public static String entityToString(HttpEntity entity) {
        InputStream is = null;
        try {
            is = entity.getContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder str = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                str.append(line + "\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return str.toString();
    }

}
