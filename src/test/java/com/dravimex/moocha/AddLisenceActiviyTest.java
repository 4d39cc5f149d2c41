package com.dravimex.moocha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddLisenceActiviyTest extends AppUnderTest {
    @Test
    public void invalidNumberShowsAlertAndCallsNoServer() {
        AddLisenceActiviy activity = Robolectric.setupActivity(AddLisenceActiviy.class);
        ((EditText) activity.findViewById(R.id.lisenceNumber)).setText("AB-12");
        activity.findViewById(R.id.btnSave).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Make sure you entered a valid license number!", shadowOf(alert).getMessage().toString());
        assertEquals(null, activity.progressDialog);
        assertEquals(null, server.number(DEVICE));
    }

    @Test
    public void validNumberIsStoredForTheDeviceAndOpensMainFeed() {
        AddLisenceActiviy activity = Robolectric.setupActivity(AddLisenceActiviy.class);
        ((EditText) activity.findViewById(R.id.lisenceNumber)).setText("ABC-1234");
        activity.findViewById(R.id.btnSave).performClick();

        started(MainFeed.class);
        assertEquals("ABC-1234", server.number(DEVICE));
        assertEquals("1", activity.retrieveOpenedStatus());
    }

    @Test
    public void skipRegistersTheDeviceWithoutANumberAndOpensMainFeed() {
        AddLisenceActiviy activity = Robolectric.setupActivity(AddLisenceActiviy.class);
        activity.findViewById(R.id.btnSkip).performClick();

        started(MainFeed.class);
        assertEquals("", server.number(DEVICE));
        assertEquals("1", activity.retrieveOpenedStatus());
    }

    @Test
    public void withoutNetworkSaveShowsRetryWhichSavesOnceTheNetworkIsBack() {
        AddLisenceActiviy activity = Robolectric.setupActivity(AddLisenceActiviy.class);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.lisenceNumber)).setText("ABC-1234");
        activity.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not connect to the internet", shadowOf(alert).getMessage().toString());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(null, server.number(DEVICE));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(MainFeed.class);
        assertEquals("ABC-1234", server.number(DEVICE));
    }

    @Test
    public void enterInTheNumberFieldSavesOnce() {
        AddLisenceActiviy activity = Robolectric.setupActivity(AddLisenceActiviy.class);
        EditText number = activity.findViewById(R.id.lisenceNumber);
        number.setText("ABC-1234");
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        started(MainFeed.class);
        int progressDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressDialogs += dialog instanceof ProgressDialog ? 1 : 0;
        }
        assertEquals(1, progressDialogs);
    }

    private static boolean somethingIsWrong() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && shadowOf(alert).getMessage().toString().equals("Something is wrong. The app couldn't save your number");
    }

    @Test
    public void whenTheServerFailsSaveAndSkipSaySomethingIsWrong() throws Exception {
        AddLisenceActiviy activity = Robolectric.setupActivity(AddLisenceActiviy.class);
        server.stop();
        ((EditText) activity.findViewById(R.id.lisenceNumber)).setText("ABC-1234");
        activity.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> somethingIsWrong());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btnSkip).performClick();
        waitUntil(() -> somethingIsWrong());
        assertEquals("0", activity.retrieveOpenedStatus());
    }
}
