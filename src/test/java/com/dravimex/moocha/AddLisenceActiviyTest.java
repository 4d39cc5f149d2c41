package com.dravimex.moocha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
}
