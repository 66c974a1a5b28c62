/*
 * Checks a remote push from message to click. After PushTest.launchAndSignIn signs in, a
 * FCMLineageSIntentService built by Robolectric receives a RemoteMessage carrying a title, an
 * alert and a content-data JSON string. The test then finds the posted notification titled Event
 * and replays its content intent through the launcher's controller. It checks that the URL nested
 * in execute-data opens as an Activity's data and that Launcher.server receives a CLICK log.
 */
package com.zalvovan.lin2ws;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.epicgames.ue4.GameActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.PushNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A remote push, in a JVM of its own: the kit listens for clicks on the first app context it sees. */
@RunWith(RobolectricTestRunner.class)
public class PushRemoteTest {
    /**
     * The application context returned by launchAndSignIn, passed to each kit call.
     */
    private Context context;

    @Before
    public void signIn() {
        context = PushTest.launchAndSignIn();
    }

    @Test
    public void aRemoteMessageIsShownAndItsClickHandled() throws Exception {
        // The game is not running: its service shows the message (as the kit may while in front).
        GameActivity.AppRunned = false;
        // The notice setting is applied before the message is delivered, so it is in effect when
        // onMessageReceived handles it.
        PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(context, true);
        FCMLineageSIntentService service = Robolectric.buildService(FCMLineageSIntentService.class).create().get();
        // content-data is itself a JSON string; its execute-data.url is the value the click must
        // open, as the assertion below checks.
        service.onMessageReceived(new RemoteMessage.Builder("game").addData("pushId", "77").addData("title", "Event")
                .addData("alert", "Double drop today").addData("content-data",
                        new JSONObject().put("execute-data", new JSONObject().put("url", "https://example.com/event")).toString()).build());
        // Other notifications may already be posted, so the wait matches only one with a content
        // intent and the title Event; the query below repeats the same filter to fetch it.
        Launcher.await(() -> PushTest.notifications().stream().anyMatch(n -> n.contentIntent != null
                && "Event".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        Notification notification = PushTest.notifications().stream().filter(n -> n.contentIntent != null
                && "Event".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();

        // The saved Intent is what the notification's PendingIntent holds; handing it to the
        // launcher controller as a new intent plays the tap.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        Launcher.controller.newIntent(click);
        // Idling the main looper runs the work queued by newIntent before the next started
        // Activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/event", opened.getDataString());
        // A log without an I_LogDes object maps to null and never matches, so only a log whose
        // I_LogDes.eventType is CLICK ends the wait.
        Launcher.await(() -> Launcher.server.logs.stream().anyMatch(log -> "CLICK".equals(log.optJSONObject("I_LogDes") == null
                ? null : log.optJSONObject("I_LogDes").optString("eventType"))));
    }
}
