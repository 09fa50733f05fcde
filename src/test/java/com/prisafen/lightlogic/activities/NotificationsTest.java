/*
 * Checks that a scene change made by a second, separately signed-in client reaches an open scenes
 * screen. forceFromOtherClient signs in over HTTP, then sends the force with the Id and Token from
 * that reply, so the change never passes through the activity under test. Each test then waits
 * until the activity's Load objects, or a local broadcast, show the change. The second test also
 * checks that nothing is delivered while the activity is paused and stopped.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.model.Load;
import com.prisafen.lightlogic.model.Load.LoadState;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

public class NotificationsTest extends ServiceTestBase {

    /** Forces a scene on or off from another client of the web service, signed in on its own. */
    private void forceFromOtherClient(int sceneId, String action) throws Exception {
        HttpURLConnection signIn = (HttpURLConnection) new URL(service.url() + "api/Users?detailed=True").openConnection();
        signIn.setRequestProperty("Authorization", "Basic password=demo123&email=" + DEMO_USER);
        // The sign-in reply must carry Id and Token, because the force request below authenticates
        // with them rather than with the password.
        JsonObject user = new JsonParser().parse(new InputStreamReader(signIn.getInputStream())).getAsJsonObject();
        HttpURLConnection force = (HttpURLConnection) new URL(service.url() + "api/scenes/" + sceneId
                + "/Force?duration=0&action=" + action).openConnection();
        force.setRequestMethod("PUT");
        force.setRequestProperty("Authorization", "Basic id=" + user.get("Id").getAsInt() + "&token=" + user.get("Token").getAsString());
        assertEquals(200, force.getResponseCode());
    }

    @Test
    public void notificationReloadsOpenScenes() throws Exception {
        ScenesActivity scenes = openScenes(0).get();
        // This Load is expected Off before the force, so a later On can only have come from the
        // notification.
        Load parking = scenes.location.loads.get(1);
        assertEquals(LoadState.Off, parking.state);

        // Scene id 1001 is expected to be the Load at index 1; the test never refreshes the
        // activity, so only the notification path can update it.
        forceFromOtherClient(1001, "turnon");
        waitFor(() -> parking.state == LoadState.On && parking.forced);
    }

    @Test
    public void pollStopsAfterPauseAndRestartsWhenTheActivityReturns() throws Exception {
        ActivityController<ScenesActivity> scenes = openScenes(0);
        // A one-element array lets the anonymous receiver count into it. LocalBroadcastManager
        // delivers on the main looper, which the test drives itself.
        int[] received = {0};
        LocalBroadcastManager.getInstance(scenes.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter("RecievedNotification"));

        // Android 9 and later save the state after stop.
        scenes.pause().stop().saveInstanceState(new Bundle());
        // Runs two seconds of main-looper tasks, so anything still scheduled from before the pause
        // gets its chance to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        forceFromOtherClient(1001, "turnon");
        // The real sleep gives background network work time to finish. The idle after it runs
        // whatever that work posted, and the count must still be 0.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received[0]);

        // After start and resume, a new force is expected to produce exactly one broadcast.
        scenes.start().resume();
        forceFromOtherClient(1000, "turnoff");
        waitFor(() -> received[0] == 1);
        Load lobby = scenes.get().location.loads.get(0);
        waitFor(() -> lobby.state == LoadState.Off);
        assertTrue(lobby.forced);
    }
}
