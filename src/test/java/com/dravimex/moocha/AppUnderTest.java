package com.dravimex.moocha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.URI;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/**
 * Runs each test against a fresh server stand-in at the address Server.url names, on a device
 * whose ANDROID_ID is DEVICE.
 */
abstract class AppUnderTest {
    static final String DEVICE = "device-1";
    ApiServer server;

    @Before
    public void startStandIn() throws Exception {
        server = ApiServer.start(URI.create(Server.url).getPort());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
    }

    /** Delivers one touch event to the view, as a finger at height y would. */
    static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    /** Runs the main looper until the condition holds: tasks and the stand-in work on other threads. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until an activity of this class is started and returns its intent. */
    static Intent started(Class<?> activity) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Stores a post through the stand-in's own endpoints, as the app's NewPost does. */
    void storePost(String number, String description, String deviceId) throws Exception {
        String image = new JSONObject(HttpRequest.post(Server.url + "CreateImage")
                .part("UploadedFile", "moo.png", "image/png", getClass().getResourceAsStream("/moo.png")).body())
                .getString("ImageURL");
        HttpRequest.get(Server.url + "newPost/", true, "description", description, "vehicalnumber", number,
                "image", image, "location", "Colombo", "deviceId", deviceId).body();
    }
}
