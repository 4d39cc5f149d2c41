package com.dravimex.moocha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.github.signalr4j.client.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppUnderTest {
    private static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AddLisenceActiviy.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddLisenceActiviy.class, intent).setup().get();
    }

    @Test
    public void firstRunShowsTheThreeWalkthroughPagesThenTheLicenceScreen() {
        Activity licence = launch();
        Activity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, started(WalkthroughActivity.class)).setup().get();
        String[] titles = {"Check `em out!", "Search `em out!", "Share with the world!"};
        for (String title : titles) {
            assertEquals(title, ((TextView) walkthrough.findViewById(R.id.largeText)).getText().toString());
            walkthrough.findViewById(R.id.btnNext).performClick();
        }
        assertTrue(walkthrough.isFinishing());
        assertTrue(licence.findViewById(R.id.lisenceNumber).isShown());
    }

    private static void registered() throws Exception {
        try (FileOutputStream marker = RuntimeEnvironment.getApplication().openFileOutput("isOpened", Context.MODE_PRIVATE)) {
            marker.write("1".getBytes());
        }
    }

    @Test
    public void registeredStartConnectsTheHubAndOpensMainFeed() throws Exception {
        registered();
        Activity activity = launch();
        started(MainFeed.class);
        assertEquals(ConnectionState.Connected, ((MyApplication) activity.getApplication()).hubConnection.getState());
        assertNull(activity.findViewById(R.id.lisenceNumber));
        ((MyApplication) activity.getApplication()).hubConnection.stop();
    }

    @Test
    public void registeredStartWithTheServerDownClosesTheDialogAndSaysSo() throws Exception {
        registered();
        server.stop();
        AddLisenceActiviy activity = (AddLisenceActiviy) launch();
        waitUntil(() -> ShadowToast.showedToast("Could not connect to the server"));
        assertFalse(activity.progressDialog.isShowing());
    }
}
