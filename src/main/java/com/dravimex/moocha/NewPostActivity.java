package com.dravimex.moocha;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Composes a new post: a picture picked from the gallery, the vehicle number, a description and the
 * location; Post hands them to NewPost.
 */
public class NewPostActivity extends AppCompatActivity {
    static final int PICK_IMAGE = 1;
    Uri image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        findViewById(R.id.btnPickImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE);
            }
        });
        findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            image = data.getData();
            ((ImageView) findViewById(R.id.postImage)).setImageURI(image);
        }
    }

    private void post() {
        new NewPost(this, text(R.id.postLocation), text(R.id.postDescription), text(R.id.postNumber), image, this,
                networkAlert("Could not connect to the internet")).execute();
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    public AlertDialog networkAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        post();
                    }
                });
        return builder.create();
    }
}
