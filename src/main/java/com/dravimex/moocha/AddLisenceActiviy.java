/*
 * First-run registration screen. Each create reads the private "isOpened" file. If it holds "1",
 * the screen only hands off to StartHub with a progress dialog. Otherwise it shows the walkthrough
 * and a plate-number form. nextPage checks the number, stores it in "savedVehicles" and sends it
 * with the device's ANDROID_ID through AddNumber, while skip registers the device without a number
 * through NewUser. Both flows use the same listener logic: success writes "1" to "isOpened",
 * clears registerUser and opens MainFeed; failure shows an error dialog. When there is no network,
 * an alert appears whose Retry reruns the same step.
 */
package com.dravimex.moocha;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AddLisenceActiviy extends AppCompatActivity {
    /**
     * Shared by the save and skip flows. Each flow shows a new dialog, and either the listener or
     * the network alert's show listener dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Stays true until a save or skip succeeds. After that, skip does nothing, so a later tap does
     * not register the device again.
     */
    boolean registerUser = true;
    /**
     * The activity as a Context, used inside the listeners to build the MainFeed intent.
     */
    Context c = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A registered device goes straight to the feed once the hub connects; a new one sees the
        // walkthrough first, then this form.
        if (retrieveOpenedStatus().equals("1")) {
            progressDialog = ProgressDialog.show(this, "", "Connecting", true);
            new StartHub(this, (MyApplication) getApplication(), progressDialog, true).execute();
            // Returning before setContentView means the form layout is never set on this path;
            // only the "Connecting" dialog is visible.
            return;
        }
        // savedInstanceState is null only on a fresh start, so recreating the activity (for
        // example on rotation) does not stack a second walkthrough.
        if (savedInstanceState == null) {
            startActivity(new Intent(this, WalkthroughActivity.class));
        }
        setContentView(R.layout.activity_add_lisence);

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.addLisence_top_color));
        }

        ImageView imgFace = (ImageView) findViewById(R.id.faceImageContainer);
        imgFace.setImageResource(R.drawable.face);
        EditText textView = (EditText) findViewById(R.id.lisenceNumber);
        textView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The listener fires for both key down and key up; only key down calls nextPage,
                // so one Enter press saves once.
                System.out.println("key pressed");
                // Any key event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Perform action on key press
                    nextPage(v);
                    // Both paths return false, so the key is not consumed and the EditText still
                    // handles Enter itself.
                    return false;
                }
                return false;
            }
        });
        // Asked each time the form is built, with request code 1.
        getLocationPermission();
    }

    public void nextPage(View v){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // ANDROID_ID identifies the device to the server; skip sends the same value.
        final String id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID).toString();

        EditText numText =  (EditText) findViewById(R.id.lisenceNumber);
        // The number is checked before anything is written or sent. Invalid input only shows the
        // "valid license number" dialog.
        if(numText.getText().toString() != "" && validateNumber(numText.getText().toString())){
            progressDialog = ProgressDialog.show(this, "", "saving data", true);
            AddNumberListener listener = new AddNumberListener() {
                @Override
                public void numberSaved(boolean status) {
                    progressDialog.dismiss();
                    if(status){
                        // Writing "1" here makes the next launch take the StartHub path in
                        // onCreate.
                        saveOpenedStatus();
                        registerUser = false;
                        Intent intent = new Intent(c, MainFeed.class);
                        startActivity(intent);
                    }else {
                        builder.setMessage("Something is wrong. The app couldn't save your number")
                                .setCancelable(false)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {

                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            };
            // The number is written locally before the server call, so it stays in "savedVehicles"
            // even when the save fails.
            saveLisenceNumber(numText.getText().toString());
            // The alert is built now with "SAVE", so its Retry calls nextPage again, which reads
            // the field afresh.
            AddNumber addNumber = new AddNumber(id, numText.getText().toString(), listener, networkAlert("Could not connect to the internet", "SAVE"), this);
            addNumber.execute();
        }else {
            builder.setMessage("Make sure you entered a valid license number!")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Builds the alert without showing it; AddNumber or NewUser show it when offline. The what
     * argument picks the retry: "SAVE" reruns nextPage and any other value reruns skip. The View
     * passed in is new, but neither method reads it.
     */
    public android.support.v7.app.AlertDialog networkAlert(String msg, final String what){

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (what.equals("SAVE")){
                            nextPage(new View(getApplicationContext()));
                        }else {
                            skip(new View(getApplicationContext()));
                        }
                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        // The "saving data" dialog closes as this alert replaces it; Retry opens a new one.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                progressDialog.dismiss();
            }
        });
        return alert;
    }

    public void skip(View v) {
        // Once registerUser is false, skip returns without showing a dialog or contacting the
        // server.
        if(registerUser){
            Log.d("**", "registering");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            progressDialog = ProgressDialog.show(this, "", "saving data", true);
            final String id = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID).toString();


            AddNumberListener listener = new AddNumberListener() {
                @Override
                public void numberSaved(boolean status) {
                    progressDialog.dismiss();
                    if(status){
                        saveOpenedStatus();
                        registerUser = false;
                        Intent intent = new Intent(c, MainFeed.class);
                        startActivity(intent);
                    }else {
                        builder.setMessage("Something is wrong. The app couldn't save your number")
                                .setCancelable(false)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {

                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            };
            // The network alert is built with "SKIP", so its Retry calls skip again. The result
            // reaches the same listener logic as nextPage.
            NewUser newUser = new NewUser(id, listener, networkAlert("Could not connect to the internet", "SKIP"), this);
            newUser.execute();
        }

    }

    /**
     * MODE_PRIVATE replaces any earlier content, so only the last number is kept. The string is
     * encoded with the platform default charset. Any exception is caught here and the method
     * returns normally.
     */
    public void saveLisenceNumber(String number){
        FileOutputStream outputStream;

        try {
            outputStream = openFileOutput("savedVehicles", Context.MODE_PRIVATE);
            outputStream.write(number.getBytes());
            System.out.println("success");
            outputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Hyphens are removed, then matches() requires the whole string to be 1 to 3 word characters
     * followed by exactly 4 digits. Example: "AB-1234" becomes "AB1234", where "AB" fills \w and
     * "1234" fills \d, so it is accepted. "ABCD1234" fails because four letters exceed 3. \w also
     * matches digits, so "1231234" passes as "123" plus "1234".
     */
    public boolean validateNumber(String number) {
        number = number.replace("-", "");
        String reg = "\\w{1,3}\\d{4}";
        return number.matches(reg);
    }

    /**
     * Reads "savedVehicles" one byte at a time and prints each byte as a char. Nothing is
     * returned.
     */
    public void retrieveLicesnseNumber(){

        try {
            FileInputStream inputStream = openFileInput("savedVehicles");
            int ch;
            while((ch = inputStream.read()) != -1){
                System.out.println((char) ch);
            }
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes exactly "1", replacing any earlier content. onCreate compares the file's full content
     * against this string.
     */
    public void saveOpenedStatus(){
        FileOutputStream outputStream;
        try {
            outputStream = openFileOutput("isOpened", Context.MODE_PRIVATE);
            outputStream.write("1".getBytes());
            Log.d("**", "saved opened status");
            outputStream.close();
        }catch (Exception e) {}

    }

    /**
     * Returns the whole file content, rebuilt byte by byte. On first launch the file does not
     * exist, so openFileInput throws and the default "0" is returned.
     */
    public String retrieveOpenedStatus(){
        String r = "0";
        try {
            FileInputStream inputStream = openFileInput("isOpened");
            StringBuilder builder = new StringBuilder();
            int ch;
            while((ch = inputStream.read()) != -1){
                builder.append((char) ch);
                System.out.println((char) ch);
            }
            inputStream.close();
            return builder.toString();
        } catch (Exception e) {
        }
        return r;
    }

    private void getLocationPermission() {
        /*
         * Request coarse location permission on Android 6.0 and later.
         */

        String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION };
        // Runtime permission requests apply only from API 23; earlier versions grant permissions
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_LOCATION,
                        1
                );
            }
        }

    }
}
